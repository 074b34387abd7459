/*
 * Edits the user's nickname, checks it locally, and saves it on the server. The current name
 * arrives as the "nickname" extra and fills the input box. A clear icon is shown only while the
 * box has text. Save removes blanks, rejects empty input or any character outside Chinese
 * ideographs and word characters, then sends the name with a GET request. On a reported success
 * the name is stored in the user preferences and returned as result code 3 under "nickName"; on
 * any failure a toast is shown and the screen stays open.
 */
package com.example.tuier;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.etc.StringOperate;
import com.example.shared_prefs.UserInfoShared;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;

public class NickNameActivity extends Activity{
	
	/**
	 * Used as the result code when a saved nickname is returned, 3.
	 */
	public static final int NICK_NAME_REQUEST_CODE = 3;//修改昵称请求码
	
	private SharedPreferences sharedPreferences;//偏好设置
	private String sessionid;//sessionId
	
	private String nickName;//昵称
	
	private ProgressBar loadingBar;//加载进度条
	
	private Button backButton;//返回键
	private TextView saveTextView;//完成键
	
	private EditText nickNameEditText;//昵称输入框
	private ImageView clear;//清空键
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nick_name);
		
		initValues();//初始化变量
	}

	//友盟
	@Override
    protected void onResume() 
    {
        super.onResume();
        MobclickAgent.onPageStart("修改昵称");
        MobclickAgent.onResume(this);
    }
    
  //友盟
    @Override
	protected void onPause() 
    {
        super.onPause();
        MobclickAgent.onPageEnd("修改昵称");
        MobclickAgent.onPause(this);
        
    }
	
   //初始化变量
	private void initValues(){
		
		// Read with the lowercase key "nickname", while the result is returned under "nickName".
		nickName = this.getIntent().getExtras().getString("nickname");
		
		//偏好设置
		sharedPreferences = getSharedPreferences("userInfo", 0);
		sessionid = sharedPreferences.getString("sessionid", "");
		
		backButton = (Button)findViewById(R.id.cancel);
		saveTextView = (TextView)findViewById(R.id.save);
		nickNameEditText = (EditText)findViewById(R.id.nick_name);
		clear = (ImageView)findViewById(R.id.clear);
		loadingBar = (ProgressBar)findViewById(R.id.loading_progressbar);
		
		// Only a non-empty incoming name is filled in, with the cursor moved to its end and the
		// clear icon shown.
		if(StringOperate.notNull(nickName)){
			nickNameEditText.setText(nickName);
			nickNameEditText.setSelection(nickName.length());
			clear.setVisibility(View.VISIBLE);
		}
		
		//初始化参数
	    loadingBar.setVisibility(View.GONE);
		
		//添加监听器
		backButton.setOnClickListener(listenerBack);
		saveTextView.setOnClickListener(listenerSave);
		nickNameEditText.addTextChangedListener(watcherNickname);
		clear.setOnClickListener(listenerClear);
	}
	
    //返回键
	private View.OnClickListener listenerBack = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			NickNameActivity.this.finish();
		}
	};
	
	//昵称EditText
    private TextWatcher watcherNickname = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Reads the whole current text after each edit and shows the clear icon only when at
			// least one character remains.
			String nickname = nickNameEditText.getText().toString();
			if(nickname.length() > 0){
				clear.setVisibility(View.VISIBLE);
			}else{
				clear.setVisibility(View.GONE);
			}
		}
    };
    
    //清空键
  	private View.OnClickListener listenerClear = new View.OnClickListener() {
  		
  		@Override
  		public void onClick(View view) {
  			// Setting empty text fires the watcher, which then hides the clear icon.
  			nickNameEditText.setText("");
  		}
  	};
  	
  //保存键
  	private View.OnClickListener listenerSave = new View.OnClickListener() {
  		
  		@Override
  		public void onClick(View v) {
  			nickName = nickNameEditText.getText().toString();
  			// The cleaned value is kept in nickName, so the same string is validated, sent, stored
  			// and returned.
  			nickName = StringOperate.replaceBlank(nickName);
  			if(StringOperate.notNull(nickName)){
  				 String  regex = "^[\\u4e00-\\u9fa5\\w]*$";
  	             Pattern p = Pattern.compile(regex);
  	             Matcher m = p.matcher(nickName);
  	             if(m.matches()){
  	            	//提交昵称
  	            	 personalInfoSubmit();
  	             }else{
  	            	Toast.makeText(NickNameActivity.this, "含有特殊字符", Toast.LENGTH_SHORT).show();
  	             }
  			}else{
  				Toast.makeText(NickNameActivity.this, "请填写昵称", Toast.LENGTH_SHORT).show();
  			}
  		}
  	};
  	
  	//提交昵称
    private void personalInfoSubmit(){
    	HttpUtils http=new HttpUtils();
    	// The name is encoded before it is placed in the query string; the session id is appended
    	// unchanged.
    	String nickNameEncode = StringOperate.encoder(nickName);                                           	  
    	String url = "https://api.example/api1/seller/add_info?sessionid="+sessionid+"&nickname="+nickNameEncode;
    	// A cache expiry of zero stops xUtils from answering a repeated GET for the same URL from
    	// its response cache.
    	http.configCurrentHttpCacheExpiry(0);
    	http.send(HttpRequest.HttpMethod.GET,
    	              url,
    	              new RequestCallBack<String>(){

					@Override
					public void onStart() {
						super.onStart();
					}
	                        
					@Override
					public void onSuccess(
							ResponseInfo<String> responseInfo) {
						try {
							JSONTokener jsonParser = new JSONTokener(responseInfo.result);
							JSONObject info = (JSONObject)jsonParser.nextValue();
							// The name is saved locally and returned only when the server reports
							// success; otherwise the server's msg is shown.
							if(info.getBoolean("success")){
								// Stores the new name in the shared user info so other screens
								// read the updated value.
								UserInfoShared userInfoShared = new UserInfoShared(NickNameActivity.this);
								userInfoShared.setUserName(nickName);
								Intent intent = new Intent();
								intent.putExtra("nickName", nickName);
								NickNameActivity.this.setResult(NICK_NAME_REQUEST_CODE, intent);
								NickNameActivity.this.finish();
							}else{
								showError(info.getString("msg"));
							}
						} catch (Exception e) {
							showError("网络不给力！");						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						showError("网络不给力！");
					}
					
					// Only shows a toast; the screen stays open so the user can edit and save
					// again.
					private void showError(String error){
						Toast.makeText(NickNameActivity.this, error, Toast.LENGTH_SHORT).show();
					}
    	       });
      }
}
