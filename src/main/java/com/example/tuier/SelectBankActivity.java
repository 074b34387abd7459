/*
 * Shows a fixed list of payout accounts taken from bankArray and opens the matching entry form
 * when one is tapped. initValues records the instance in a static field, builds one map per name
 * under the key "bank", and binds it to the bank_text view of each row. Tapping the first entry
 * opens AddAlipayActivity and any other opens AddBankCardActivity, each receiving the chosen name
 * as the "bank" extra.
 */
package com.example.tuier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectBankActivity extends Activity {
	
	/**
	 * Holds the most recently created instance; it is set in initValues and never cleared in this
	 * class.
	 */
	public static SelectBankActivity instance = null;
	
	/**
	 * Order matters: the click handler compares against index 0 to choose the separate entry form.
	 */
	private final String[] bankArray = {"支付宝", "中国工商银行", "中国农业银行", "中国银行", "中国建设银行", "中国邮政储蓄银行", "交通银行", "招商银行", 
										"浦发银行", "兴业银行", "华夏银行", "广发银行", "中国民生银行", "中信银行", "中国光大银行", "平安银行", 
										"上海银行", "上海农商银行", "北京银行", "江苏银行"};
	
	private ListView bankListView;
	
	private SimpleAdapter bankAdapter;
	
	private ArrayList<HashMap<String, String>> bankList;
	
	private Button back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_bank);
		initValues();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("添加银行卡，选择银行");
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("添加银行卡，选择银行");
		MobclickAgent.onPause(this);
	}

	/**
	 * 初始化
	 */
	private void initValues() {
		instance = this;
		bankListView = (ListView)findViewById(R.id.bank_list);
		bankList = new ArrayList<HashMap<String, String>>();
		back = (Button)findViewById(R.id.back);
		initBankList();
		bankListView.setOnItemClickListener(listenerItem);
		back.setOnClickListener(listenerBack);
	}
	
	/**
	 * 初始化银行列表
	 */
	private void initBankList() {
		for (String bank : bankArray) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("bank", bank);
			bankList.add(map);
		}
		bankAdapter = new SimpleAdapter(SelectBankActivity.this, 
					bankList, 
					R.layout.bank_item, 
					new String[]{"bank"}, 
					new int[]{R.id.bank_text});
		bankListView.setAdapter(bankAdapter);
	}
	
	/**
	 * 列表的子项被点击的监听事件
	 */
	private OnItemClickListener listenerItem = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			HashMap<String, String> map = new HashMap<String, String>();
			// bankList is built in bankArray order and this plain ListView has no header row, so
			// the position indexes bankList directly.
			String bank = bankList.get(position).get("bank");
			Intent intent;
			if (bankArray[0].equals(bank)) {
				intent = new Intent(SelectBankActivity.this, AddAlipayActivity.class);
			} else {
				intent = new Intent(SelectBankActivity.this, AddBankCardActivity.class);
			}
			intent.putExtra("bank", bank);
			startActivity(intent);
		}
		
	};
	
	/**
	 * 返回键监听事件
	 */
	private OnClickListener listenerBack = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			finish();
		}
		
	};
	
	@Override
	public void onBackPressed() {
		finish();
	}

}
