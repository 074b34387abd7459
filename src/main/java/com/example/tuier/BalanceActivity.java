/*
 * Fetches and shows the account's frozen and available balance, and links to the money-related
 * screens. onStart calls initValues each time the screen becomes visible. initValues looks up the
 * views, attaches the click listeners and fires loadBalance, so returning from a sub-screen
 * refreshes the figures. The fees are kept as plain decimal strings and shown formatted as yuan,
 * and the available amount is passed on to the draw-money screen. Leaving by the back button or
 * the system back key cancels the pending request and also finishes any open
 * TopUpRechargeActivity.
 */
package com.example.tuier;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.my_view.LoadingBar;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.json.JSONObject;
import org.json.JSONTokener;

/*
 * 账户交易界面
 */
public class BalanceActivity extends Activity {
	
	private SharedPreferences sharedPreferences;
	private String sessionid;
	
	private LoadingBar loadingBar;
	
	// 返回
	private Button backButton;
	
	/**
	 * Plain decimal strings from the last successful load. Both stay null until a load succeeds,
	 * and unfreezeFee is what DrawMoneyActivity receives as "balance".
	 */
	private String freezeFee;
	private String unfreezeFee;
	
	// 余额信息
	private TextView freezeFeeTextView;
	private TextView contexBalanceTextView;
	
	// 查看交易记录
	private RelativeLayout transactionRecord;
	private RelativeLayout bankCard;
	
	private RelativeLayout drawMoney;
	
	private RelativeLayout balanceChange;
	
	/**
	 * Handle of the latest balance request, kept so that leaving can cancel it. loadBalance
	 * assigns it during onStart, before any back press is possible.
	 */
	private HttpHandler<String> httpHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_balance);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Placed in onStart rather than onCreate, so the balance is fetched again whenever the
		// activity comes back into view.
		initValues();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("账户余额");
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("账户余额");
		MobclickAgent.onPause(this);
	}
	
	private void initValues () {
		this.sharedPreferences = this.getSharedPreferences("userInfo", MODE_PRIVATE);
		// Falls back to an empty string when no session is stored; that value is still sent in the
		// URL.
		this.sessionid = this.sharedPreferences.getString("sessionid", "");
		
		loadingBar = (LoadingBar)findViewById(R.id.loading_bar);
		transactionRecord = (RelativeLayout)findViewById(R.id.transaction_record);
		bankCard = (RelativeLayout)findViewById(R.id.bank_card);
		drawMoney = (RelativeLayout)findViewById(R.id.draw_money);
		balanceChange = (RelativeLayout)findViewById(R.id.balance_change_layout);
		backButton = (Button)findViewById(R.id.back);
		
		freezeFeeTextView = (TextView)findViewById(R.id.freezen_fee);
		contexBalanceTextView = (TextView)findViewById(R.id.contex_unfreeze_fee);
		
		loadingBar.setBackground(0);
		backButton.setOnClickListener(listenerBack);
		transactionRecord.setOnClickListener(listenerTransactionRecord);
		drawMoney.setOnClickListener(listenerDrawMoney);
		balanceChange.setOnClickListener(listenerBalanceChange);
		bankCard.setOnClickListener(listenerBankCard);
		
		loadBalance();
	}
	
	private void loadBalance () {
		HttpUtils http = new HttpUtils();
		String url = "https://api.shop.example/api1/personal/index?sessionid=" + sessionid;
		
		http.configCurrentHttpCacheExpiry(0);
		httpHandler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					final JSONTokener jsonParser = new JSONTokener(responseInfo.result);
					final JSONObject info = (JSONObject)jsonParser.nextValue();
					if (info.getBoolean("success")) {
						// The loading bar is hidden only when the server reports success; every
						// other path leaves it in place showing an error through setError.
						loadingBar.cancel();

						JSONTokener jsonParser1 = new JSONTokener(info.get("data").toString());
						JSONObject info1 = (JSONObject)jsonParser1.nextValue();
						
						/* 
						 * 精确double为string类型
						 */
						freezeFee = info1.get("freeze_fee").toString();
						// BigDecimal keeps the exact decimal text and strips trailing zeros
						// without scientific notation, so "100.00" becomes "100" and "12.50"
						// becomes "12.5".
						freezeFee = new BigDecimal(freezeFee).stripTrailingZeros().toPlainString();
                        
						unfreezeFee = info1.getString("unfreeze_fee");
						unfreezeFee = new BigDecimal(unfreezeFee).stripTrailingZeros().toPlainString();
						
						// Groups thousands and always shows two decimals, so 1234.5 prints as
						// "1,234.50" and 100 prints as "100.00".
						DecimalFormat df = new DecimalFormat("###,###,##0.00");
						Double free = Double.valueOf(freezeFee);
						Double unfree = Double.valueOf(unfreezeFee);
						freezeFeeTextView.setText("￥" + df.format(free));
						contexBalanceTextView.setText("￥" + df.format(unfree));
					} else {
						showError(info.getString("msg"));
					}
				} catch (Exception e) {
					// Any parse problem, such as a missing fee field or a non-numeric value, is
					// reported with the same network message.
					showError("网络不给力！");
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				showError ("网络不给力！");
			}
			
			private void showError (String error) {
				loadingBar.setError(error);
			}
		});
	}
	
	private View.OnClickListener listenerBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			httpHandler.cancel();
			// If TopUpRechargeActivity's static instance is still set, that screen is finished as
			// well.
			if (null != TopUpRechargeActivity.instance) {
				TopUpRechargeActivity.instance.finish();
			}
			finish();
		}
	};
	
	private View.OnClickListener listenerDrawMoney = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(BalanceActivity.this, DrawMoneyActivity.class);
			intent.putExtra("balance", unfreezeFee);
			startActivity(intent);
		}
	};
	
	private View.OnClickListener listenerTransactionRecord = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(BalanceActivity.this, TransactionRecordActivity.class);
			startActivity(intent);
		}
	};
	
	private View.OnClickListener listenerBalanceChange = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(BalanceActivity.this, BalanceChangeActivity.class);
			startActivity(intent);
		}
	};
	
	private View.OnClickListener listenerBankCard = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(BalanceActivity.this, BankCardActivity.class);
			startActivity(intent);
		}
	};
	
	@Override
	public void onBackPressed() {
		// Repeats the back button's steps, so both ways out behave the same.
		httpHandler.cancel();
		if (null != TopUpRechargeActivity.instance) {
			TopUpRechargeActivity.instance.finish();
		}
		finish();
	}
}
