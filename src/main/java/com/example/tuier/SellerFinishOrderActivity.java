/*
 * Lets a seller settle an accepted order by confirming the charged amount and adding an optional
 * remark. The amount field is prefilled with the integer part of the "pre_pay" extra. FinishOrder
 * sends a GET with the session id, order id, amount and encoded remark. Success closes the screen;
 * otherwise a toast shows the server message or a connection error.
 */
package com.example.tuier;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.etc.StringOperate;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 接单中订单详情结单确认界面，填写金额确认结单
 */
public class SellerFinishOrderActivity extends Activity {
	private SharedPreferences sharedPreferences;
	private Button back,finishOrder;
	private EditText moneyEdit,remarkEdit;
	private String sessionid,orderId,prePay,totalPrice,remark;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seller_finish_order);
		initValues();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("卖家结帐");
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("卖家结帐");
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Expects an extras bundle carrying "order_id" and "pre_pay".
	 */
	private void initValues(){
		sharedPreferences = getSharedPreferences("userInfo", 0);
		sessionid = sharedPreferences.getString("sessionid", "");
		orderId = getIntent().getExtras().getString("order_id");
		prePay = getIntent().getExtras().getString("pre_pay");
		back = (Button)findViewById(R.id.back);
		finishOrder = (Button)findViewById(R.id.finish_order);
		moneyEdit = (EditText)findViewById(R.id.money_edit);
		remarkEdit = (EditText)findViewById(R.id.remark_edit);
		try {
			System.out.println(prePay);
			// Keeps only the part before the first dot, so "120.50" becomes "120"; a value with no
			// dot is unchanged.
			prePay = prePay.split("\\.")[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
		back.setOnClickListener(listenerBack);
		finishOrder.setOnClickListener(listenerFinishOrder);
		moneyEdit.setText(prePay);
		moneyEdit.setSelection(prePay.length());
	}
	
	private OnClickListener listenerBack = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			finish();
		}
	};
	
	private OnClickListener listenerFinishOrder = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			totalPrice = moneyEdit.getText().toString();
			// Blanks are stripped first, so an amount made only of whitespace is rejected before
			// any request is sent.
			totalPrice = StringOperate.replaceBlank(totalPrice);
			if("".equals(totalPrice)){
				Toast.makeText(SellerFinishOrderActivity.this, "请填入结帐金额", Toast.LENGTH_SHORT).show();
				return;
			}
			remark = remarkEdit.getText().toString();
			remark = StringOperate.replaceBlank(remark);
			new FinishOrder().execute("");
		}
	};
	
	class FinishOrder extends AsyncTask<String,String,Integer> {
		private String errorMessage;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabling the button prevents duplicate settlements while the request runs;
			// onPostExecute re-enables it for every result.
			finishOrder.setEnabled(false);
			finishOrder.setText("结帐中,请稍候...");
		}

		@Override
		protected Integer doInBackground(String... arg0) {
			// Only the remark goes through StringOperate.encoder; the other values are appended as
			// they are.
			String urlGet = "https://d.app.example/api1/seller/finish_order?sessionid="
					+ sessionid + "&order_id=" + orderId+"&total_price="+totalPrice+"&remark="+StringOperate.encoder(remark);
			HttpGet getMethod = new HttpGet(urlGet);
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpResponse responseGet = httpClient.execute(getMethod);
				String result = EntityUtils.toString(responseGet.getEntity(),
						"utf-8");
				JSONTokener jsonParser = new JSONTokener(result);
				JSONObject info = (JSONObject) jsonParser.nextValue();
				// Result codes: 1 means success, 2 means the server sent success false with a msg,
				// and 3 means any exception, such as network or JSON errors.
				if (info.getBoolean("success")) {
					return 1;
				} else {
					errorMessage = info.getString("msg");
					return 2;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return 3;
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			finishOrder.setEnabled(true);
			finishOrder.setText("结帐");
			switch (result) {
			case 1: // 成功
				// Closes without setting a result, so the caller gets no data back.
				finish();
				break;
			case 2: // 数据错误
				Toast.makeText(SellerFinishOrderActivity.this, errorMessage,
						Toast.LENGTH_LONG).show();
				break;
			case 3: // 连接服务器失败
				Toast.makeText(SellerFinishOrderActivity.this, "连接服务器失败",
						Toast.LENGTH_LONG).show();
				break;
			}

		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.seller_finish_order, menu);
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
