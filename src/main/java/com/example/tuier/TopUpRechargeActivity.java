/*
 * Runs a top-up flow that turns an entered amount into a payment order and hands it to the Alipay
 * SDK. The text watcher keeps the submit button disabled while the field is empty. The submit
 * listener checks the amount and network, then starts RechargeSubmit, which asks the server for an
 * order string for that amount and the stored session id. On success a worker thread passes the
 * string to PayTask.pay and posts the result to the handler on the main thread, which opens
 * BalanceActivity or shows the returned memo. A static reference to the live activity is set at
 * startup and cleared on destroy.
 */
package com.example.tuier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.example.etc.IfInternetConnected;
import com.example.etc.Result;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 
 * @ClassName: TopUpRechargeActivity
 * @Description: 充值界面
 */
public class TopUpRechargeActivity extends Activity {

	private SharedPreferences sharedPreferences;
	private Button back, submit;
	private EditText rechargeMoney;
	/**
	 * money is written by the submit listener and read later by RechargeSubmit.doInBackground, so
	 * the background request uses the amount as it was at the click.
	 */
	private String sessionid, money;
	/**
	 * Minimum amount: isBelowLess rejects anything parsed below this value.
	 */
	private final int LESS_MONEY = 1;
	/**
	 * Message code that marks a payment result for the handler; it shares the value 1 with
	 * LESS_MONEY but the two are never compared.
	 */
	private final int PAY_BY_ALI = 1;
	/**
	 * Static handle to the current activity, set in initValues and cleared in onDestroy.
	 */
	public static TopUpRechargeActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_up_recharge);
		initValues();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("充值");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("充值");
		MobclickAgent.onPause(this);
	}

	private void initValues() {
		instance = this;
		sharedPreferences = getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		// Missing session id falls back to an empty string, which is still sent in the request
		// URL.
		sessionid = sharedPreferences.getString("sessionid", "");
		back = (Button) findViewById(R.id.back);
		rechargeMoney = (EditText) findViewById(R.id.recharge_money_edit);
		submit = (Button) findViewById(R.id.submit);
		// Starts disabled because the amount field starts empty; the watcher enables it once text
		// is present.
		submit.setEnabled(false);

		back.setOnClickListener(listenerBack);
		rechargeMoney.addTextChangedListener(watcherMoney);
		submit.setOnClickListener(listenerSubmit);
	}

	private OnClickListener listenerBack = new OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private TextWatcher watcherMoney = new TextWatcher() {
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
			// Any non-empty text enables submit, including text that will later fail the numeric
			// check.
			String money = rechargeMoney.getText().toString();
			if (!"".equals(money) && money.length() > 0) {
				submit.setEnabled(true);
			} else {
				submit.setEnabled(false);
			}
		}
	};

	/**
	 * Returns true when the text is not a plain int or is below LESS_MONEY, e.g. "0" and "1.5"
	 * both give true (the second via NumberFormatException), while "5" gives false.
	 */
	private boolean isBelowLess(String value) {
		try {
			return LESS_MONEY > Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return true;
		}
	}

	private OnClickListener listenerSubmit = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Captured here so the dialog checks and RechargeSubmit see the same string.
			money = rechargeMoney.getText().toString();
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					TopUpRechargeActivity.this);
			// One builder serves both error cases; only the title is set differently before
			// show().
			alertDialog.setCancelable(true).setIcon(R.drawable.tuier)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			if ("".equals(money)) {
				alertDialog.setTitle("请填入充值金额");
				alertDialog.show();
			} else if (isBelowLess(money)) {
				alertDialog.setTitle("充值金额需大于" + LESS_MONEY + "元");
				alertDialog.show();
			} else {
				// Without a connection no task starts and the button stays enabled.
				if (IfInternetConnected.ifInternetConnected(TopUpRechargeActivity.this)) {
					new RechargeSubmit().execute("");
				} else {
					Toast.makeText(TopUpRechargeActivity.this, "网络不给力！", Toast.LENGTH_SHORT).show();
				}
			}

		}
	};

	/**
	 * 
	 * @ClassName: RechargeSubmit
	 * @Description: 充值界面提交
	 */
	private class RechargeSubmit extends AsyncTask<String, String, Integer> {
		/**
		 * Order string returned by the server; set in doInBackground and read by the payment
		 * thread in onPostExecute.
		 */
		private String rechargeInfo;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabled while the request runs so repeated taps cannot start a second task; both
			// outcomes in onPostExecute re-enable it.
			submit.setEnabled(false);
			submit.setText("正在提交...");
		}

		@Override
		protected Integer doInBackground(String... params) {
			// The amount is re-parsed so the URL carries a normalized integer, e.g. "007" is sent
			// as 7.
			String urlGet = "https://d.rechargeservice.example/api1/alis/get_exchange_info?total_fee="
					+ Integer.parseInt(money) + "&sessionid=" + sessionid;
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpGet getMethod = new HttpGet(urlGet);
				HttpResponse responseGet = httpClient.execute(getMethod);
				String result = EntityUtils.toString(responseGet.getEntity());
				// JSON解析
				JSONTokener jsonParser = new JSONTokener(result);
				JSONObject info = (JSONObject) jsonParser.nextValue();
				// The value is compared as a string, so both a JSON boolean true and the string
				// "true" pass. Result 1 means info_str is ready. Every failure returns 3, which
				// onPostExecute reports before restoring the button.
				if ("true".equals(info.get("success").toString())) {
					// JSON解析
					JSONTokener orderParser = new JSONTokener(info.get("data")
							.toString());
					JSONObject data = (JSONObject) orderParser.nextValue();
					rechargeInfo = data.get("info_str").toString();
					return 1;

				} else {
					return 3;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return 3;
			} finally {
				// Runs on both the return and exception paths, releasing the client's connections
				// each time.
				httpClient.getConnectionManager().shutdown();
			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case 1:
				// PayTask.pay is called off the main thread; its result string comes back through
				// the handler.
				Runnable payRunnable = new Runnable() {

					@Override
					public void run() {
						// 构造PayTask 对象
						PayTask alipay = new PayTask(TopUpRechargeActivity.this);
						// 调用支付接口
						String result = alipay.pay(rechargeInfo);
						Message msg = new Message();
						msg.what = PAY_BY_ALI;
						msg.obj = result;
						handler.sendMessage(msg);
					}
				};

				Thread payThread = new Thread(payRunnable);
				payThread.start();
				// The button is restored as soon as the payment thread starts, not when payment
				// finishes.
				submit.setEnabled(true);
				submit.setText("确定提交");
				break;

			default:
				submit.setEnabled(true);
				submit.setText("确定提交");
				Toast.makeText(TopUpRechargeActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The raw result string is parsed into a Result before the message code is checked.
			Result result = new Result((String) msg.obj);
			switch (msg.what) {
			case PAY_BY_ALI:
				// Only status "9000" opens the balance screen; any other status shows the memo
				// text from the result.
				if ("9000".equals(result.getStatus())) {
					Intent intent = new Intent(TopUpRechargeActivity.this,
							BalanceActivity.class);
					startActivity(intent);
				} else {
					Toast.makeText(TopUpRechargeActivity.this, result.getMemo(),
							Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
		};
	};

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Guards against clearing a newer instance that has already replaced this one.
		if (instance == this) {
			instance = null;
		}
	}
}
