/*
 * Final step of password recovery: the user enters a new password twice and submits it together
 * with the phone number and verification code carried over from the previous step. The finish
 * button checks the two fields on the UI thread, and only input that passes every check starts the
 * SubmitPwd background task. SubmitPwd sends a GET request, turns the JSON reply into a status
 * code, and onPostExecute opens GetPwd4Activity on success or shows a toast otherwise. The static
 * instance field exposes the live screen so GetPwd4Activity can close it once recovery is done.
 */
package com.example.tuier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 此界面用于找回密码：第三步，设置新密码
 */
public class GetPwd3Activity extends Activity {
	
	/**
	 * Error codes passed to myShowDialog; each one selects a single message text.
	 */
	private final int TYPE_PWD_NULL=1;
	private final int TYPE_CHECK_PWD_NULL=2;
	private final int TYPE_DEFERNT=3;
	private final int TYPE_PWD_LESS=4;
	
	/**
	 * Holds the live screen. It is set in initValues and cleared in onDestroy, and GetPwd4Activity
	 * reads it to finish this screen.
	 */
	public static GetPwd3Activity instance = null ;
	
	private EditText pwdEditText,checkPwdEditText;
	private Button back,finish;
	/**
	 * pwd and checkPwd are written on the UI thread by listenerFinish and then read by SubmitPwd
	 * on its worker thread; phoneNum and code come from the launching intent.
	 */
	private String phoneNum,code,pwd,checkPwd;

	/**
	 * Keys the launching intent must use. initValues calls getExtras() directly, so the intent has
	 * to carry an extras bundle.
	 */
	public static final String PHONE_NUM="phone_num";
	public static final String CODE="code";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_pwd3);
		
		initValues();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("找回密码第三步，获取并提交验证码"); //统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("找回密码第三步，获取并提交验证码"); 
		MobclickAgent.onPause(this);
	}
	
	private void initValues(){		//初始化变量
		instance = this ;
		phoneNum=getIntent().getExtras().getString(PHONE_NUM);
		code=getIntent().getExtras().getString(CODE);
		pwdEditText=(EditText) findViewById(R.id.pwd_edit);
		checkPwdEditText=(EditText) findViewById(R.id.check_pwd_edit);
		back=(Button) findViewById(R.id.back);
		finish = (Button) findViewById(R.id.finish);
		back.setOnClickListener(listenerBack);
		finish.setOnClickListener(listenerFinish);
	}
	
	/**
	 * 返回
	 */
	private View.OnClickListener listenerBack=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * 完成提交修改，如果修改密码成功，则跳到第四步，否则toast修改密码失败
	 */
	private View.OnClickListener listenerFinish=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// Only the first failing check is shown, in this order: empty password, empty
			// confirmation, mismatch, then length. For example, "abc" with an empty confirmation
			// reports the missing confirmation, and "12345" typed twice reports the length error.
			pwd=pwdEditText.getText().toString();
			checkPwd=checkPwdEditText.getText().toString();
			if("".equals(pwd))
				myShowDialog(TYPE_PWD_NULL);
			else if("".equals(checkPwd))
				myShowDialog(TYPE_CHECK_PWD_NULL);
			else if(!pwd.equals(checkPwd))
				myShowDialog(TYPE_DEFERNT);
			else if(pwd.length()<6)
				myShowDialog(TYPE_PWD_LESS);
			else
				new SubmitPwd().execute(""); 	//不能直接在这里写访问网络的代码，要放在副线程中
		}
	};
	
	
	/**
	 * 密码错误对话框
	 * @param type 表示错误类型
	 */
	private void myShowDialog(int type) {
		// A type outside the four constants leaves the dialog message empty.
		String typeStr="";
		switch (type){
		case TYPE_PWD_NULL:
			typeStr="密码不能为空";
			break;
		case TYPE_CHECK_PWD_NULL:
			typeStr="请确认密码";
			break;
		case TYPE_DEFERNT:
			typeStr="两次密码不一致";
			break;
		case TYPE_PWD_LESS:
			typeStr="密码长度少于6位";
			break;
		}
		new AlertDialog.Builder(this)
		.setTitle("输入错误")
		.setIcon(R.drawable.tuier)
		.setMessage(typeStr)
		.setCancelable(true)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
	
	/**
	 * 耗时操作，不能在主线程中执行，否则会报错，所以另开一个子线程（AsyncTask的特点：副线程中读取服务器数据，主线程中将数据更新到屏幕）
	 */
	class SubmitPwd extends AsyncTask<String, String, Integer>{

		@Override
		protected Integer doInBackground(String... params) {
			
			/********************提交新密码***********************/
			String pwdEncode = null;
			String checkPwdEncode = null;
			try {
				// Passwords are percent-encoded so characters such as '&' or spaces cannot split
				// the query string; phoneNum and code are appended unencoded.
				pwdEncode=URLEncoder.encode(pwd,"UTF-8");
				checkPwdEncode=URLEncoder.encode(checkPwd,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String urlGet="https://d.app.example/api1/change_pwd?mobile="+phoneNum+"&new_pwd="+
					pwdEncode+"&new_pwd_again="+checkPwdEncode+"&verify_code="+code;
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpGet getMethod=new HttpGet(urlGet);
				// The body is decoded as UTF-8 and parsed as a JSON object. The "success" value is
				// compared as text, so both a boolean true and the string "true" give 1.
				HttpResponse responseGet = httpClient.execute(getMethod);
				String result=EntityUtils.toString(responseGet.getEntity(),"utf-8");
				JSONTokener jsonParser=new JSONTokener(result);
				JSONObject info= (JSONObject) jsonParser.nextValue();
				// Return codes: 1 means the change was accepted, 2 means the server refused it,
				// and 3 means an exception occurred, for example a network error, a non-object
				// reply or a missing "success" key.
				if("true".equals(info.get("success").toString()))
					return 1;
				if("false".equals(info.get("success").toString()))
					return 2;
			} catch (Exception e) {
				e.printStackTrace();
				return 3;
			} finally {
				// Runs on every path, including the early returns, so the client's connections are
				// released each time.
				httpClient.getConnectionManager().shutdown();
			}
			// Reached when "success" is present but is neither "true" nor "false".
			return 3;
		}
		
		/**
		 * 在doInBackground执行完之后，会接着执行这里面的代码（这里面的代码会在主线程中执行，所以在这里可以更新屏幕）
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Codes 2 and 3 both lead to the same retry toast.
			if(1==result){
				Intent intent = new Intent(GetPwd3Activity.this,GetPwd4Activity.class);
				// This screen stays on the back stack; GetPwd4Activity finishes it through the
				// static instance field.
				startActivity(intent);
			} else{
				Toast.makeText(GetPwd3Activity.this, "修改密码失败，请重试", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The comparison stops an older instance destroyed late from clearing the reference to a
		// newer one.
		if (instance == this) {
			instance = null;
		}
	}
}
