/*
 * Lets the signed-in user create a quick order for one seller by entering a payment amount and an
 * optional remark. The seller name and id come from the launching intent, and the user id and
 * session come from UserInfoShared. Typing in the amount field toggles its clear icon and the
 * create button. A confirm dialog then calls addOrder, which posts the order. On success it opens
 * BuyTimeActivity with the new order's details and closes this screen. The money and remark fields
 * are captured at click time and read later by the asynchronous callback.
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

public class BuyTimeQuickCreateOrderActivity extends Activity {
	/**
	 * Extra keys that callers must put in the launching intent; initValues reads both from its
	 * extras bundle.
	 */
	public static String SELLER_NAME = "seller_name";
	public static String SELLER_ID = "seller_id";

	private Button back;
	private ImageView clearDeposit;
	private ImageView clearRemark;
	private Button create;

	private String uid;
	private UserInfoShared userInfoShared;

	private String sellerId;
	private String sellerName;
	/**
	 * Written by watcherEdit on every edit and again by listenerAdd. addOrder and the success
	 * callback read it after the dialog, so they see the click-time value.
	 */
	private String money;
	private String remark;

	private TextView sellerNameTextView;
	private EditText depositEditText;
	private EditText remarkEditText;

	private View.OnClickListener listenerBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private View.OnClickListener listenerAdd = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Snapshots both inputs before the dialog opens, so later typing does not change the
			// values that addOrder sends. This is the only place the remark field is assigned.
			money = depositEditText.getText().toString();
			remark = remarkEditText.getText().toString();
			// Checks the amount directly, so an empty amount is refused whatever state the create
			// button is in.
			if (StringOperate.notNull(money)) {
				CustomDialog.Builder builder = new CustomDialog.Builder(BuyTimeQuickCreateOrderActivity.this);
				builder.setTitle("确认提交？");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// addOrder only starts the request; the dialog closes at once
								// while the progress dialog covers the network call.
								addOrder();
								dialog.dismiss();
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				Dialog dialog = builder.create();
				dialog.show();
			} else {
				Toast.makeText(BuyTimeQuickCreateOrderActivity.this, "请填写付款金额", Toast.LENGTH_SHORT).show();
			}
		}
	};

	private View.OnClickListener listenerClearDeposit = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			depositEditText.setText("");
		}
	};

	private View.OnClickListener listenerClearRemark = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			remarkEditText.setText("");
		}
	};

	private TextWatcher watcherEdit = new TextWatcher(){
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs after each change to the amount, keeping the clear icon and the create button
			// in step with whether any amount is present.
			money = depositEditText.getText().toString();
			if (StringOperate.notNull(money)) {
				clearDeposit.setVisibility(View.VISIBLE);
				create.setEnabled(true);
			} else {
				clearDeposit.setVisibility(View.GONE);
				create.setEnabled(false);
			}
		}
	};

	private TextWatcher watcherRemark = new TextWatcher(){
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// This local shadows the remark field, so typing a remark never updates the field;
			// only listenerAdd does.
			String remark = remarkEditText.getText().toString();
			if (StringOperate.notNull(remark)) {
				clearRemark.setVisibility(View.VISIBLE);
			} else {
				clearRemark.setVisibility(View.GONE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_time_quick_create_order);
		// Must follow setContentView, because initValues looks up views in this layout.
		initValues();
	}

	private void initValues() {
		userInfoShared = new UserInfoShared(this);
		uid = userInfoShared.getUserId();

		// Reads the extras bundle directly, so the activity expects to be started with an intent
		// carrying these keys.
		sellerName = getIntent().getExtras().getString(SELLER_NAME);
		sellerId = getIntent().getExtras().getString(SELLER_ID);

		sellerNameTextView = (TextView) findViewById(R.id.seller_name_text);
		depositEditText = (EditText) findViewById(R.id.deposit_edit);
		remarkEditText = (EditText) findViewById(R.id.remark_edit);

		back = (Button) findViewById(R.id.canle);
		create = (Button) findViewById(R.id.add);
		clearDeposit = (ImageView) findViewById(R.id.clear_deposit);
		clearRemark = (ImageView) findViewById(R.id.clear_remark);

		sellerNameTextView.setText(sellerName);

		back.setOnClickListener(listenerBack);
		create.setOnClickListener(listenerAdd);
		clearDeposit.setOnClickListener(listenerClearDeposit);
		clearRemark.setOnClickListener(listenerClearRemark);
		// Clearing either field through its icon also fires these watchers, which hides the icon
		// again.
		depositEditText.addTextChangedListener(watcherEdit);
		remarkEditText.addTextChangedListener(watcherRemark);
	}

	/**
	 * 创建订单
	 */
	private void addOrder() {
		HttpUtils http = new HttpUtils();
		String url = "https://api.example/api1/main/add_order";
		RequestParams params = new RequestParams();
		// The amount is sent exactly as typed, with no numeric parsing, and if_quick is always the
		// literal string true.
		params.addBodyParameter("sessionid", userInfoShared.getSessionId());
		params.addBodyParameter("buyer_id", uid);
		params.addBodyParameter("seller_id", sellerId);
		params.addBodyParameter("pre_pay", money);

		params.addBodyParameter("if_quick", "true");
		params.addBodyParameter("remark", remark);
		http.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					// One progress dialog per request. onStart shows it and makes it
					// non-cancellable. Each result path closes it: onSuccess at its start, the 410
					// branch directly, and the other failures through showError.
					private CustomProgressDialog progressDialog = new CustomProgressDialog(
							BuyTimeQuickCreateOrderActivity.this);

					@Override
					public void onStart() {
						super.onStart();
						progressDialog.setCancelable(false);
						progressDialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						progressDialog.cancel();
						try {
							JSONTokener jsonParser = new JSONTokener(responseInfo.result);
							// The cast assumes the body is a JSON object. Any other shape, like a
							// missing key, throws into the catch below.
							JSONObject info = (JSONObject) jsonParser.nextValue();
							if (info.getBoolean("success")) {
								// getString returns text whether data is a nested object or a JSON
								// string, and that text is parsed again as an object.
								JSONTokener dataTokener = new JSONTokener(info.getString("data"));
								JSONObject data = (JSONObject) dataTokener.nextValue();
								String orderId = data.getString("order_id");
								String orderCode = data.getString("order_code");
								Intent intent = new Intent(
										BuyTimeQuickCreateOrderActivity.this,
										BuyTimeActivity.class);
								// Passes the seller, the new order's id and code, and the
								// snapshotted amount and remark on to the payment screen.
								intent.putExtra("seller_name", sellerName);
								intent.putExtra("seller_id", sellerId);
								intent.putExtra("order_id", orderId);
								intent.putExtra("order_code", orderCode);
								intent.putExtra("money", money);
								intent.putExtra("remark", remark);
								intent.putExtra("pay_type", 1);
								intent.putExtra("pay_for", 1);
								startActivity(intent);
								// Closing the form means going back from BuyTimeActivity does not
								// return to this screen.
								finish();
							} else {
								// The server reported a failure; its msg text is shown as a toast.
								showError(info.getString("msg"));
							}
						} catch (Exception e) {
							e.printStackTrace();
							showError("连接服务器失败");
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// HTTP 410 is treated as an expired login and offers a login prompt; every
						// other failure code gets a generic toast.
						switch (error.getExceptionCode()) {
						case 410:
							progressDialog.cancel();
							CustomDialog.Builder builder = new CustomDialog.Builder(
									BuyTimeQuickCreateOrderActivity.this);
							builder.setTitle("请重新登陆");
							builder.setPositiveButton("登陆",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Opens the login screen and leaves this activity on
											// the back stack, so the user can retry after signing
											// in.
											Intent intent = new Intent(
													getApplicationContext(),
													LoginActivity.class);
											startActivity(intent);
											dialog.dismiss();
										}
									});
							builder.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							Dialog dialog = builder.create();
							dialog.show();
							break;
						default:
							showError("网络不给力！");
							break;
						}
					}

					// Shared by every failure path except 410: it closes the progress dialog, then
					// shows the given text as a short toast.
					private void showError(String error) {
						progressDialog.cancel();
						Toast.makeText(BuyTimeQuickCreateOrderActivity.this,
								error, Toast.LENGTH_SHORT).show();
					}
				});
	}
}
