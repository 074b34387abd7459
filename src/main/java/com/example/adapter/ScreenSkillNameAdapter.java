/*
 * Fills the filter screen's list with one text row per skill, taking the name from a map in the
 * list. Rows are inflated only once; a recycled row finds its text view again through the holder
 * kept in its tag.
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
 * The skill names of one category in the filter screen. Each map holds the name under
 * "skill_name". Taps are handled by the list's item click listener.
 */
public class ScreenSkillNameAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, Object>> list;
	private Activity activity;

	public ScreenSkillNameAdapter(ArrayList<HashMap<String, Object>> list,
			Activity activity) {
		this.list = list;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		// A null list reads as empty.
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// A null list, or a position at or past the end, gives null instead of an exception.
		return list != null && position < list.size() ? list.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they follow the list order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SkillNameHolder holder = new SkillNameHolder();
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.screen_skill_name_item, null);
			holder.skillNameTextView = (TextView) convertView
					.findViewById(R.id.skill_name_text);
			convertView.setTag(holder);
		} else {
			holder = (SkillNameHolder) convertView.getTag();
		}
		// Each map must hold a non-null value under "skill_name". The row shows that value's
		// toString(), so a value that is not a string shows as its text form.
		holder.skillNameTextView.setText(list.get(position).get("skill_name").toString());
		return convertView;
	}

	class SkillNameHolder {
		public TextView skillNameTextView;
	}
}
