/*
 * Binds BalanceChangeItem records to balance_change_item rows showing time, signed amount, an
 * incoming or outgoing label and a description. Only items of type 1 are bound; a row of any other
 * type is returned as given.
 */
package com.example.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.item.BalanceChangeItem;
import com.example.tuier.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class BalanceChangeAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<BalanceChangeItem> list;
	
	public BalanceChangeAdapter(ArrayList<BalanceChangeItem> list, Activity activity) {
		this.list = list;
		this.activity = activity;
	}
	
	@Override
	public int getCount() {
		return list!=null?list.size():0;
	}

	@Override
	public Object getItem(int position) {
		return list!=null&&position<list.size()?list.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		return list!=null&&position<list.size()?list.get(position).getType():super.getItemViewType(position);
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(int posision, View convertView, ViewGroup arg2) {
		int type = getItemViewType(posision);
		switch (type) {
		case 1:
			BalanceChangeHolder holder;
			if(convertView == null){
				convertView = activity.getLayoutInflater().inflate(R.layout.balance_change_item, null);
				holder = new BalanceChangeHolder();
				holder.createTimeTextView = (TextView)convertView.findViewById(R.id.create_time_text);
				holder.moneyTextView = (TextView)convertView.findViewById(R.id.money_text);
				holder.typeTextView = (TextView)convertView.findViewById(R.id.type_text);
				holder.descTextView = (TextView)convertView.findViewById(R.id.desc_text);
				convertView.setTag(holder);
			}else{
				holder = (BalanceChangeHolder)convertView.getTag();
			}
			holder.createTimeTextView.setText(list.get(posision).getCreateTime());
			// The pattern groups thousands and always keeps two decimals: 1234.5 shows as 1,234.50
			// and 0.5 as 0.50.
			DecimalFormat df = new DecimalFormat("###,###,##0.00");
			Double money = Double.valueOf(list.get(posision).getMoney());
			// Only strictly positive amounts count as incoming and are shown green with a plus
			// sign; zero falls to the else branch and shows as -￥0.00 in red with the outgoing
			// label.
			if(0.00 < money){
				holder.moneyTextView.setTextColor(0xff1aa526);
				holder.moneyTextView.setText("+￥" + df.format(money));
				holder.typeTextView.setText("入账");
			}else{
				holder.moneyTextView.setTextColor(0xffff0000);
				// The formatter puts its own minus sign on negatives, so it is stripped before the
				// explicit "-￥" prefix is added; -20 formats as -20.00 and shows as -￥20.00.
				String moneyStr = df.format(money).replace("-", "");
				holder.moneyTextView.setText("-￥" + moneyStr);
				holder.typeTextView.setText("出账");
			}
			holder.descTextView.setText(list.get(posision).getDesc());
			break;
		default:
			break;
		}
		return convertView;
	}
	
	static class BalanceChangeHolder{
		public TextView createTimeTextView;
		public TextView moneyTextView;  // 价格——前面带"+"或"-"
		public TextView typeTextView;  // 入账或出账
		public TextView descTextView;  // 描述
	}
	
}
