/*
 * Shows withdrawal records in a list, one draw_money_item row per map of strings, filled from the
 * keys bank_name, money, create_time and status_str. Each row's TextViews are looked up once and
 * kept in a LogHolder set as the view's tag, so recycled rows skip the lookups.
 */
package com.example.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.tuier.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 提现进度条目的适配器
 */
public class DrawMoneyAdapter extends BaseAdapter {

	private ArrayList<HashMap<String, String>> list;
	private Activity activity;

	public static final String STATUS_UNTREATED = "0";// 未处理
	public static final String STATUS_WAIT = "1";// 等待处理
	public static final String STATUS_SUCCESS = "2";// 成功
	public static final String STATUS_FALSE = "-1";// 失败

	public DrawMoneyAdapter(ArrayList<HashMap<String, String>> list,
			Activity activity) {
		this.list = list;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		if (list != null) {
			return list.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		// Only the upper bound is checked; a position at or past the end gives null.
		if (list != null && position < list.size()) {
			return list.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public int getViewTypeCount() {

		// Reserves twelve recycle pools in the ListView, but getItemViewType is not overridden, so
		// every row reports type 0 and shares one pool.
		return 12;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LogHolder holder;
		// A null convertView means there is no row to reuse, so one is inflated and its views are
		// cached; otherwise the recycled row's tag already holds a LogHolder.
		if (convertView == null) {

			convertView = activity.getLayoutInflater().inflate(
					R.layout.draw_money_item, null);
			holder = new LogHolder();

			holder.bankTextView = (TextView) convertView
					.findViewById(R.id.bank_text);
			holder.moneyTextView = (TextView) convertView
					.findViewById(R.id.money_text);
			holder.dateTextView = (TextView) convertView
					.findViewById(R.id.date_text);
			
			holder.statusTextView = (TextView) convertView
					.findViewById(R.id.status_text);
			
			convertView.setTag(holder);
		} else {
			holder = (LogHolder) convertView.getTag();
		}

		holder.bankTextView.setText(list.get(position).get("bank_name"));
		holder.moneyTextView.setText(list.get(position).get("money"));
		holder.dateTextView.setText(list.get(position).get("create_time"));
		
		// The status column shows this ready-made text exactly as stored.
		String status = list.get(position).get("status_str");
		
		holder.statusTextView.setText(status);

		return convertView;
	}

	static class LogHolder {
		public TextView bankTextView;
		public TextView moneyTextView;
		public TextView dateTextView;
		public TextView statusTextView;
	}

}
