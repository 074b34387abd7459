/*
 * Represents one order in an order list together with its seller's details, and maps status
 * strings to int row types. The static type method turns a status text into one of the TYPE_
 * constants, whose value fits the full constructor's type argument. The one-argument constructor
 * builds a placeholder row in which every text field is null. Amounts arrive as strings, and
 * getLastPay parses them on each call to produce the remaining balance.
 */
package com.example.item;

import android.annotation.SuppressLint;

import java.text.DecimalFormat;

public class PersonalOrderItem {
	/**
	 * Status texts matched by type() with case-sensitive equals, so they must match the received
	 * status spelling exactly.
	 */
	public static final String STATUSE_NOT_PAID = "not_paid";
	public static final String STATUSE_PAID = "paid";
	public static final String STATUSE_FINISHED = "finished";
	public static final String STATUSE_SETTLED = "settled";
	public static final String STATUSE_REFUSED = "refused";
	public static final String STATUSE_CANCLED = "cancled";
	public static final String STATUSE_COMMENT = "commented";
	public static final String STATUSE_REFUNDING = "refunding";
	public static final String STATUSE_UNREFUND = "unrefund";
	public static final String STATUSE_REFUNDED = "refunded";

	/**
	 * Row types 1 to 11, all below TYPE_COUNT; 0 is left for statuses that type() does not
	 * recognise.
	 */
	public static final int TYPE_NOT_PAID = 1;
	public static final int TYPE_PAID = 2;
	public static final int TYPE_FINISH = 3;
	public static final int TYPE_SETTLED = 4;
	public static final int TYPE_REFUSE = 5;
	public static final int TYPE_CANCLED = 6;
	public static final int TYPE_COMMENTED = 7;
	public static final int TYPE_REFUNDING = 8;
	public static final int TYPE_UNREFUND = 9;
	public static final int TYPE_REFUNDED = 10;
	public static final int TYPE_NULL = 11;
	public static final int TYPE_COUNT = 12;

	private int type;
	private String orderId;
	private String orderCode;
	private String sellerId;
	private String sellerName;
	private String sellerMobile;
	private String sellerImg;
	private String createTime;
	private String price;
	private String prePay;
	private String totalPrice;
	private String lastPay;
	private String remark;
	private String comment;
	private boolean ifQuick;
	private boolean ifVerified;
	private boolean ifOurs;

	/**
	 * Calls equals on each constant rather than on the input, so a null status matches nothing and
	 * returns 0 instead of throwing. Any unknown text, such as "Paid" with a capital letter, also
	 * yields 0, which matches no TYPE_ constant, and TYPE_NULL is never returned here.
	 */
	public static int type(String statuse) {
		int type = 0;

		if (PersonalOrderItem.STATUSE_NOT_PAID.equals(statuse)) {
			type = TYPE_NOT_PAID;
		} else if (PersonalOrderItem.STATUSE_PAID.equals(statuse)) {
			type = TYPE_PAID;
		} else if (PersonalOrderItem.STATUSE_FINISHED.equals(statuse)) {
			type = TYPE_FINISH;
		} else if (PersonalOrderItem.STATUSE_SETTLED.equals(statuse)) {
			type = TYPE_SETTLED;
		} else if (PersonalOrderItem.STATUSE_REFUSED.equals(statuse)) {
			type = TYPE_REFUSE;
		} else if (PersonalOrderItem.STATUSE_CANCLED.equals(statuse)) {
			type = TYPE_CANCLED;
		} else if (PersonalOrderItem.STATUSE_COMMENT.equals(statuse)) {
			type = TYPE_COMMENTED;
		} else if (PersonalOrderItem.STATUSE_REFUNDING.equals(statuse)) {
			type = TYPE_REFUNDING;
		} else if (PersonalOrderItem.STATUSE_REFUNDED.equals(statuse)) {
			type = TYPE_REFUNDED;
		} else if (PersonalOrderItem.STATUSE_UNREFUND.equals(statuse)) {
			type = TYPE_UNREFUND;
		}

		return type;
	}

	/**
	 * type is stored as given and is not checked against any status; lastPay is left unset here
	 * because getLastPay computes it on demand.
	 */
	public PersonalOrderItem(String orderId, String orderCode, String sellerId,
			String sellerName, String sellerMobile, String sellerImg,
			String createTime, String price, String prePay, String totalPrice,
			String remark, String comment, boolean ifQuick, boolean ifVerified,
			boolean ifOurs, int type) {
		this.orderId = orderId;
		this.orderCode = orderCode;
		this.sellerId = sellerId;
		this.sellerName = sellerName;
		this.sellerMobile = sellerMobile;
		this.sellerImg = sellerImg;
		this.createTime = createTime;
		this.price = price;
		this.prePay = prePay;
		this.totalPrice = totalPrice;
		this.remark = remark;
		this.comment = comment;
		this.ifQuick = ifQuick;
		this.ifVerified = ifVerified;
		this.ifOurs = ifOurs;
		this.type = type;
	}

	/**
	 * Placeholder row: text fields stay null and flags false, so calling getLastPay on it throws
	 * NullPointerException, since Float.valueOf rejects null.
	 */
	public PersonalOrderItem(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getOrderCode() {
		return orderCode;
	}

	public String getSellerId() {
		return sellerId;
	}

	public String getSellerName() {
		return sellerName;
	}

	public String getSellerMobile() {
		return sellerMobile;
	}

	public String getSellerImg() {
		return sellerImg;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getPrice() {
		return price;
	}

	public String getPrePay() {
		return prePay;
	}

	public String getTotalPrice() {
		return totalPrice;
	}

	@SuppressLint("UseValueOf")
	public String getLastPay() {
		Float last = Float.valueOf(totalPrice) - Float.valueOf(prePay);
		int result = last.compareTo(new Float(0));
		if (result == 0) {
			lastPay = "";
		} else {
			lastPay = new DecimalFormat("###0.00").format(last);
		}
		return lastPay;
	}

	public String getRemark() {
		return remark;
	}

	public String getComment() {
		return comment;
	}

	/**
	 * ifQuick is the only field with a setter, so it is the one value that can change after
	 * construction.
	 */
	public void setIfQuick(boolean ifQuick) {
		this.ifQuick = ifQuick;
	}

	public boolean getIfQuick() {
		return this.ifQuick;
	}

	public boolean getIfVerified() {
		return ifVerified;
	}

	public boolean getIfOurs() {
		return ifOurs;
	}
}
