/*
 * Holds one seller-side order row: buyer contact, order codes, prices as strings, remark, comment,
 * an urgent flag and an int status type. The static type method maps a server status string to one
 * of the TYPE_ constants, and that int goes into the full constructor. The one-argument
 * constructor makes an item that carries only a type. getLastPay works out the remaining amount
 * from totalPrice and prePay on each call rather than taking it from the caller.
 */
package com.example.item;

import android.annotation.SuppressLint;

import java.text.DecimalFormat;

public class SellerOrderItem {
	/**
	 * type() never returns TYPE_NULL or TYPE_COUNT. For an unknown status it returns 0, which
	 * matches none of these constants.
	 */
	public static final int TYPE_NULL = 11;
	public static final int TYPE_NOT_PAID = 1;
	public static final int TYPE_PAID = 2;
	public static final int TYPE_FINISH = 3;
	public static final int TYPE_SETTLED = 4;//已结算
	public static final int TYPE_REFUSE = 5;
	public static final int TYPE_CANCLED = 6;
	public static final int TYPE_REFUNDING = 7;
	public static final int TYPE_REFUNDED = 8;
	public static final int TYPE_UNREFUND = 9;
	public static final int TYPE_COMMENTED = 10;
	public static final int TYPE_COUNT = 12;

	/**
	 * These strings match the literals compared in type(), so a status change must be made in both
	 * places.
	 */
	public static final String STATUSE_NOT_PAID = "not_paid";
	public static final String STATUSE_PAID = "paid";
	public static final String STATUSE_CANCLED = "cancled";
	public static final String STATUSE_FINISHED = "finished";
	public static final String STATUSE_SETTLED = "settled";
	public static final String STATUSE_REFUSED = "refused";
	public static final String STATUSE_REFUNDING = "refunding";
	public static final String STATUSE_REFUNDED = "refunded";
	public static final String STATUSE_UNREFUND = "unrefund";
	public static final String STATUSE_COMMENT = "commented";

	private String phoneNum;//订单列表买家电话
	private String orderId;//提现时订单id
	private String orderCode;
	private String prePay;
	private String totalPrice;
	private String lastPay;
	private String buyerName;
	private String buyerImg;
	private String createTime;
	private String remark;//订单留言
	private String comment;//买家评论
	private boolean ifQuick;//是否加急
	private int type;
	public static final int ORDER_DETAILS = 1;


	public SellerOrderItem(String phoneNum, String orderId, String orderCode,
			String prePay, String totalPrice, String buyerName,
			String buyerImg, String createTime, String remark, String comment, boolean ifQuick,int type) {
		super();
		this.phoneNum = phoneNum;
		this.orderId = orderId;
		this.orderCode = orderCode;
		this.prePay = prePay;
		this.totalPrice = totalPrice;
		this.buyerName = buyerName;
		this.buyerImg = buyerImg;
		this.createTime = createTime;
		this.remark = remark;
		this.comment = comment;
		this.ifQuick = ifQuick;
		this.type = type;
	}
	


	/**
	 * The literal is always the receiver of equals, so a null or unrecognised status falls through
	 * every branch and returns 0 without throwing. For example, "refunded" returns 8.
	 */
	public static int type(String statuse){
		int type = 0;
		if("not_paid".equals(statuse)){
			type = TYPE_NOT_PAID;
		}else if("paid".equals(statuse)){
			type = TYPE_PAID;
		}else if("finished".equals(statuse)){
			type = TYPE_FINISH;
		}else if("settled".equals(statuse)){
			type = TYPE_SETTLED;
		}else if("refused".equals(statuse)){
			type = TYPE_REFUSE;
		}else if("cancled".equals(statuse)){
			type = TYPE_CANCLED;
		}else if("commented".equals(statuse)){
			type = TYPE_COMMENTED;
		}else if("refunding".equals(statuse)){
			System.out.println("***");
			type = TYPE_REFUNDING;
		}else if("refunded".equals(statuse)){
			type = TYPE_REFUNDED;
		}else if("unrefund".equals(statuse)){
			type = TYPE_UNREFUND;
		}
		return type;
	}

	/**
	 * Sets only type. Every string field stays null and ifQuick stays false, so getLastPay would
	 * throw on such an item.
	 */
	public SellerOrderItem(int type){
		this.type = type;
	}
	
	public String getPhoneNum() {
		return phoneNum;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getOrderCode() {
		return orderCode;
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
			DecimalFormat df = new DecimalFormat("###0.00");
			lastPay = df.format(last);
		}
		return lastPay;
	}

	public String getBuyerName() {
		return buyerName;
	}

	public String getBuyerImg() {
		return buyerImg;
	}

	public String getCreateTime() {
		return createTime;
	}

	public int getType() {
		return type;
	}

	public String getRemark() {
		return remark;
	}

	public String getComment() {
		return comment;
	}
	
	public boolean getIfQuick(){
		return ifQuick;
	}
}
