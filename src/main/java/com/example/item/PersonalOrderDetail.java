/*
 * Parses an order detail, including seller details, from a JSON response text inside the
 * constructor, and the getters then only read what parsing stored. Fields are filled only when the
 * top-level success flag is true; otherwise strings stay null and flags false. The remaining
 * balance is derived during parsing from the total price and the deposit, not read from the
 * response.
 */
package com.example.item;

import android.annotation.SuppressLint;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PersonalOrderDetail {
	private String sellerId;
	private String orderCode;
	private String orderStatus;
	private boolean ifQuick;
	private String sellerName;
	private String sellerRealName;
	private String sellerMobile;
	private String sellerImg;
	private String orderId;
	private String createTime;
	private String deposit;
	private String totalPay;
	private String lastPay;
	private boolean ifVerified;
	private boolean ifOurs;

	private String comment;
	private String buyerRemark;
	private String sellerRemark;

	@SuppressLint("UseValueOf")
	public PersonalOrderDetail(String orderInfo) {

		JSONTokener jsonParser = new JSONTokener(orderInfo);
		try {
			// A top-level value that is not a JSON object makes this cast throw
			// ClassCastException, which the JSONException catch below does not handle.
			JSONObject info = (JSONObject) jsonParser.nextValue();
			if(info.getBoolean("success")){
				// data is turned into text and parsed again, so it is accepted both as a nested
				// object and as a string that holds JSON.
				JSONTokener jsonData = new JSONTokener(info.get("data").toString());
				JSONObject data = (JSONObject) jsonData.nextValue();
				// Every key here is required: a missing key throws JSONException, the catch logs
				// it, and fields read before that key keep their values while later ones stay null
				// or false.
				orderId = data.getString("order_id");
				orderCode = data.getString("order_code");
				orderStatus = data.getString("status");
				ifQuick = data.getBoolean("if_quick");
				sellerName = data.getString("seller_name");
				sellerMobile= data.getString("seller_mobile");
				sellerImg = data.getString("seller_img");
				createTime = data.getString("create_time");
				deposit = data.getString("pre_pay");
				totalPay = data.getString("total_price");
				ifVerified = data.getBoolean("seller_if_verified");
				ifOurs = data.getBoolean("seller_if_ours");
				
				// Remaining balance is total minus deposit as floats; zero or a negative result
				// gives an empty string, otherwise two decimals with at least one integer digit.
				// For example, total 100 and deposit 30 give "70.00", 0.5 left gives "0.50", and
				// 20 against 30 gives "". Non-numeric amounts make Float.valueOf throw
				// NumberFormatException.
				Float last = Float.valueOf(totalPay) - Float.valueOf(deposit);
				int result = last.compareTo(new Float(0));
				if (result <= 0) {
					lastPay = "";
				} else {
					lastPay = new DecimalFormat("###0.00").format(last);
				}
				
				// These four are read after the balance step, so a NumberFormatException there
				// leaves sellerId, comment and both remarks null.
				sellerId = data.getString("seller_id");
				comment = data.getString("comment");
				buyerRemark = data.getString("buyer_remark");
				sellerRemark = data.getString("seller_remark");
			}
		} catch (JSONException e) {
			// Only logs the failure; the object is still built, keeping the fields that were set
			// before the error.
			e.printStackTrace();
		}

	}
	public String getSellerId() {
		return sellerId;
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

	public String getSellerName() {
		return sellerName;
	}

	public String getSellerRealName() {
		return sellerRealName;
	}
	public String getSellerMobile() {
		return sellerMobile;
	}
	
	public String getSellerImg() {
		return sellerImg;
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
	
	public boolean getIfVerified() {
		return ifVerified;
	}
	public boolean getIfOurs() {
		return ifOurs;
	}

}
