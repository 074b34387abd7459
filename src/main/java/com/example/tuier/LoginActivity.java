/*
 * Signs a user in with mobile number and password over HTTP. On success it stores the returned
 * profile locally and signs in to the chat service. onCreate starts ChatService and binds to it,
 * and once bound any existing chat session is logged out. The two text watchers keep the login
 * button enabled only while both fields hold text. Its click runs login(), whose callback parses
 * the JSON reply, saves the fields through UserInfoShared, broadcasts the "news" action and
 * finishes with RESULT_CODE. Cancel and back abort a pending request and finish other screens
 * through their static instance fields.
 */
package com.example.tuier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.etc.StringOperate;
import com.example.my_view.LoadingBar;
import com.example.service.ChatService;
import com.example.service.IConnectionStatusCallback;
import com.example.shared_prefs.UserInfoShared;
import com.example.smack.BindXMPPService;
import com.example.smack.UnBindXMPPService;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * RESULT_CODE (2) is the value MessageActivity.onActivityResult matches to reload after sign-in.
 * instance is set in initValues and cleared in onDestroy so that other classes can reach this
 * screen.
 */
@SuppressLint("CutPasteId")
public class LoginActivity extends Activity implements IConnectionStatusCallback {
	// 登录成功返回码
	public static final int RESULT_CODE = 2;
	// 这个类的实例(为了本类以外的类使用)
	public static LoginActivity instance = null;
	// 取消 & 注册
	private Button cancleButton, registerButton;
	// 是否是商家
	private boolean ifSeller;
	// 网络连接
	private HttpHandler<String> httpHandler;
	// 登录键、忘了密码
	private Button loginButton, missPwdButton;
	// 电话输入框  密码输入框
	private EditText phoneNumEditText, passWdEditText;
	// 删除图标
	private ImageView clearMobile, clearPwd;
	// 登陆使用
	private String phoneNum, passWord;
	// 登陆后台返回的值
	private String sessionid, userId, userImg, userName;
	// 本地保存使用
	private UserInfoShared userInfoShared;
	// 消息通知使用（发登陆广播）
	private Intent newsBroadIntent;
	// 登陆进度条
	private LoadingBar loadingBar;
	// 登陆后聊天用
	private ChatService chatService;

	/**
	 * 连接到聊天服务，连接后先注销聊天登录
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Casts the binder to ChatService.ChatBinder to reach the service, then registers this
			// activity as its connection-status callback.
			chatService = ((ChatService.ChatBinder) service).getService();
			chatService.registerConnectionStatusCallback(LoginActivity.this);
			// Logs out any chat session left from earlier, so the chat login happens only in
			// login()'s success path.
			chatService.logout();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			chatService.unRegisterConnectionStatusCallback();
			chatService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// The service is started as well as bound, so it keeps running after onDestroy unbinds.
		this.startService(new Intent(this, ChatService.class));
		
		// chatService stays null until onServiceConnected runs, which happens asynchronously after
		// this call.
		BindXMPPService.bindXMPPService(this, serviceConnection);
		
		initValues();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("登陆");
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("登陆");
		MobclickAgent.onPause(this);
	}

	// 初始化
	private void initValues() {
		instance = this;
		userInfoShared = new UserInfoShared(this);
		// 使用上次登陆用户的手机号
		phoneNum = userInfoShared.getUserMobile();
		// 取消 &注册
		registerButton = (Button) findViewById(R.id.register);
		cancleButton = (Button) findViewById(R.id.canle);
		loginButton = (Button) findViewById(R.id.login_button);
		missPwdButton = (Button) findViewById(R.id.miss_pwd);
		phoneNumEditText = (EditText) findViewById(R.id.account_name);
		passWdEditText = (EditText) findViewById(R.id.pass_word);
		clearMobile = (ImageView) findViewById(R.id.clear_num);
		clearPwd = (ImageView) findViewById(R.id.clear_pwd);
		loadingBar = (LoadingBar) findViewById(R.id.loading_bar);
		newsBroadIntent = new Intent();
		// The watchers are attached later in this method, so setting the saved number here does
		// not fire watcherPhoneNum. That is why the clear icon is shown by hand, and why the login
		// button stays disabled until a password is typed.
		if(StringOperate.notNull(phoneNum)){
			// 电话输入框的TextSize
			phoneNumEditText.setTextSize(24);
			phoneNumEditText.setText(phoneNum);
			phoneNumEditText.setSelection(phoneNum.length());
			clearMobile.setVisibility(View.VISIBLE);
			
			passWdEditText.requestFocus();
		}
		loadingBar.setBackground(0);
		loadingBar.cancel();
		
		// Starts disabled; only the two watchers enable it, once both fields are non-empty.
		loginButton.setEnabled(false);
		
		// 立即注册
		registerButton.setOnClickListener(listenerRegister);
		// 登陆
		loginButton.setOnClickListener(listenerLogin);
		// 取消
		cancleButton.setOnClickListener(listenerCancel);
		// 账户输入框
		phoneNumEditText.addTextChangedListener(watcherPhoneNum);
		// 密码输入框
		passWdEditText.addTextChangedListener(watcherPwd);
		// 忘记密码
		missPwdButton.setOnClickListener(listenerMissPwd);
		// 清空账号
		clearMobile.setOnClickListener(listenerClearMobile);
		// 清空密码
		clearPwd.setOnClickListener(listenerClearPwd);

		// MessageActivity's receiver listens for this same action, so the broadcast after login
		// makes it reload its list.
		newsBroadIntent.setAction("news");
	}

	// 注册
	private View.OnClickListener listenerRegister = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LoginActivity.this, RegisterStep1Activity.class);
			startActivity(intent);
		}
	};

	// 手机号输入框的监听
	private TextWatcher watcherPhoneNum = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void afterTextChanged(Editable s) {
			// Text size is 12 when the field is empty and 24 with content. Each watcher also
			// checks the other field, so typing a number while the password is empty keeps login
			// disabled.
			if("".equals(phoneNumEditText.getText().toString())){
				phoneNumEditText.setTextSize(12);
				clearMobile.setVisibility(View.GONE);
				loginButton.setEnabled(false);
			}else{
				phoneNumEditText.setTextSize(24);
				clearMobile.setVisibility(View.VISIBLE);
				loginButton.setEnabled(!"".equals(passWdEditText.getText().toString()));
			}
		}
	};

	// 密码输入框的监听
	private TextWatcher watcherPwd = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void afterTextChanged(Editable s) {
			if("".equals(passWdEditText.getText().toString())){
				passWdEditText.setTextSize(12);
				clearPwd.setVisibility(View.GONE);
				loginButton.setEnabled(false);
			}else{
				passWdEditText.setTextSize(24);
				clearPwd.setVisibility(View.VISIBLE);
				loginButton.setEnabled(!"".equals(phoneNumEditText.getText().toString()));
			}
		}
	};
	
	//清空电话
	private View.OnClickListener listenerClearMobile = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// setText("") fires watcherPhoneNum, which hides the clear icon and disables login.
			phoneNumEditText.setText("");
			phoneNumEditText.setTextSize(12);
		}
	};
	
	//清空密码
	private View.OnClickListener listenerClearPwd = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Like the phone field, this triggers watcherPwd, which hides clearPwd and disables
			// the login button.
			passWdEditText.setText("");
			passWdEditText.setTextSize(12);
		}
	};
	// 登陆
	private View.OnClickListener listenerLogin = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			phoneNum = phoneNumEditText.getText().toString();
			passWord = passWdEditText.getText().toString();

			// Re-checks both values with StringOperate.notNull before sending, because the
			// watchers only compare against the empty string.
			if (StringOperate.notNull(phoneNum) && StringOperate.notNull(passWord)) {
				login();
			}
		}
	};

	// 忘记密码
	private View.OnClickListener listenerMissPwd = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LoginActivity.this, GetPwd1Activity.class);
			startActivity(intent);
		}
	};

	// 取消按钮
	private View.OnClickListener listenerCancel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Cancels any login request still in flight, then finishes whichever of the listed
			// screens still have a live static instance, and finally this one.
			if (httpHandler != null) {
				httpHandler.cancel();
			}
			if (SellerCenterActivity.instance != null) {
				SellerCenterActivity.instance.finish();
			}
			if (MessageActivity.instance != null) {
				MessageActivity.instance.finish();
			}
			if (PersonalCenterActivity.instance != null) {
				PersonalCenterActivity.instance.finish();
			}
			if (SellerCenterActivity.instance != null) {
				SellerCenterActivity.instance.finish();
			}
			finish();
		}
	};

	// 登陆
	private void login() {
		
		HttpUtils http = new HttpUtils();
		// Both values are URI-encoded, so characters such as & or + cannot split or alter the
		// query.
		String urlString = "https://d.app.example/api1/login?mobile=" + Uri.encode(phoneNum) + "&pwd=" + Uri.encode(passWord);
		
		// Sets the cache expiry to 1000 ms and the request timeout to 20000 ms.
		http.configCurrentHttpCacheExpiry(1000);
		http.configTimeout(20000);
		
		httpHandler = http.send(HttpRequest.HttpMethod.GET, urlString, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				super.onStart();
				// The loading bar stays up until the success path or showError hides it.
				loadingBar.show();
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONTokener jsonParser = new JSONTokener(responseInfo.result);
					JSONObject infoJson = (JSONObject) jsonParser.nextValue();
					
					// The reply is a JSON object with a boolean "success". When true, "data" holds
					// the user object, read by re-parsing its string form; when false, "msg" is
					// shown as the error.
					if(infoJson.getBoolean("success")){
						
						JSONTokener jsonParser1 = new JSONTokener(infoJson.get("data").toString());
						JSONObject userInfoJson = (JSONObject) jsonParser1.nextValue();
						
						// All five fields are read before any setter runs. A missing key throws
						// JSONException, which is caught below, so stored user info stays
						// unchanged in that case.
						sessionid = userInfoJson.getString("sessionid");
						userId = userInfoJson.getString("uid");
						userName = userInfoJson.getString("nickname");
						userImg = userInfoJson.getString("img");
						ifSeller = userInfoJson.getBoolean("if_seller");
						
						// 本地保存的用户信息
						UserInfoShared userInfoShared = new UserInfoShared(LoginActivity.this);
						userInfoShared.setUid(userId);
						userInfoShared.setSessionId(sessionid);
						userInfoShared.setUserName(userName);
						userInfoShared.setUserMobile(phoneNum);
						userInfoShared.setUserImg(userImg);
						userInfoShared.setIfSeller(ifSeller);
						//聊天的登陆
						chatService.Login(phoneNum, "CHAT_PASSWORD_PLACEHOLDER");
						// Closes GetPwd4Activity if its static instance is still alive.
						if (GetPwd4Activity.instance != null) {
							GetPwd4Activity.instance.finish();
						}
						//发广播
						sendBroadcast(newsBroadIntent);
						Intent intent = new Intent();
						// The intent carries no extras; MessageActivity reads only the result
						// code.
						setResult(LoginActivity.RESULT_CODE, intent);
						finish();
						loadingBar.cancel();
						
					}else {
						showError(infoJson.getString("msg"));
					}
				} catch (Exception e) {
					// Any parse or cast failure ends here, including a reply that is not a JSON
					// object, and it is reported with the generic network message.
					e.printStackTrace();
					showError("网络不给力！");
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				showError("网络不给力！");
			}
			
			//显示错误信息
			private void showError(String msg){
				// Shared by server-reported and network failures. It hides the loading bar before
				// the toast so the user can try again.
				loadingBar.cancel();
				Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Same cleanup as the cancel button.
		if (httpHandler != null) {
			httpHandler.cancel();
		}
		if (SellerCenterActivity.instance != null) {
			SellerCenterActivity.instance.finish();
		}
		if (PersonalCenterActivity.instance != null) {
			PersonalCenterActivity.instance.finish();
		}
		if (MessageActivity.instance != null) {
			MessageActivity.instance.finish();
		}
		finish();
	}

	/**
	 * 路由连接状态回调
	 */
	@Override
	public void connectionStatusChanged(int connectedState, String reason) {}
	
	@Override
	protected void onDestroy() {
		// Clears the static reference only if it still points here, so a newer LoginActivity keeps
		// its own reference.
		if (instance == this) {
			instance = null;
		}
		// Pairs with the bind in onCreate.
		UnBindXMPPService.unbindXMPPService(this, serviceConnection);
		super.onDestroy();
	}

}
