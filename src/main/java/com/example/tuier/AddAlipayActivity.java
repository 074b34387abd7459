/*
 * Collects a real name and an account number, checks that neither is empty, and sends them as
 * query parameters of a GET request that registers a payout account for the stored session. While
 * the request runs a loading bar is shown. A successful reply closes SelectBankActivity through
 * its static instance and then this screen. A refusal or a network failure leaves the form open
 * and shows a toast.
 */
package com.example.tuier;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.etc.StringOperate;
import com.example.my_view.CustomDialog;
import com.example.my_view.LoadingBar;
import com.example.shared_prefs.UserInfoShared;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AddAlipayActivity extends Activity {

	/**
	 * Codes passed to myShowDialog to pick which missing-field prompt to show.
	 */
	private final int REAL_NAME_NULL = 1;
	private final int CARD_NUM_NULL = 2;
	
	private TextView addBankCard;
	private Button backButton;
	private LoadingBar loadingBar;
	private EditText realNameEditText;
	private EditText cardNumEditText;
	private String realName;
	private String cardNum;
	private String sessionid;
	private UserInfoShared userInfoShared;
	/**
	 * Null until addCard has sent a request; it is kept so the back button can cancel the request
	 * in flight.
	 */
	private HttpHandler<String> httpHandler;
	
	private OnClickListener listenerBack = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// If no request was sent yet, httpHandler is null and the resulting exception is
				// swallowed, so back still reaches finish().
				httpHandler.cancel();
			} catch (Exception e) {

			}
			finish();
		}
	};

	private OnClickListener listenerAddBankCard = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Fields are re-read on every tap, so a retry after an error starts from the raw text
			// rather than the text addCard already rewrote.
			realName = realNameEditText.getText().toString();
			cardNum = cardNumEditText.getText().toString();

			// The real name is checked first, so with both fields empty only the name prompt
			// appears.
			if ("".equals(realName)) {
				myShowDialog(REAL_NAME_NULL);
			} else if ("".equals(cardNum)) {
				myShowDialog(CARD_NUM_NULL);
			} else {
				addCard();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_alipay);
		initValues();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("add alipay account");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("add alipay account");
		MobclickAgent.onPause(this);
	}

	private void initValues() {
		userInfoShared = new UserInfoShared(this);
		sessionid = userInfoShared.getSessionId();
	
		loadingBar = (LoadingBar) findViewById(R.id.loading_bar);
		backButton = (Button) findViewById(R.id.back);
		addBankCard = (TextView) findViewById(R.id.add_bank_card);
		realNameEditText = (EditText) findViewById(R.id.real_name_edit);
		cardNumEditText = (EditText) findViewById(R.id.card_num);

		// The loading bar starts hidden and is shown only from the request's onStart callback.
		loadingBar.cancel();

		backButton.setOnClickListener(listenerBack);
		addBankCard.setOnClickListener(listenerAddBankCard);
	}

	private void myShowDialog(int action) {
		String setTitle = "";
		// Maps the action code to a prompt title; the dialog has a single confirm button that only
		// dismisses it.
		switch (action) {
		case REAL_NAME_NULL:
			setTitle = "请填入真实姓名";
			break;
		case CARD_NUM_NULL:
			setTitle = "请填入支付宝帐号";
			break;
		default:
			break;
		}
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(setTitle);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}

	private void addCard() {
		HttpUtils http = new HttpUtils();
		// Only the name goes through replaceBlank and encoder before being concatenated into the
		// query; cardNum and sessionid are inserted as typed or stored.
		realName = StringOperate.replaceBlank(realName);
		realName = StringOperate.encoder(realName);
		String url = "https://d.shop.example/api1/personal/add_card?"
				+ "account_name=支付宝&bank_name=支付宝&card_number=" + cardNum
				+ "&account_name=" + realName + "&sessionid=" + sessionid;
		httpHandler = http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						super.onStart();
						loadingBar.show();
					}
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONTokener jsonParser = new JSONTokener(
									responseInfo.result);
							JSONObject info = (JSONObject) jsonParser
									.nextValue();
							// The reply must be a JSON object with a boolean success. A
							// non-object, a missing field or a malformed body all land in the
							// catch and show the generic network toast.
							if (info.getBoolean("success")) {
								loadingBar.cancel();
								SelectBankActivity.instance.finish();
								finish();
							} else {
								showError(info.getString("msg"));
							}
						} catch (Exception e) {
							showError("网络不给力！");
						}
					}
					@Override
					public void onFailure(HttpException error, String msg) {
						showError("网络不给力！");
					}
					private void showError(String error) {
						loadingBar.cancel();
						Toast.makeText(AddAlipayActivity.this, error,
								Toast.LENGTH_SHORT).show();
					}
				});
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
}
