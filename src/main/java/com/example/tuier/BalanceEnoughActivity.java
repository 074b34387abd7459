/*
 * Shows the outcome screen after a buyer confirms a payment. It reads order and seller details
 * from the launching Intent's extras. It then shows either a deducted total or a refunded amount,
 * depending on the "code" extra, and offers a button that forwards the order details to
 * OrderCommentActivity. The static instance field points at the live screen from initValues until
 * onDestroy. Analytics page timing starts in onResume and ends in onPause.
 */
package com.example.tuier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.math.BigDecimal;

import com.umeng.analytics.MobclickAgent;

public class BalanceEnoughActivity extends Activity {
	
	/**
	 * Set in initValues and cleared in onDestroy only while it still refers to this screen, so an
	 * older screen being destroyed cannot wipe a newer one.
	 */
	public static BalanceEnoughActivity instance = null;
	private Button back,goHome;
	private TextView ifEnoughTextView;
	private TextView moneyTextView;
	private String deposit, more, sellerId;
	private String orderId;
	private String sellerName, sellerImg;
	private boolean ifVerified,ifOurs;
	private int code;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_balance_enough);

		initValues();

		// 统计事件埋点
		MobclickAgent.onEvent(this, "gmcg");  
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 打开页面
	  	MobclickAgent.onPageStart("买家确认付款，余额足够支付");
	  	// 如果不调用此方法，不能够统计时长
	  	MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// 结束页面
		MobclickAgent.onPageEnd("买家确认付款，余额足够支付");
		// 如果不调用此方法，不能够统计时长
		MobclickAgent.onPause(this);		
	}
	
	@Override
	protected void onDestroy() {
		// The identity check keeps a later BalanceEnoughActivity registered when an earlier one is
		// destroyed after it.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
	
	
	//初始化相关值
	@SuppressLint("UseValueOf")
	private void initValues(){
		
		//获取信息代码
		instance = this;
		
		// If the extras Bundle is absent, the exception is caught and the fields keep their
		// defaults: code 0, strings null and booleans false.
		try {
			code = getIntent().getExtras().getInt("code");
			deposit = getIntent().getExtras().getString("deposit");
			more = getIntent().getExtras().getString("more");
			orderId = getIntent().getExtras().getString("order_id");
			sellerId = getIntent().getExtras().getString("seller_id");
			sellerName = getIntent().getExtras().getString("seller_name");
			sellerImg = getIntent().getExtras().getString("seller_img");
			ifVerified = getIntent().getExtras().getBoolean("if_verified");
			ifOurs = getIntent().getExtras().getBoolean("if_ours");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// 获取各个控件
		ifEnoughTextView = (TextView) findViewById(R.id.if_enough_text);
		moneyTextView = (TextView) findViewById(R.id.money_text);
		back = (Button) findViewById(R.id.back);
		goHome = (Button) findViewById(R.id.go_home);

		// 已从余额中扣除
		if(0 == code) {
			try {
				float more1 = Float.valueOf(more);
				float deposit1 = Float.valueOf(deposit);
				ifEnoughTextView.setText("已从您的余额中扣除");
				// The amounts are summed as BigDecimal built from Float.toString, so deposit
				// "10.1" plus more "5.2" shows "￥15.3" without float addition noise; a null or
				// non-numeric value throws, the catch skips both setText calls, and the texts stay
				// unset.
				moneyTextView.setText("￥" + new BigDecimal(Float.toString(deposit1)).add(new BigDecimal(Float.toString(more1))).toPlainString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
		// 已退还预付款
		} else if (1 == code) {
			ifEnoughTextView.setText("已退还预付款");
			// "more" is shown unparsed, so a missing extra displays as "￥null".
			moneyTextView.setText("￥" + more);
		}
		
		// 设置监听器
		back.setOnClickListener(listenerBack);
		goHome.setOnClickListener(listenerGoHome);
	}

	
	
	
	// 返回
	private View.OnClickListener listenerBack = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	
	
	// 跳转到订单评价
	private View.OnClickListener listenerGoHome = new View.OnClickListener() {
		public void onClick(View v) {
			// The button leads to order comments rather than home, and it forwards deposit but not
			// more.
			Intent intent = new Intent(BalanceEnoughActivity.this, OrderCommentActivity.class);
			intent.putExtra("order_id", orderId);
			intent.putExtra("deposit", deposit);
			intent.putExtra("seller_id", sellerId);
			intent.putExtra("seller_name", sellerName);
			intent.putExtra("seller_img", sellerImg);
			intent.putExtra("if_verified", ifVerified);
			intent.putExtra("if_ours", ifOurs);
			startActivity(intent);
		}
	};
	
	
	
}
