package com.example.adapter;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.tuier.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The skills chosen so far, each a chip in its own colour. Each map holds the name under "skill"
 * and the colour as "#rrggbb" under "color". Taps are handled by the grid's item click listener.
 */
public class SkillsSelectendAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, Object>> list;
	private Activity activity;

	public SkillsSelectendAdapter(ArrayList<HashMap<String, Object>> list,
			Activity activity) {
		this.list = list;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list != null && position < list.size() ? list.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SelectedHolder holder = new SelectedHolder();
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.skills_selected_item, null);
			holder.skillTextView = (TextView) convertView
					.findViewById(R.id.skills_selected_text);
			convertView.setTag(holder);
		} else {
			holder = (SelectedHolder) convertView.getTag();
		}
		HashMap<String, Object> map = list.get(position);
		holder.skillTextView.setText(map.get("skill").toString());
		// "#ecca6f" becomes the opaque ARGB value ffecca6f, parsed as long as it is too large for
		// int. mutate() keeps the colour on this chip's shape only.
		String color = "ff" + map.get("color").toString().replace("#", "");
		Long value = Long.parseLong(color, 16);
		holder.skillTextView.setBackgroundResource(R.drawable.shap_skill);
		GradientDrawable myGrad = (GradientDrawable) holder.skillTextView
				.getBackground().mutate();
		myGrad.setColor(value.intValue());
		return convertView;
	}

	class SelectedHolder {
		public TextView skillTextView;
	}
}
