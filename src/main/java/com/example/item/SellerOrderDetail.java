/*
 * Parses a seller-side order detail, including buyer details, from a JSON response text inside the
 * constructor, and the getters then only read the parsed fields. Parsing runs only when the
 * response's success flag is true; otherwise every string stays null and ifQuick false. The
 * remaining balance is derived from the total price and the deposit during parsing.
 */
package com.example.item;

import android.annotation.SuppressLint;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SellerOrderDetail {
	private String buyerId;
	private String orderCode;
	private String orderStatus;
	private boolean ifQuick;
	private String buyerName;
	private String buyerMobile;
	private String buyerImg;
	private String orderId;
	private String createTime;
	private String deposit;
	private String totalPay;
	private String lastPay;
	private String comment;
	private String buyerRemark;
	private String sellerRemark;

	@SuppressLint("UseValueOf")
	public SellerOrderDetail(String orderInfo) {

		JSONTokener jsonParser = new JSONTokener(orderInfo);
		try {
			// A top-level value that is not a JSON object makes this cast throw
			// ClassCastException, which the catch below does not handle.
			JSONObject info = (JSONObject) jsonParser.nextValue();
			if(info.getBoolean("success")){
				// data is turned into text and parsed again, so a nested object and a string
				// holding JSON are both accepted.
				JSONTokener jsonData = new JSONTokener(info.get("data").toString());
				JSONObject data = (JSONObject) jsonData.nextValue();
				// Every key is required: a missing one throws JSONException, and fields read
				// before it keep their values while later ones stay null.
				orderId = data.getString("order_id");
				orderCode = data.getString("order_code");
				orderStatus = data.getString("status");
				ifQuick = data.getBoolean("if_quick");
				buyerId = data.getString("buyer_id");
				buyerName = data.getString("buyer_name");
				buyerMobile= data.getString("buyer_mobile");
				buyerImg = data.getString("buyer_img");
				createTime = data.getString("create_time");
				deposit = data.getString("pre_pay");
				totalPay = data.getString("total_price");
				
				// Total minus deposit as floats; zero or negative gives an empty string, otherwise
				// two decimals, so 100 and 30 give "70.00". Non-numeric amounts throw
				// NumberFormatException, which escapes the JSONException catch and leaves the
				// comment and both remarks unset.
				Float last = Float.valueOf(totalPay) - Float.valueOf(deposit);
				int result = last.compareTo(new Float(0));
				if (result <= 0) {
					lastPay = "";
				} else {
					lastPay = new DecimalFormat("###0.00").format(last);
				}
				
				comment = data.getString("comment");
				buyerRemark = data.getString("buyer_remark");
				sellerRemark = data.getString("seller_remark");
			}
		} catch (JSONException e) {
			// Only logs the failure; the object is still built with whatever fields were set
			// before the error.
			e.printStackTrace();
		}

	}

	public String getBuyerId() {
		return buyerId;
	}

	public String getOrderCode() {
		return orderCode;
	}

	public String getOrderStatus() {
		return orderStatus;
	}

	public boolean getIfQuick() {
		return ifQuick;
	}

	public String getBuyerName() {
		return buyerName;
	}

	public String getBuyerMobile() {
		return buyerMobile;
	}

	public String getBuyerImg() {
		return buyerImg;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getDeposit() {
		return deposit;
	}
	public String getTotalPay() {
		return totalPay;
	}
	
	public String getLastPay() {
		return lastPay;
	}

	public String getComment() {
		return comment;
	}

	public String getBuyerRemark() {
		return buyerRemark;
	}
	public String getSellerRemark() {
		return sellerRemark;
	}

}
