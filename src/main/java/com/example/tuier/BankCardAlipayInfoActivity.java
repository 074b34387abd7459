/*
 * Shows one Alipay account passed in from the card list and lets the user delete it. The delete
 * button asks for confirmation, and only a confirmed tap starts DeleteBankCardSubmit, which sends
 * the stored session id and card_id to the server. On success, the task shows a toast and finishes
 * the screen, and the list screen then reloads in its onStart. On any failure the screen stays
 * open, so the user can retry.
 */
package com.example.tuier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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

/**
 * 该页面为个人中心-支付宝-支付宝详细信息
 */
public class BankCardAlipayInfoActivity extends Activity  {

	private TextView accountTextView;
	private Button back;						// 点击返回按钮
	private Button delete;						// 点击删除按钮
	
	private SharedPreferences sharedPreferences;
	
	/**
	 * accountId holds the server's card_id used for deletion, and account holds the full account
	 * number that is displayed.
	 */
	private String accountId, sessionid, account;									// 支付宝账户相关值
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bank_card_alipay_info);
		
		initValues();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// MobclickAgent进行页面统计
		//打开页面
		MobclickAgent.onPageStart("支付宝账户详情");
		//如果不调用此方法，不能够统计时长
		MobclickAgent.onResume(this);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// MobclickAgent进行页面统计
		//结束页面
		MobclickAgent.onPageEnd("支付宝账户详情");
		//如果不调用此方法，不能够统计时长
		MobclickAgent.onPause(this);
	}


	//	初始化值相关操作
	private void initValues(){
		
		// 获取个人信息存储值
		sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// Read from the same "userInfo" preferences as the list screen; it is empty if no session
		// is stored.
		sessionid = sharedPreferences.getString("sessionid", "");
		
		// 获取账户信息值
		account = getIntent().getExtras().getString("card_number_fill");
		accountId = getIntent().getExtras().getString("card_id");
		
		// 获取控件对象
		back = (Button) findViewById(R.id.back);
		delete = (Button) findViewById(R.id.delete_bank_card);
		accountTextView = (TextView) findViewById(R.id.card_num);
		accountTextView.setText(account);
		
		// 设置监听器
		back.setOnClickListener(listenerBack);
		delete.setOnClickListener(listenerDelete);
		
	}
	

	
	/**
	 * 手机自找返回键监听
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * 点击返回按钮监听
	 */
	private View.OnClickListener listenerBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	
	/**
	 * 点击删除按钮监听
	 */
	private View.OnClickListener listenerDelete = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(BankCardAlipayInfoActivity.this)
			.setTitle("确定删除？")
			.setIcon(R.drawable.tuier)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The task runs asynchronously, and the screen stays open until onPostExecute
					// decides whether to finish it.
					new DeleteBankCardSubmit().execute("");
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			}).show();
			
			
		}
	};
	
	
	/**
	 * 删除银行卡的异步操作类
	 */
	class DeleteBankCardSubmit extends AsyncTask<String, String, Integer>{

		@Override
		protected Integer doInBackground(String... paras) {
			
			// The session id and card id are appended to the query string exactly as they are
			// stored.
			String url = "https://api.example/api1/personal/del_card?sessionid=" + sessionid + "&card_id=" + accountId;	 
			
			HttpGet httpRequest = new HttpGet(url);
			HttpClient httpClient = new DefaultHttpClient();
			try {
				// 使用httpClient发送请求，获得响应
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				String strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
				
				JSONTokener jsonParser = new JSONTokener(strResult);
				JSONObject info1 = (JSONObject) jsonParser.nextValue();
				
				// As in the list loader, "success" passes whether the server sends a boolean or
				// the string "true".
				if("true".equals(info1.get("success").toString())){
					
					// 1表示请求成功
					return 1;	
					
				} else {
					// 2表示服务器返回失败
					return 2;
				}
				
				
			} catch (Exception e) {
				// 3表示请求异常
				return 3;
			} finally {
				// Closes the client's connections on every return path, including the catch.
				httpClient.getConnectionManager().shutdown();
			}
			
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// Only result 1 closes the screen; a server-reported failure (2) and an exception (3)
			// both show the same connection-failure toast.
			if(1 == result){
				Toast.makeText(BankCardAlipayInfoActivity.this, "银行卡删除成功", Toast.LENGTH_SHORT).show();
				
				finish();
			} else {
				Toast.makeText(BankCardAlipayInfoActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
			}
			
		}

		
	}
	
	
}
