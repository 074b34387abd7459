/*
 * Second registration screen: it takes the phone and referrer numbers from step 1's intent, then
 * collects a password and its confirmation. A click checks, in order, that the password is at
 * least 6 characters, that a confirmation is present and that the two match. Only then does
 * submitPsw send the registration request with both passwords encoded. On success it opens step 3
 * with the phone, the password and the raw response. One progress dialog made in initValues serves
 * every request, and the static instance field follows the same set-and-guarded-clear pattern as
 * step 1.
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
import android.widget.EditText;
import android.widget.Toast;

import com.example.etc.StringOperate;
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

public class RegisterStep2Activity extends Activity{
	private EditText passwdEditText;
	private EditText checkPasswdEditText;
	private Button backButton;
	private Button nextButton;
	private String passwd;
	private String checkPasswd;
	private String phoneNum;
	private String referrerPhoneNum;
	/**
	 * Built once in initValues and shown and cancelled by each submitPsw call, so repeated
	 * submissions reuse the same dialog.
	 */
	private CustomProgressDialog progressDialog;
	public static RegisterStep2Activity instance = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_step_2);
		// All view lookups happen in initValues, so it must run after setContentView or
		// findViewById finds no views.
		initValues();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("用户注册第二步，填写登陆密码");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("用户注册第二步，填写登陆密码");
		MobclickAgent.onPause(this);
	}
	
	private void initValues(){
		instance = this;
		// These are the two extras step 1 puts on its intent; the referrer may be an empty string.
		phoneNum = this.getIntent().getExtras().getString("phoneNum");
		referrerPhoneNum = this.getIntent().getExtras().getString("referrerPhoneNum");
		passwdEditText = (EditText)findViewById(R.id.pass_word);
		checkPasswdEditText = (EditText)findViewById(R.id.check_pass_word);
		backButton = (Button)findViewById(R.id.back);
		nextButton = (Button) findViewById(R.id.next_button);
		progressDialog = new CustomProgressDialog(this);
		
		nextButton.setOnClickListener(listenerNextStep);
		backButton.setOnClickListener(listenerBack);
		passwdEditText.addTextChangedListener(watcherPasswd);
		checkPasswdEditText.addTextChangedListener(watcherCheckPasswd);
	}
	
	// 返回监听
	private View.OnClickListener listenerBack = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			finish();
		}
	};
	//根据是否为空设置字体大小
	private TextWatcher watcherPasswd = new TextWatcher() {
		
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
			if("".equals(passwdEditText.getText().toString())){
				// For example, typing one character switches the size to 24, and clearing the
				// field drops it back to 12.
				passwdEditText.setTextSize(12);
			}else{
				passwdEditText.setTextSize(24);
			}
		}
	};
	private TextWatcher watcherCheckPasswd = new TextWatcher() {
		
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
			if("".equals(checkPasswdEditText.getText().toString())){
				checkPasswdEditText.setTextSize(12);
			}else{
				checkPasswdEditText.setTextSize(24);
			}
		}
	};
	
	
	private View.OnClickListener listenerNextStep = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			passwd = passwdEditText.getText().toString();
			checkPasswd = checkPasswdEditText.getText().toString();
			// Only the first failing check is reported; for example "12345" fails on length before
			// the match is tested, and "123456" with an empty confirmation gets the confirm
			// prompt.
			if(passwd.length() < 6){
				myShowDialog("请输入一个长度大于6的密码！");
			}else if("".equals(checkPasswd)){
				myShowDialog("请确认密码！");
			}else if (!passwd.equals(checkPasswd)){
				myShowDialog("两次输入的密码不相同！");
			}else{
				submitPsw();
			}
		}
	};
	
	//对话弹窗
	private void myShowDialog(String title){
		// Unlike step 1, the text goes in the dialog title and no icon is set.
		new AlertDialog.Builder(RegisterStep2Activity.this)
		.setTitle(title)
		.setCancelable(true)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		})
		.show();
	}
	//提交登陆密码
	private void submitPsw(){
		HttpUtils http = new HttpUtils();
		// Only the two passwords pass through StringOperate.encoder; the phone and referrer are
		// appended as they are, so an empty referrer yields "recommend_mobile=" with no value.
		String url = "https://d.register-api.example/api1/register?mobile=" 
				+ phoneNum + "&pwd=" + StringOperate.encoder(passwd)
				+ "&pwd_again=" + StringOperate.encoder(checkPasswd)
				+ "&recommend_mobile=" + referrerPhoneNum;
		// Uses the same 1000 ms cache expiry and 20000 ms timeout as step 1.
		http.configCurrentHttpCacheExpiry(1000 * 1);
		http.configTimeout(20000);
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				super.onStart();
				// Not cancellable, so the dialog stays up until onSuccess or onFailure closes it.
				progressDialog.setCancelable(false);
				progressDialog.show();
			};
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				JSONTokener jsonParser = new JSONTokener(responseInfo.result);
				try {
					JSONObject info = (JSONObject) jsonParser.nextValue();
					// The full response string travels to step 3 as "result", along with the phone
					// number and the typed password.
					if(info.getBoolean("success")){
						Intent intent = new Intent(RegisterStep2Activity.this, RegisterStep3Activity.class);
						intent.putExtra("phoneNum", phoneNum);
						intent.putExtra("passwd", passwd);
						intent.putExtra("result", responseInfo.result);
						startActivity(intent);
					}else{
						Toast.makeText(RegisterStep2Activity.this,info.getString("msg"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// A reply that fails to parse is reported as a server connection failure
					// rather than with the server's message.
					e.printStackTrace();
					Toast.makeText(RegisterStep2Activity.this,"连接服务器失败",Toast.LENGTH_SHORT).show();
				}
				// Runs after every handled outcome, including the parse-failure case, so the
				// dialog closes however the reply is handled.
				progressDialog.cancel();
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(RegisterStep2Activity.this,"网络不给力！",Toast.LENGTH_SHORT).show();
				progressDialog.cancel();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Same guard as in step 1: only the activity that set instance clears it.
		if (instance == this) {
			instance = null;
		}
	}
}
