/*
 * Second step of password recovery: asks the server to text a verification code to the phone
 * number from step one, then checks the typed code. On success it opens the third step with both
 * the number and the code. getCode starts a 60-second countdown thread, and its per-second
 * messages to a main-thread Handler update the request button and re-enable it at zero. The
 * remaining seconds live in a static field, so a screen created again mid-countdown resumes from
 * the stored value instead of allowing an immediate re-request. A text watcher gates the submit
 * button, and SubmitCode performs the check in the background.
 */
package com.example.tuier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetPwd2Activity extends Activity {
	
	/**
	 * 存入手机号到intent的key
	 */
	public static final String PHONE_NUM = "phone_num";
	//剩余时间（秒数）
		public static int time=60;
		/**
		 * Starting value for a fresh countdown; the static time field above holds the live
		 * remaining seconds, shared by every instance.
		 */
		private static final int TIME = 60;
		private String phoneNum = "";
		private String codeInput = "";
		
		/**
		 * Cleared by the submit handler and set again in SubmitCode.onPreExecute, which runs
		 * before doInBackground checks it, so the check sees true on a normal submission.
		 */
		private boolean isrunning = true;
		/**
		 * True only while the code field is non-empty; the submit handler does nothing while it is
		 * false.
		 */
		private boolean clickAble = false;
		
		public static GetPwd2Activity instance = null;
		
		private EditText codeEditText;
		private Button backButton; //返回
		private Button codeButton;//验证按钮
		private Button completeButton;//下一步
		private Handler handler;
		
		private TextView msgTextView;
		
		private SubmitCode submit;
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_get_pwd2);

			initValues();
		}
		
		@Override
		protected void onResume() {
			super.onResume();
			MobclickAgent.onPageStart("修改密码第二步，输入新密码");
			MobclickAgent.onResume(this);
		}


		@Override
		protected void onPause() {
			super.onPause();
			MobclickAgent.onPageEnd("修改密码第二步，输入新密码");
			MobclickAgent.onPause(this);
		}

		/**
		 * 初始化页面
		 */
		@SuppressLint("HandlerLeak")
		private void initValues(){
			
			instance = this;//存储本页面的实例
			
			try{
				// Missing extras are swallowed, leaving phoneNum as the empty string it was
				// initialised to.
				phoneNum = getIntent().getExtras().getString(PHONE_NUM);
			}catch (Exception e) {}
			
			backButton = (Button)findViewById(R.id.back);
			completeButton = (Button)findViewById(R.id.complete);
			codeButton = (Button)findViewById(R.id.request);
			msgTextView = (TextView) findViewById(R.id.msg_text);
			codeEditText = (EditText)findViewById(R.id.code);
			
			//倒计时线程发送消息前必须先创建handler
			handler = new Handler(){

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// An arg1 of 1 marks countdown ticks, the only messages sent here. Example:
					// with time at 42 the button shows the 42-second text; at 0 that text is
					// replaced by the re-request label and the button is enabled again.
					if(1 == msg.arg1){
						codeButton.setText(time + "秒后重新获取验证码");
						if(time == 0){
							msgTextView.setText("");
							codeButton.setText("重新获取验证码");
							codeButton.setEnabled(true);
						}
					}
				}
				
			};
			
			/*
			 * 剩余时间小于60时候，代表已经点击获取验证码按钮
			 */
			if(time < 60){
				// Example: reopening the screen with time at 35 disables the button and resumes
				// ticking from 35 down to 0. If an earlier countdown already reached 0, one tick
				// is sent and the button is re-enabled at once.
				codeButton.setEnabled(false);
				//倒计时函数
				Thread thread = new Thread(new Runnable(){

					@Override
					public void run() {
						int i = 0;
						// Counts down from the stored seconds, writing each value to the static
						// time before messaging the handler, which reads it on the main thread.
						for (i = time; i >= 0; i--) {
							Message msg = new Message();
							msg.arg1 = 1;
							time = i;
							handler.sendMessage(msg);
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				});
				thread.start();
			}
			
			codeButton.setOnClickListener(listenerCode);
			completeButton.setOnClickListener(listenerComplete);
			backButton.setOnClickListener(listenerBack);
			
			/*
			 * 验证码EditText监听事件
			 */
			codeEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {}

				@Override
				public void afterTextChanged(Editable s) {
					// An empty field sets the text size to 12, clears clickAble and changes the
					// button's text colour; any text switches to size 24 and allows submission.
					if("".equals(codeEditText.getText().toString())){
						codeEditText.setTextSize(12);
						clickAble = false;
						completeButton.setTextColor(0xffff8888);
					}
					else{
						codeEditText.setTextSize(24);
						clickAble = true;
						completeButton.setTextColor(0xffffffff);
					}
				}
			});
			
		}
		/**
		 * 返回按钮点击事件
		 */
		private View.OnClickListener listenerBack = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
		};
		/**
		 * 获取验证码点击事件
		 */
		private View.OnClickListener listenerCode = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				//向服务器请求获取验证码
				getCode c = new getCode();
				c.execute("");
			}
		};
		/**
		 * 提交验证码按钮点击事件
		 */
		private View.OnClickListener listenerComplete = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(clickAble){
					
					// Read before SubmitCode is constructed, because SubmitCode builds its URL
					// field from codeInput and phoneNum at construction time.
					codeInput = codeEditText.getText().toString();
					isrunning = false;
					//提交用户验证码到网络
					submit = new SubmitCode();
					submit.execute("");
				}
			}
		};

		@Override
		public void onBackPressed() {
			finish();
		}

		/**
		 * 向服务器请求获取验证码
		 */
		class getCode extends AsyncTask<String, String, Integer> {
			//返回的错误信息
			private String errorMessage;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				codeButton.setText("正在提交请求");
				codeButton.setEnabled(false);
			}

			@Override
			protected Integer doInBackground(String... params) {
				// The phone number from step one is appended as the last path segment.
				String urlGet = "http://api.example/api1/change_pwd/get_code/" + phoneNum;
				HttpClient httpClient = new DefaultHttpClient();
				try {
					//实例化get方法
					HttpGet getMethod = new HttpGet(urlGet);
					HttpResponse responseGet = httpClient.execute(getMethod);
					/*
					 * 读返回数据
					 */
					String result = EntityUtils.toString(responseGet.getEntity(), "utf-8");
					JSONTokener jsonParser = new JSONTokener(result);
					JSONObject info = (JSONObject) jsonParser.nextValue();
					// Compares the text form of success, so a boolean true and the string "true"
					// both count. A missing key throws, and any other value falls through; both
					// end at 3.
					if("true".equals(info.get("success").toString())){//发送验证码成功
						return 1;
					}else if("false".equals(info.get("success").toString())){//发送验证码失败
						errorMessage = info.getString("msg");
						return 2;
					}
				}catch (Exception e) {
					e.printStackTrace();
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
				return 3;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if(1 == result){
					/*
					 * 发送成功，显示文本框告知用户发送成功，并开始倒计时
					 */
					msgTextView.setText("已发送验证码到您的手机，验证后完成注册");
					// Counts from TIME rather than the static value, so each successful request
					// restarts the full 60 seconds. The button stays disabled from onPreExecute
					// until the handler sees 0.
					Thread thread = new Thread(new Runnable(){
						@Override
						public void run() {
							int i = 0;
							for (i = TIME; i >= 0; i--) {
								Message msg = new Message();
								msg.arg1 = 1;
								time = i;
								handler.sendMessage(msg);
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					});
					thread.start();
				}else if(2 == result){
					Toast.makeText(GetPwd2Activity.this, errorMessage, 
							Toast.LENGTH_LONG)
							.show();
					// Both failure paths re-enable the button at once, with no countdown.
					codeButton.setText("重新获取验证码");
					codeButton.setEnabled(true);
				}else{
					codeButton.setText("请求失败，重新请求");
					codeButton.setEnabled(true);
				}
			}
		}
		/**
		 * 把验证码提交到服务器，成功则跳转到输入新密码的界面
		 */
		class SubmitCode extends AsyncTask<String, String, Integer> {
			//返回的错误信息
			private String errerCode;
			//验证码验证URL
			private String urlGet = "http://api.example/api1/change_pwd/verify_code/" +
					phoneNum + "/" + codeInput;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Disabled while the check runs. Only the failure branch of onPostExecute enables
				// it again; on success it stays disabled as the next screen opens.
				completeButton.setEnabled(false);
				completeButton.setText("正在提交，请稍侯");
				isrunning = true;
			}

			@Override
			protected Integer doInBackground(String... params) {
				// isrunning is true here because onPreExecute set it; when it is false, no request
				// is made and 3 is returned.
				if(isrunning){
					HttpClient httpClient = new DefaultHttpClient();
					try {
						//实例化get方法
						HttpGet getMethod = new HttpGet(urlGet);
						HttpResponse responseGet = httpClient.execute(getMethod);
						/*
						 * 读返回数据
						 */
						String result = EntityUtils.toString(responseGet.getEntity(), "utf-8");
						JSONTokener jsonParser = new JSONTokener(result);
						JSONObject info = (JSONObject) jsonParser.nextValue();
						if("true".equals(info.get("success").toString())){//验证码验证成功
							return 1;
						}else if("false".equals(info.get("success").toString())){//验证码验证失败
							// The failure text is read from the message key, whereas getCode reads
							// msg. If the key is absent, the exception path returns 3 and
							// errerCode stays unset.
							errerCode = info.getString("message");
							return 2;
						}
					}catch (Exception e) {
						e.printStackTrace();
					} finally {
						httpClient.getConnectionManager().shutdown();
					}
				}
				return 3;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if(1 == result){//验证码验证成功
					//跳转到输入新密码界面
					Intent intent = new Intent(GetPwd2Activity.this, GetPwd3Activity.class);
					intent.putExtra(GetPwd2Activity.PHONE_NUM, phoneNum);
					// The code goes under the literal key "code", alongside the phone number, for
					// the third step.
					intent.putExtra("code", codeInput);
					startActivity(intent);
				}else{//验证码验证失败
					// Reached for both 2 and 3, so after a transport or parse failure this task
					// has not filled errerCode.
					Toast.makeText(GetPwd2Activity.this, errerCode, 
							Toast.LENGTH_LONG)
							.show();
					completeButton.setEnabled(true);
					completeButton.setText("下一步");
				}
			}
		}

		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Compared first so that destroying an older copy does not clear a newer copy's
			// reference.
			if (instance == this) {
				instance = null;
			}
		}
}
