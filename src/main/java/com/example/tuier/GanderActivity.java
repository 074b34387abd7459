/*
 * Lets the user pick a gender and hands the choice back to the calling screen as a result extra.
 * The launching intent supplies the current gender and a flag that chooses between a server update
 * and a purely local save. Each choice handler records the picked option in ganderUrl. With the
 * flag set, personalInfoSubmit sends it, and its callback stores the matching Chinese label in
 * UserInfoShared before finishing; otherwise the handler stores and returns the label at once.
 * Cancel and the back key both return the gender the screen was opened with, unchanged.
 */
package com.example.tuier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.shared_prefs.UserInfoShared;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 修改性别
 */
public class GanderActivity extends Activity {
	
	/**
	 * Passed to setResult as the result code on every exit path; this class never uses it as a
	 * request code.
	 */
	public static final int Gander_REQUEST_CODE = 7;//判断是否为修改性别操作
	
	/**
	 * 返回时携带数据的Key
	 */
	public static final String GANDER = "gander";
	
	/**
	 * 性别：未知
	 */
	public static final String UNKNOWN = "未知";
	/**
	 * 性别：男
	 */
	public static final String MAN = "男";
	/**
	 * 性别：女
	 */
	public static final String WOMAN = "女";
	/**
	 * 性别（英语）：男
	 */
	public static final String MAN_EN = "man";
	/**
	 * 性别（英语）：女
	 */
	public static final String WOMAN_EN = "woman";
	
	/**
	 * 记录选择后是否提交到服务器
	 * <br/>若不提交，只保存到本地并直接返回
	 */
	public static final String CAN_SAVE = "save";
	
	/**
	 * Overwritten in initValues from the CAN_SAVE extra. Bundle.getBoolean gives false when that
	 * key is absent, so a caller that omits it gets the local-only path, not this default.
	 */
	private boolean save = true;
	
	private UserInfoShared userInfoShared;//用户信息
	private String sessionid;
	private String gander;//性别
	
	/**
	 * 提交到url中的性别参数
	 */
	private String ganderUrl;
	
	private Button cancel;//取消
	
	private RelativeLayout manRelativeLayout;//男的按钮
	private RelativeLayout womanRelativeLayout;//女
	
	private ProgressBar loadingBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gander);
		
		initValues();
	}

	@Override
	protected void onResume() {
		super.onResume();
		//如果不调用此方法，则不会记录页面的打开时间，打开页面数量等数据
		MobclickAgent.onPageStart("修改性别");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("修改性别");
		MobclickAgent.onPause(this);
	}

	/**
	 * 初始化页面
	 */
	private void initValues(){
		
		userInfoShared = new UserInfoShared(this);
		sessionid = userInfoShared.getSessionId();
		
		// The launching intent must carry extras, because getExtras() is used without a check. The
		// gender kept here is what cancel and back return.
		gander = getIntent().getExtras().getString("gander");
		save = getIntent().getExtras().getBoolean(CAN_SAVE);
		
		loadingBar = (ProgressBar) findViewById(R.id.loading_progressbar);
		cancel = (Button) findViewById(R.id.cancel);
		
		manRelativeLayout = (RelativeLayout) findViewById(R.id.man);
		womanRelativeLayout = (RelativeLayout) findViewById(R.id.woman);
		
		manRelativeLayout.setOnClickListener(listenerCheckMan);
		womanRelativeLayout.setOnClickListener(listenerCheckWoman);
		
		cancel.setOnClickListener(listenerCancel);
	}
	/**
	 * 取消按钮的点击事件
	 */
	private View.OnClickListener listenerCancel = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			//带着原来的性别返回上一页面
			Intent intent = new Intent();
	    	intent.putExtra(GANDER, gander);
			// Returns the gender this screen was opened with, so the caller's value is left as it
			// was on cancel.
			setResult(Gander_REQUEST_CODE, intent);
			finish();
		}
	};
	/**
	 * 选择“男”按钮点击事件
	 */
	private View.OnClickListener listenerCheckMan = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Set before the branch because the network callback reads ganderUrl later to decide
			// which label to store and return.
			ganderUrl = MAN_EN;
			if(save){
				//提交网络
				personalInfoSubmit();
			}
			else{
				Intent intent = new Intent();
				// Local-only path: stores the Chinese label, not the English value meant for the
				// server, and returns it without any request.
				new UserInfoShared(GanderActivity.this).setUserGander(MAN);
				intent.putExtra(GANDER, MAN);
				setResult(Gander_REQUEST_CODE, intent);
				finish();
			}
		}
	};
	/**
	 * 选择“女”按钮点击事件
	 */
	private View.OnClickListener listenerCheckWoman = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			ganderUrl = WOMAN_EN;
			if(save){
				//提交网络
				personalInfoSubmit();
			}
			else{
				Intent intent = new Intent();
				new UserInfoShared(GanderActivity.this).setUserGander(WOMAN);
				intent.putExtra(GANDER, WOMAN);
				setResult(Gander_REQUEST_CODE, intent);
				finish();
			}
		}
	};
	/**
	 * 修改性别网络请求
	 */
	private void personalInfoSubmit(){
		
				HttpUtils http = new HttpUtils();
		// A GET request whose query carries the session id read in initValues and the English
		// gender value.
		String url = "https://api.example/api1/seller/add_info?sessionid=" + sessionid + "&sex=" + ganderUrl;
		// A zero cache expiry keeps HttpUtils from answering this GET with a previously cached
		// response.
		http.configCurrentHttpCacheExpiry(0);
		http.send(HttpRequest.HttpMethod.GET,
				url,
				new RequestCallBack<String>() {

			 @Override
			 public void onStart() {
				 super.onStart();
				 loadingBar.setVisibility(View.VISIBLE);
				 loadingBar.setIndeterminate(true);
				 // Both choices stay unclickable while the request runs, so ganderUrl cannot
				 // change before onSuccess reads it; the success path and showError both restore
				 // them.
				 manRelativeLayout.setClickable(false);
				 womanRelativeLayout.setClickable(false);
			 }

			 @Override
			 public void onSuccess(ResponseInfo<String> responseInfo) {
				 try{
					 JSONTokener jsonParser = new JSONTokener(responseInfo.result);
					 // A response that is not a JSON object, or that lacks success or msg, throws
					 // inside the try and ends in the generic network message.
					 JSONObject info = (JSONObject) jsonParser.nextValue();
					 if(info.getBoolean("success")){//修改成功，保存并返回上一页面
						 loadingBar.setVisibility(View.GONE);
						 manRelativeLayout.setClickable(true);
						 womanRelativeLayout.setClickable(true);
						 
						 Intent intent = new Intent();
						 // Maps the English value sent to the server back to the label stored
						 // locally; any value other than MAN_EN is treated as woman.
						 if(MAN_EN.equals(ganderUrl)){
							 new UserInfoShared(GanderActivity.this).setUserGander(MAN);
							 intent.putExtra(GANDER, MAN);
						 }
						 else{
							 new UserInfoShared(GanderActivity.this).setUserGander(WOMAN);
							 intent.putExtra(GANDER, WOMAN);
						 }
						 setResult(Gander_REQUEST_CODE, intent);
						 finish();
					 }
					 else{//修改失败
						 showError(info.getString("msg"));
					 }
				 }catch (Exception e) {
					 showError("网络不给力！");
				 }
			 }

			 @Override
			 public void onFailure(HttpException error, String msg) {
				 showError("网络不给力！");
			 }

			 // Shared by the server-error, parse-error and transport-failure paths: it undoes what
			 // onStart did and shows the message, leaving the screen open for another choice.
			 private void showError(String error){
				 loadingBar.setVisibility(View.GONE);
				 manRelativeLayout.setClickable(true);
				 womanRelativeLayout.setClickable(true);
				 Toast.makeText(GanderActivity.this, error, Toast.LENGTH_SHORT).show();
			 }
		 });
	}
	@Override
	public void onBackPressed() {
	  	Intent intent=new Intent();
	  	// Same result as cancel: the original gender under the GANDER key.
	  	intent.putExtra(GANDER, gander);
		setResult(Gander_REQUEST_CODE, intent);
	  	finish();
	}
}
