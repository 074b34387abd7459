/*
 * Entry screen for the seller's deals: one row opens SellerOrderListActivity for deposit orders,
 * the other opens it for quick-pay settlements, and the back button finishes the screen.
 */
package com.example.tuier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * 商家交易管理
 *
 */
public class SellerOrderManagerActivity extends Activity {

	// 属性
	private Button back;
	private RelativeLayout depositOrderLayout, quickPayOrderLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seller_order_manager);
		initValues();
	}

	
	/**
	 * 初始化
	 */
	private void initValues() {
		depositOrderLayout = (RelativeLayout)findViewById(R.id.deposit_order_layout);
		quickPayOrderLayout = (RelativeLayout)findViewById(R.id.quick_pay_order_layout);
		back = (Button)findViewById(R.id.back);
		
		depositOrderLayout.setOnClickListener(listenerDeposit);
		quickPayOrderLayout.setOnClickListener(listenerQuickPay);
		back.setOnClickListener(listenerBack);
		
	}
	

	private View.OnClickListener listenerDeposit = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(SellerOrderManagerActivity.this, SellerOrderListActivity.class);
			// False opens the list in deposit mode, with its tab bar and deposit title.
			intent.putExtra(SellerOrderListActivity.IF_QUICK, false);
			startActivity(intent);
		}
	};
	
	private View.OnClickListener listenerQuickPay = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(SellerOrderManagerActivity.this, SellerOrderListActivity.class);
			// True opens the list in quick-pay mode, which hides the tabs and shows the
			// settlement-records title.
			intent.putExtra(SellerOrderListActivity.IF_QUICK, true);
			startActivity(intent);
		}
	};
	
	private View.OnClickListener listenerBack = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
}
