/*
 * Runs the final registration step: it sends a verification code to the phone number from the
 * previous screen, checks the code the user types, then logs in automatically. A background thread
 * counts down once per second and posts messages to a UI Handler, which updates the code button;
 * the static time field keeps the countdown's position across instances of this screen. A
 * confirmed code triggers login(), which stores the session in UserInfoShared, logs into the bound
 * ChatService and closes the earlier registration and login screens. The chat service is bound in
 * onCreate and unbound in onDestroy.
 */
package com.example.tuier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.etc.StringOperate;
import com.example.my_view.CustomDialog;
import com.example.my_view.CustomProgressDialog;
import com.example.service.ChatService;
import com.example.service.IConnectionStatusCallback;
import com.example.shared_prefs.UserInfoShared;
import com.example.smack.BindXMPPService;
import com.example.smack.UnBindXMPPService;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RegisterStep3Activity extends Activity implements IConnectionStatusCallback{

	/**
	 * Countdown length in seconds; time at this value means no countdown is running.
	 */
	private static final int TIME=60;
	private Button backButton, completeButton, codeButton;
	private TextView msgTextView;
	private EditText codeEditText;
	private String codeInput;
	private Handler handler;
	private String phoneNum, passWord;
	private CustomProgressDialog progressDialog;
	private ChatService chatService;

	/**
	 * Static so a reopened screen can resume the countdown; each counting thread writes it once
	 * per tick, and getCode's failure callback resets it to TIME.
	 */
	public static int time=TIME;
	/**
	 * Identity token for the single live countdown thread: a counting loop stops once this no
	 * longer refers to itself, so reassigning or nulling it ends the old thread after its current
	 * sleep.
	 */
	private static volatile Thread countThread;
	
	ServiceConnection serviceConnection=new ServiceConnection() {

		// 一旦可用就会调用OnServiceConnected()。
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Keeps the service so login() can call chatService.Login; that call needs this
			// callback to have run first.
			chatService=((ChatService.ChatBinder)service).getService();
			chatService.registerConnectionStatusCallback(RegisterStep3Activity.this);
		}
		
		// 在运行时失去连接的情况下，才会调用OnServiceDisconnected。
		// 如果解除绑定，则不会调用OnServiceDisconnected。
		@Override
		public void onServiceDisconnected(ComponentName name) {
			chatService.unRegisterConnectionStatusCallback();
			chatService=null;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_step_3);
		// Binds before initValues so the connection has the most time to arrive before a
		// successful registration needs chatService.
		BindXMPPService.bindXMPPService(this, serviceConnection);
        initValues();
	}
	
	@Override 
	protected void onResume() {
		super.onResume(); // 统计时长
		MobclickAgent.onPageStart("用户注册第三步，获取并发送验证码");
		MobclickAgent.onResume(this);
	 } 
	
	@Override 
	protected void onPause() {
		super.onPause(); 
		MobclickAgent.onPageEnd("用户注册第三步，获取并发送验证码");
		MobclickAgent.onPause(this); 
	}
	
	@SuppressLint("HandlerLeak") private void initValues() {
		// Both extras come from the intent that started this screen; getExtras must be non-null or
		// this throws. passWord is kept only for the automatic login.
		phoneNum=getIntent().getExtras().getString("phoneNum");
		passWord=getIntent().getExtras().getString("passwd");
		backButton=(Button)findViewById(R.id.back);
		completeButton=(Button)findViewById(R.id.complete);
		codeButton=(Button)findViewById(R.id.request);
		msgTextView=(TextView)findViewById(R.id.msg_text);
		codeEditText=(EditText)findViewById(R.id.code);
		progressDialog=new CustomProgressDialog(this);
		
		// Runs on the main thread, so counting threads never touch views directly; messages with
		// arg1 == 1 carry no value and the handler reads the shared time field instead.
		handler=new Handler()
		{
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				if(1==msg.arg1)
				{
					//更新UI
					codeButton.setText(new StringBuilder(String.valueOf(time)).append("秒后重新获取验证码").toString());
					
					//当计时时间为零时
					if(0==time)
					{
						msgTextView.setText("");
						codeButton.setText("重新获取验证码");
						codeButton.setEnabled(true);
					}
				}
			}
		};
	
		// Resumes an unfinished countdown, for example leaving at 42 seconds and reopening resumes
		// at 42. After a full countdown time is 0, which also passes, so one tick at 0 runs and
		// immediately re-enables the button.
		if(time<TIME) //如果已经点击过获取校验码按钮
		{
			codeButton.setEnabled(false);
			countThread=new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Starts from the saved time, not TIME, and counts down to 0 inclusive, one
					// message per second.
					for(int i=time;i>=0&&Thread.currentThread()==countThread;--i)
					{
						Message msg=new Message();
						msg.arg1=1;					
						time=i;
						RegisterStep3Activity.this.handler.sendMessage(msg);
						
						try 
						{
							Thread.sleep(1000);
						} 
						catch (InterruptedException e) 
						{
	
							e.printStackTrace();
						}
					}
				}
			});
			countThread.start();
		}
		
		// Stays disabled until watcherCode sees non-empty input.
		completeButton.setEnabled(false);
		codeButton.setOnClickListener(listenerCode);
		codeEditText.addTextChangedListener(watcherCode);
		completeButton.setOnClickListener(listenerComplete);
		backButton.setOnClickListener(listenerBack);
	}
	
	private View.OnClickListener listenerBack=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private View.OnClickListener listenerCode=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			getCode();
			//设置获取校验码不可按
			codeButton.setEnabled(false);
			msgTextView.setText("已发送验证码到您的手机，验证后完成注册");
			//当没到一定时间时，获取校验码按钮不可按
			countThread=new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Counts 60 down to 0 inclusive: 61 messages, about one per second.
					for(int i=TIME;i>=0&&Thread.currentThread()==countThread;--i)
					{
						Message msg=new Message();
															
						msg.arg1=1;					
						time=i;
						RegisterStep3Activity.this.handler.sendMessage(msg);
						
						try 
						{
							Thread.sleep(1000);
						} 
						catch (InterruptedException e) 
						{
				
							e.printStackTrace();
						}
						
					}
				}
			});
			
			countThread.start();
		}
		
	};
	
	private TextWatcher watcherCode=new TextWatcher() {
		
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
			// Empty input shrinks the field text and disables completion; any character re-enables
			// it.
			if(("").equals(codeEditText.getText().toString()))
			{
				codeEditText.setTextSize(12);
				completeButton.setText("输入验证码");
				completeButton.setEnabled(false);
			}
			else
			{
				codeEditText.setTextSize(24);
				completeButton.setText("完成注册");
				completeButton.setEnabled(true);
			}
		}
	};
	
	private View.OnClickListener listenerComplete=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			codeInput=codeEditText.getText().toString();
			submitCode();
		}
	};
	
	/**
	 * Asks the server to send a new code to phoneNum. Only transport failure undoes the countdown;
	 * a JSON reply with success false just shows the server's msg while the countdown keeps
	 * running.
	 */
	private void getCode()
	{
		HttpUtils http=new HttpUtils();
		String url="http://d.app-service.example/api1/register/regenerate_code/"+phoneNum;
		// Short cache expiry and no retries so each tap issues one fresh request.
		http.configCurrentHttpCacheExpiry(1000);
		http.configRequestRetryCount(0);
		http.configTimeout(20000);
		
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				// Nulling countThread stops the running countdown, and removeMessages(0) drops
				// queued ticks because plain new Message() objects have what == 0.
				countThread=null;
				handler.removeMessages(0);
				time=TIME;
				msgTextView.setText("");
				codeButton.setText("重新获取验证码");
				codeButton.setEnabled(true);
				Toast.makeText(RegisterStep3Activity.this, "网络不给力！", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String jsonString=responseInfo.result;
				JSONTokener jsonParser=new JSONTokener(jsonString);
				try
				{
					JSONObject info=(JSONObject)jsonParser.nextValue();
					if(!info.getBoolean("success"))
					{
						Toast.makeText(RegisterStep3Activity.this, info.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				}
				catch(JSONException e)
				{
					e.printStackTrace();
					
				}
				
			}
		});
	}
	
	/**
	 * Sends the typed code as a path segment. On success false or unparsable JSON the user stays
	 * here to retry.
	 */
	private void submitCode()
	{
		HttpUtils http=new HttpUtils();
		String url="http://d.app-service.example/api1/register/finish/"+phoneNum+"/"+codeInput;
		http.configTimeout(20000);
		
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				super.onStart();
				progressDialog.setMsg("注册中,请稍后...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				
				getError("网络不给力！");
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				
				String jsonString=responseInfo.result;
				JSONTokener jsonParser=new JSONTokener(jsonString);
				try
				{
					JSONObject info=(JSONObject)jsonParser.nextValue();
					if(info.getBoolean("success"))
					{
						// Chains directly into login; the later cancel at 340 still runs after
						// this call returns.
						login();						
					}
					else
					{
						getError(info.getString("msg"));
					}
					
				}
				catch(JSONException e)
				{
					e.printStackTrace();
					getError("网络不给力！");
				}
				
				progressDialog.cancel();
			}
			
			// Cancels the dialog before showing the message; on those paths cancel is then called
			// again at 340.
			private void getError(String error)
			{
				progressDialog.cancel();
				Toast.makeText(RegisterStep3Activity.this, error, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Logs in with the same phone number and password just registered; the password is passed
	 * through StringOperate.encoder before it goes into the query string.
	 */
	private void login()
	{
		HttpUtils http=new HttpUtils();
		String url="https://d.app-service.example/api1/login?mobile="+phoneNum+"&pwd="+StringOperate.encoder(passWord);
		http.configTimeout(20000);
		
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			
			@Override
			public void onStart() {
				super.onStart();
				progressDialog.setMsg("注册成功，正在登陆");
				progressDialog.show();
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				loginError();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String jsonString=responseInfo.result;
				JSONTokener jsonParser=new JSONTokener(jsonString);
				try
				{
					JSONObject info=(JSONObject)jsonParser.nextValue();
					if(info.getBoolean("success"))
					{
						UserInfoShared userInfoShared=new UserInfoShared(RegisterStep3Activity.this);
						CustomDialog.Builder builder=new CustomDialog.Builder(RegisterStep3Activity.this);
						//解析结构
						JSONTokener jsonParser1=new JSONTokener(info.get("data").toString());
						JSONObject info1=(JSONObject)jsonParser1.nextValue();
						String sessionid=info1.getString("sessionid");
						String userId=info1.getString("uid");
						//将sessionid存入程序状态
						userInfoShared.setSessionId(sessionid);
						userInfoShared.setUserMobile(phoneNum);
						userInfoShared.setUid(userId);
						// A newly registered account starts as a non-seller.
						userInfoShared.setIfSeller(false);	
						chatService.Login(phoneNum, "CHAT_PASSWORD_PLACEHOLDER");
						progressDialog.cancel();
						builder.setTitle("注册完成");
						builder.setMessage("您已获得5元红包,快来体验腿儿吧！");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								// Closes the other registration and login screens before this one,
								// so the user lands on whatever screen lies below them.
								finishFroActivity();
								//关闭当前Activity
								finish();
							}
						});
						Dialog dialog=builder.create();
						dialog.show();
					}
					else
					{
						loginError();
					}
				}
				catch(JSONException e)
				{
					e.printStackTrace();
					loginError();
				}
			}
			
			// Login failure still closes the registration flow; registration already succeeded, so
			// the user is sent to log in manually.
			private void loginError()
			{
				CustomDialog.Builder builder=new CustomDialog.Builder(RegisterStep3Activity.this);
				progressDialog.cancel();
				builder.setTitle("登陆失败");
				builder.setMessage("自动登陆失败，请手动登陆");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						finishFroActivity();
						finish();
					}
				});
				Dialog dialog=builder.create();
				dialog.show();
			}
			
			// Each screen publishes itself through a static instance field; a null field means
			// that screen is not open and is skipped.
			private void finishFroActivity()
			{
				if(null!=RegisterStep2Activity.instance)
				{
					RegisterStep2Activity.instance.finish();
				}
				
				if(null!=RegisterStep1Activity.instance)
				{
					RegisterStep1Activity.instance.finish();
				}
				
				if(null!=PersonalCenterActivity.instance)
				{
					PersonalCenterActivity.instance.finish();
				}
				
				if(null!=SellerCenterActivity.instance)
				{
					SellerCenterActivity.instance.finish();
				}
				
				if(null!=LoginActivity.instance)
				{
					LoginActivity.instance.finish();
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Unbinds before super.onDestroy, pairing with the bind in onCreate.
		UnBindXMPPService.unbindXMPPService(this, serviceConnection);
		super.onDestroy();
	}

	@Override
	public void connectionStatusChanged(int connectedState, String reason) {
	}
}
