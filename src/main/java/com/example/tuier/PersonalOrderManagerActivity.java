/*
 * Menu screen with two entries, deposit orders and quick-pay orders. Both open
 * PersonalOrderListActivity and differ only in the IF_QUICK flag they pass, while the back button
 * just finishes.
 */
package com.example.tuier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

public class PersonalOrderManagerActivity extends Activity {
	//返回按钮
	private Button back;
	//订金订单按钮
	private RelativeLayout depositOrderLayout;
	//快捷消费按钮
	private RelativeLayout quickPayOrderLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_order_manager);
		initValues();
	}
	
	private void initValues() {
		depositOrderLayout = (RelativeLayout)findViewById(R.id.deposit_order_layout);
		quickPayOrderLayout = (RelativeLayout)findViewById(R.id.quick_pay_order_layout);
		back = (Button)findViewById(R.id.back);
		depositOrderLayout.setOnClickListener(listenerDeposit);
		quickPayOrderLayout.setOnClickListener(listenerQuickPay);
		back.setOnClickListener(listenerBack);
	}

	private View.OnClickListener listenerBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private View.OnClickListener listenerDeposit = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(PersonalOrderManagerActivity.this,PersonalOrderListActivity.class);
			// false selects the deposit-transaction title on the list screen and is passed on to
			// its list fragment.
			intent.putExtra(PersonalOrderListActivity.IF_QUICK,false);
			// This menu stays open underneath, so backing out of the list returns here.
			startActivity(intent);
		}
	};
	
	private View.OnClickListener listenerQuickPay = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(PersonalOrderManagerActivity.this,PersonalOrderListActivity.class);
			// true selects the settlement-records title and marks the list fragment as showing
			// quick-pay orders.
			intent.putExtra(PersonalOrderListActivity.IF_QUICK,true);
			startActivity(intent);
		}
	};
}
