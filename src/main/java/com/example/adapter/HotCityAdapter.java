/*
 * Feeds the hot city grid with one cell per CityItem, showing its city. A cell is inflated only
 * the first time; a recycled cell finds its text view in the holder stored in its tag.
 */
package com.example.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.item.CityItem;
import com.example.tuier.R;

import java.util.ArrayList;

/**
 * Cells of the hot city grid in the city picker, one city name each. Taps are handled by the grid's
 * item click listener.
 */
public class HotCityAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<CityItem> list;

	public HotCityAdapter(Activity activity, ArrayList<CityItem> list) {
		this.activity = activity;
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list counts as an empty grid rather than failing.
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// A null list, or a position at or past the end, returns null instead of throwing.
		return list != null && position < list.size() ? list.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id stays with a city only while the list keeps its
		// order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HotCityHolder holder = new HotCityHolder();
		// A recycled cell already carries its holder in the tag set below, so only a new cell is
		// inflated and searched with findViewById.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.city_hot_grid_item, null);
			holder.cityTextView = (TextView) convertView
					.findViewById(R.id.city_text);
			convertView.setTag(holder);
		} else {
			holder = (HotCityHolder) convertView.getTag();
		}
		holder.cityTextView.setText(list.get(position).getCity());
		return convertView;
	}

	class HotCityHolder {
		public TextView cityTextView;
	}
}
