/*
 * First registration screen: it takes the applicant's phone number and an optional referrer
 * number, and asks the server whether that number may register. The next-step button is enabled
 * only through the phone-field watcher and the agreement checkbox. A click runs the local length
 * and self-referral checks, then checkMobile sends the request. A success reply opens step 2 with
 * both numbers as intent extras. The live activity is exposed through the static instance field.
 * Analytics page tracking is paired across onResume and onPause.
 */
package com.example.tuier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.example.my_view.CustomProgressDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RegisterStep1Activity extends Activity {
	private Button nextStepButton;
	private Button backButton;// 返回
	private Button registerLaw;// 用户协议
	private CheckBox allowCheckBox;
	private EditText phoneNumEditText;// 申请人手机号
	private EditText referrerPhoneNumEditText; // 推荐人手机号
	private String phoneNum;// 手机号
	private String referrerPhoneNum;// 推荐人手机号
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to this activity, so an
	 * older copy being destroyed never nulls out a newer one.
	 */
	public static RegisterStep1Activity instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_step_1);
		instance = this;
		allowCheckBox = (CheckBox) findViewById(R.id.allow_protocal);
		nextStepButton = (Button) findViewById(R.id.next_step);
		backButton = (Button) findViewById(R.id.back);
		registerLaw = (Button) findViewById(R.id.register_law);
		phoneNumEditText = (EditText) findViewById(R.id.phone_num);
		referrerPhoneNumEditText = (EditText) findViewById(R.id.referrer_phone_num);
		// Starts disabled; only watcherPhone and listenerAllow turn it on again.
		nextStepButton.setEnabled(false);// 设置按钮不可用
		allowCheckBox.setOnCheckedChangeListener(listenerAllow);
		nextStepButton.setOnClickListener(listenerNextStep);
		backButton.setOnClickListener(listenerBack);
		registerLaw.setOnClickListener(listenerLaw);
		phoneNumEditText.addTextChangedListener(watcherPhone);
		referrerPhoneNumEditText.addTextChangedListener(watcherReferrer);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page name must match the one passed to onPageEnd in onPause so the analytics start
		// and end pair up.
		MobclickAgent.onPageStart("用户注册第一步，验证手机号");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("用户注册第一步，验证手机号");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
		}
	}

	// 返回监听
	private View.OnClickListener listenerBack = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			finish();
		}
	};

	private TextWatcher watcherPhone = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void afterTextChanged(Editable arg0) {
			// Needs both a non-empty number and a checked box; for example typing "1" with the box
			// unchecked keeps the button disabled.
			if ("".equals(phoneNumEditText.getText().toString())) {
				nextStepButton.setEnabled(false);
			} else {
				nextStepButton.setEnabled(allowCheckBox.isChecked());
			}
		}
	};

	/**
	 * Every callback is empty, so the referrer field never changes the button state.
	 */
	private TextWatcher watcherReferrer = new TextWatcher() {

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

		}
	};

	// 同意手机协议
	private CompoundButton.OnCheckedChangeListener listenerAllow = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
			// Here the button follows the checkbox state alone, without reading the phone field.
			if (isChecked) {
				nextStepButton.setEnabled(true);
			} else {
				nextStepButton.setEnabled(false);
			}
		}
	};

	// 协议监听
	private View.OnClickListener listenerLaw = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(RegisterStep1Activity.this,
					RegisterLawActivity.class);
			startActivity(intent);
		}
	};

	// 下一步监听
	private View.OnClickListener listenerNextStep = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			phoneNum = phoneNumEditText.getText().toString();
			referrerPhoneNum = referrerPhoneNumEditText.getText().toString();
			// The phone must be exactly 11 characters, and the referrer must be empty or exactly
			// 11. For example, phone "13800000000" with an empty referrer passes, while a referrer
			// "123" fails. Only length is checked, not whether the characters are digits.
			if (phoneNum.length() != 11 || !("".equals(referrerPhoneNum) || referrerPhoneNum.length() == 11)) {
				myShowDialog("手机号格式错误");
			} else {
				// An empty referrer can never equal an 11-character phone, so this only catches a
				// filled-in referrer that repeats the applicant's number.
				if (phoneNum.equals(referrerPhoneNum)) {
					myShowDialog("推荐人不能填写自己");
				} else {
					checkMobile();
				}
			}
		}
	};

	// 对话弹窗
	private void myShowDialog(String title) {
		// Shows the message with the app icon and a single confirm button whose only action is to
		// dismiss.
		new AlertDialog.Builder(RegisterStep1Activity.this)
				.setIcon(R.drawable.tuier).setMessage(title).setCancelable(true)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Sends a GET with the phone number appended to the path; the JSON reply's success flag
	 * decides whether to move on.
	 */
	private void checkMobile() {
		HttpUtils http = new HttpUtils();
		String url = "http://d.register-api.example/api1/register/check_mobile/"
				+ phoneNum;
		// Responses are cached for 1000 ms and requests time out after 20000 ms.
		http.configCurrentHttpCacheExpiry(1000 * 1);
		http.configTimeout(20000);
		http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {
					// Created per request in onStart and kept here so onSuccess and showError can
					// close the same dialog.
					private CustomProgressDialog progressDialog;

					@Override
					public void onStart() {
						super.onStart();
						progressDialog = new CustomProgressDialog(
								RegisterStep1Activity.this);
						progressDialog.setMsg("验证手机号...");
						progressDialog.setCancelable(false);
						progressDialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						JSONTokener jsonParser = new JSONTokener(
								responseInfo.result);
						// Cancelled before parsing so the dialog closes whatever the reply turns
						// out to be.
						progressDialog.cancel();
						try {
							JSONObject info = (JSONObject) jsonParser
									.nextValue();
							// When success is true, both numbers are passed on to step 2; when
							// false, the server's msg text is shown.
							if (info.getBoolean("success")) {
								Intent intent = new Intent(
										RegisterStep1Activity.this,
										RegisterStep2Activity.class);
								intent.putExtra("phoneNum", phoneNum);
								intent.putExtra("referrerPhoneNum",
										referrerPhoneNum);
								startActivity(intent);
							} else {
								showError(info.getString("msg"));
							}
						} catch (JSONException e) {
							// Unparsable JSON or a missing key is reported with the same message
							// as a network failure.
							e.printStackTrace();
							showError("网络不给力！");
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						showError("网络不给力！");
					}

					// Shared by the failure paths: it closes the progress dialog, then shows the
					// error as a short toast.
					private void showError(String error) {
						progressDialog.cancel();
						Toast.makeText(RegisterStep1Activity.this, error,
								Toast.LENGTH_SHORT).show();
					}
				});
	}

}
