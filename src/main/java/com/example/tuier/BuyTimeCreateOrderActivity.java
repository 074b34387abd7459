/*
 * Collects a deposit amount and an optional remark for an order with one seller, posts them to the
 * server as a new order, and on success opens BuyTimeActivity to pay that deposit. Seller name,
 * seller id and an optional prefilled deposit come from Intent extras, while buyer id and session
 * id come from UserInfoShared. Two text watchers keep the submit button and the clear icons in
 * step with the fields. A submit click copies both fields into deposit and remark, then the
 * confirm dialog calls addOrder, which sends those copies.
 */
package com.example.tuier;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.etc.StringOperate;
import com.example.my_view.CustomDialog;
import com.example.my_view.CustomProgressDialog;
import com.example.shared_prefs.UserInfoShared;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONObject;
import org.json.JSONTokener;

public class BuyTimeCreateOrderActivity extends Activity {
	
	private UserInfoShared userInfoShared;

	private Button back;
	private Button create;
	private ImageView clearDeposit;
	private ImageView clearRemark;
	private TextView sellerNameTextView;
	private EditText depositEditText;
	private EditText remarkEditText;
	
	private String uid;
	private String sellerName;
	private String sellerId;
	/**
	 * Holds the prefilled value until submit, then the text typed in the field; this field is what
	 * addOrder posts and forwards as MONEY.
	 */
	private String deposit;
	private String remark;
	
	public static String SELLER_NAME="seller_name";
	public static String SELLER_ID="seller_id";
	public static String DEPOSIT="deposit";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_buy_time_create_order);

		initValues();
	}

	private void initValues(){
		
		userInfoShared=new UserInfoShared(this);
		uid=userInfoShared.getUserId();
		
		sellerName=getIntent().getExtras().getString(SELLER_NAME);
		sellerId=getIntent().getExtras().getString(SELLER_ID);
		try {
			deposit=getIntent().getExtras().getString(DEPOSIT);
			// Drops the fraction of the prefill, e.g. "12.8" becomes 12.8f, then 12, then "12". A
			// null or non-numeric value throws here, and deposit keeps the raw string or null.
			deposit=Float.valueOf(deposit).intValue()+"";
		} catch (Exception e) {
			e.printStackTrace();
		}

		sellerNameTextView=(TextView)findViewById(R.id.seller_name_text);
		depositEditText=(EditText)findViewById(R.id.deposit_edit);
		remarkEditText=(EditText)findViewById(R.id.remark_edit);
		back=(Button)findViewById(R.id.canle);
		create=(Button)findViewById(R.id.add);
		clearDeposit=(ImageView)findViewById(R.id.clear_deposit);
		clearRemark=(ImageView)findViewById(R.id.clear_remark);

		sellerNameTextView.setText(sellerName);
		// The watchers are only attached further down, so setText here does not trigger them; that
		// is why the button and clear icon are enabled by hand.
		if(StringOperate.notNull(deposit)){
			depositEditText.setText(deposit);
			depositEditText.setSelection(deposit.length());
			clearDeposit.setVisibility(View.VISIBLE);
			create.setEnabled(true);
		}


		back.setOnClickListener(listenerBack);
		create.setOnClickListener(listenerAdd);
		clearDeposit.setOnClickListener(listenerClearDeposit);
		clearRemark.setOnClickListener(listenerClearRemark);
		
		depositEditText.addTextChangedListener(watcherDeposit);
		remarkEditText.addTextChangedListener(watcherRemark);
	}

	private View.OnClickListener listenerBack=new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			finish();
		}
	};

	private View.OnClickListener listenerAdd=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// These values are captured at click time, and addOrder posts these captured values
			// rather than re-reading the fields.
			deposit=depositEditText.getText().toString();
			remark=remarkEditText.getText().toString();
			// The watcher already disables create when the field is empty, but this check still
			// blocks an empty submit and shows a toast instead.
			if(StringOperate.notNull(deposit)){
				CustomDialog.Builder builder=new CustomDialog.Builder(BuyTimeCreateOrderActivity.this);
				builder.setTitle("确认提交？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						
						addOrder();
						
						dialog.dismiss();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				});
				Dialog dialog=builder.create();
				dialog.show();
			}else{
				Toast.makeText(BuyTimeCreateOrderActivity.this, "请填写托管金额", Toast.LENGTH_SHORT).show();
			}



		}
	};
	
	private View.OnClickListener listenerClearDeposit=new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			depositEditText.setText("");
		}
	};
	
	private View.OnClickListener listenerClearRemark=new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			remarkEditText.setText("");
		}
	};

	private TextWatcher watcherDeposit=new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs on every edit, including the clear icon's setText(""), so clearing the field
			// disables submit and hides the icon.
			String deposit=depositEditText.getText().toString();
			if(StringOperate.notNull(deposit)){
				create.setEnabled(true);
				clearDeposit.setVisibility(View.VISIBLE);
			}else{
				create.setEnabled(false);
				clearDeposit.setVisibility(View.GONE);
			}

		}
	};
	
	private TextWatcher watcherRemark=new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String remark=remarkEditText.getText().toString();
			if(StringOperate.notNull(remark)){
				clearRemark.setVisibility(View.VISIBLE);
			}else{
				clearRemark.setVisibility(View.GONE);
			}

		}
	};
	
	private void addOrder(){
		HttpUtils http=new HttpUtils();
		String url="https://api.example/api1/main/add_order/new";
		RequestParams params = new RequestParams();
		// The session id is read fresh for each request, while uid was read once in initValues.
		params.addBodyParameter("sessionid", new UserInfoShared(this).getSessionId());
		params.addBodyParameter("buyer_id", uid);
		params.addBodyParameter("seller_id", sellerId);
		params.addBodyParameter("pre_pay", deposit);
		params.addBodyParameter("remark", remark);
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			// One progress dialog belongs to each request callback. It is non-cancelable from
			// onStart until a failure or success callback cancels it.
			private CustomProgressDialog progressDialog=new CustomProgressDialog(BuyTimeCreateOrderActivity.this);

			@Override
			public void onStart() {
				super.onStart();
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			@Override
			public void onFailure(HttpException error, String msg) {

				// Status 410 is handled as an expired session and offers a login dialog; any other
				// failure code cancels the progress dialog through showError with a network
				// message.
				switch (error.getExceptionCode()) {
				// session expired
				case 410:
					progressDialog.cancel();
					CustomDialog.Builder builder=new CustomDialog.Builder(BuyTimeCreateOrderActivity.this);
					builder.setTitle("请重新登陆");
					builder.setPositiveButton("登陆", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// This screen is not finished here, so it is still there after the
							// login activity closes.
							Intent intent=new Intent(getApplicationContext(),LoginActivity.class);
							startActivity(intent);
							dialog.dismiss();
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					Dialog dialog=builder.create();
					dialog.show();
					break;

				default:
					showError("网络不给力！");
					break;
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				progressDialog.cancel();
				try {
					// The body must be a JSON object with a boolean success. Its data entry is
					// read as text and parsed a second time to get order_id and order_code.
					JSONTokener jsonParser = new JSONTokener(responseInfo.result);
					JSONObject info = (JSONObject) jsonParser.nextValue();  
					if(info.getBoolean("success")){
						JSONTokener dataTokener = new JSONTokener(info.getString("data"));
						JSONObject data = (JSONObject) dataTokener.nextValue();  
						String orderId=data.getString("order_id");
						String orderCode=data.getString("order_code");
						Intent intent=new Intent(BuyTimeCreateOrderActivity.this,BuyTimeActivity.class);
			            intent.putExtra(BuyTimeActivity.SELLER_NAME, sellerName);
			            intent.putExtra(BuyTimeActivity.SELLER_ID, sellerId);
			            intent.putExtra(BuyTimeActivity.ORDER_ID, orderId);
			            intent.putExtra(BuyTimeActivity.ORDER_CODE, orderCode);
			            intent.putExtra(BuyTimeActivity.MONEY, deposit);
			            intent.putExtra(BuyTimeActivity.REMARK, remark);
			            intent.putExtra(BuyTimeActivity.PAY_TYPE, 0);
			            // PAY_FOR_DEPOSIT makes BuyTimeActivity show the deposit titles for this
			            // new order.
			            intent.putExtra(BuyTimeActivity.PAY_FOR, BuyTimeActivity.PAY_FOR_DEPOSIT);
			            startActivity(intent);
			            // Finishing here keeps Back on the payment screen from returning to this
			            // form.
			            finish();
					}else{
						showError(info.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					showError("连接服务器失败");
				}	

			}

			// Shared by the failure and rejected-response paths so both dismiss the progress
			// dialog before showing the message.
			private void showError(String error){
				progressDialog.cancel();
				Toast.makeText(BuyTimeCreateOrderActivity.this, error, Toast.LENGTH_SHORT).show();
			}
		});	
	}
	

}
