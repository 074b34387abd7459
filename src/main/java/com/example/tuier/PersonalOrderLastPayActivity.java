/*
 * Collects the final balance amount for an order and hands it to the payment confirmation screen,
 * BuyTimeActivity. The seller name, order id, order code and remark arrive as intent extras and
 * are kept in fields, and the seller name is shown at the top. A text watcher on the amount box
 * shows the clear icon and enables submit while the text passes StringOperate.notNull, and hides
 * and disables them otherwise. Submit copies the typed amount and the stored extras into a new
 * intent, then closes this screen.
 */
package com.example.tuier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.etc.StringOperate;

/**
 * 【我的订单】--- 【商户货款】--- 【最后尾款支付】
 *
 */
public class PersonalOrderLastPayActivity extends Activity{
	//返回按钮
	private Button back;
	//确认提交按钮
	private Button submit;
	//清空输入框
	private ImageView clear;
	//商户名称
	private TextView sellerNameTextView;
	//支付尾款输入框
	private EditText lastPayEditText;
	//商户名称
	private String sellerName;
	//订单id
	private String orderId;
	//订单编号
	private String orderCode;
	//付款金额
	private String money;
	//备注
	private String remark;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_order_last_pay);
		initValues();
	}
	/*
	 * 控件初始化
	 */
	private void initValues() {
		// getExtras() is null when the launching intent carries no extras. The exception is caught
		// and the four fields stay null, so the screen still opens, with an empty seller name.
		try
		{
			sellerName = getIntent().getExtras().getString("seller_name");
			orderCode = getIntent().getExtras().getString("order_code");
			orderId = getIntent().getExtras().getString("order_id");
			remark = getIntent().getExtras().getString("remark");
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		sellerNameTextView = (TextView)findViewById(R.id.seller_name_text);
		lastPayEditText = (EditText)findViewById(R.id.last_pay_edit);
		back = (Button)findViewById(R.id.back);
		submit = (Button)findViewById(R.id.submit);
		clear = (ImageView)findViewById(R.id.clear);
		sellerNameTextView.setText(sellerName);
		back.setOnClickListener(listenerBack);
		submit.setOnClickListener(listenerSubmit);
		clear.setOnClickListener(listenerClear);
		// The watcher is attached only after clear and submit are looked up, since it changes
		// both.
		lastPayEditText.addTextChangedListener(watcherLastPay);
	}

	private View.OnClickListener listenerBack = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private View.OnClickListener listenerSubmit = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Stored in the field so that the value sent is exactly the text at the moment of the
			// click.
			money = lastPayEditText.getText().toString();
			if(StringOperate.notNull(money))
			{
				//跳转到付款确认界面
				Intent intent = new Intent(PersonalOrderLastPayActivity.this,BuyTimeActivity.class);
				intent.putExtra("seller_name", sellerName);
				intent.putExtra("order_id", orderId);
				intent.putExtra("order_code", orderCode);
				intent.putExtra("money", money);
				intent.putExtra("remark", remark);
				// pay_type and pay_for are both sent as the int 2, and the receiving screen reads
				// them along with the order data.
				intent.putExtra("pay_type",2);
				intent.putExtra("pay_for",2);
				startActivity(intent);
				// Finishing here means that backing out of the confirmation screen does not return
				// to this form.
				finish();
			}
		}
	};
	
	private View.OnClickListener listenerClear = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Clearing the text fires afterTextChanged, which runs the notNull check again on the
			// empty field and updates the icon and the button to match.
			lastPayEditText.setText("");
		}
	};
	
	private TextWatcher watcherLastPay = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// This local shadows the money field, so typing never changes the amount already
			// stored for submit.
			String money = lastPayEditText.getText().toString();
			if(StringOperate.notNull(money))
			{
				clear.setVisibility(View.VISIBLE);
				submit.setEnabled(true);
			}
			else
			{
				clear.setVisibility(View.GONE);
				submit.setEnabled(false);
			}
		}
	};
}
