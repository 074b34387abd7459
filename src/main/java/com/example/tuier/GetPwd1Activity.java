/*
 * First step of password recovery: checks with the server that a typed phone number belongs to an
 * account, then opens the second step with that number. The next button's handler rejects an empty
 * field with a dialog and otherwise starts CheckMobile. CheckMobile's background request yields a
 * status code that onPostExecute turns into navigation or a toast. A static instance field exposes
 * the live screen to other classes while it exists.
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

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetPwd1Activity extends Activity {

	private String phoneNum;
	private Button back;//返回
	private Button next;//下一步
	private EditText phoneNumEditText;
	
	/**
	 * Set in initValues and cleared in onDestroy only while it still points at this object.
	 */
	public static GetPwd1Activity instance = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_pwd1);
		
		initValues();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("修改密码第一步，验证手机号");
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("修改密码第一步，验证手机号");
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Compared first so that destroying an older copy of the screen does not erase a newer
		// copy's reference.
		if (instance == this) {
			instance = null;
		}
	}

	/**
	 * 初始化页面
	 */
	private void initValues(){
		
		instance = this;
		
		back = (Button) findViewById(R.id.back);
		next = (Button) findViewById(R.id.next);
		phoneNumEditText = (EditText)findViewById(R.id.phone_num_text);
		
		back.setOnClickListener(listenerBack);
		next.setOnClickListener(listenerNext);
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
	 * 点击下一步按钮
	 */
	private View.OnClickListener listenerNext = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			phoneNum = phoneNumEditText.getText().toString();
			// Only an exactly empty field is caught here; any other text, spaces included, is sent
			// to the server.
			if("".equals(phoneNum)){
				new AlertDialog.Builder(GetPwd1Activity.this)
				.setTitle("请输入手机号码")
				.setIcon(R.drawable.tuier)
				.setNegativeButton("确定", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,int which){
						dialog.dismiss();
					}
				})
				.show();
			}
			else{
				//检查电话号码有效性
				new CheckMobile().execute("");
			}
		}
	};

	@Override
	public void onBackPressed() {
		finish();
	}
	/**
	 * 修改密码第一步，验证手机号是否存在
	 */
	private class CheckMobile extends AsyncTask<String, String, Integer> {
		//返回的错误信息
		private String errorMessage;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabled until onPostExecute, so the check cannot be started twice at once.
			next.setEnabled(false);
		}
		@Override
		protected Integer doInBackground(String... params) {
			String urlGet = "http://api.example/api1/change_pwd/check_user/" +
					phoneNum;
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
				if(info.getBoolean("success")){//验证手机号码成功，跳转到GetPwd2Activity页面
					return 1;
				}else{//验证失败
					errorMessage = info.getString("msg");
					return 2;
				}
			}catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on every path, the early returns included, so the client's connections are
				// released.
				httpClient.getConnectionManager().shutdown();
			}
			return 3;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			next.setEnabled(true);
			switch (result) {
			case 1:
				Intent intent = new Intent(GetPwd1Activity.this, GetPwd2Activity.class);
				// The number goes under GetPwd2Activity's key, which that screen reads in its
				// initValues.
				intent.putExtra(GetPwd2Activity.PHONE_NUM, phoneNum);
				startActivity(intent);
				break;
			case 2:
				Toast.makeText(GetPwd1Activity.this, errorMessage, 
						Toast.LENGTH_SHORT)
						.show();
				break;
			// Reached for status 3, when no usable answer came back from the server.
			default:
				Toast.makeText(GetPwd1Activity.this, "连接服务器失败", 
						Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	}
	
}
