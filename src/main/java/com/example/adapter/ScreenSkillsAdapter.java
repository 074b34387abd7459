/*
 * Lists skill entries and reports taps back to the owner through a Handler. Each row shows the
 * map's "skills" string. The row whose value equals the skills string given at construction is
 * drawn with background_color_7 and its image hidden; every other row gets background_color_2 with
 * the image visible. A tap posts a message with arg1 set to 1 and a Bundle holding the tapped
 * position, leaving the owner to act on it.
 */
package com.example.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.tuier.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ScreenSkillsAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, Object>> list;
	private Activity activity;
	private Handler handler;
	/**
	 * The currently chosen skill, compared against every row in getView, so it must not be null.
	 */
	private String skills;

	public ScreenSkillsAdapter(Handler handler,
			ArrayList<HashMap<String, Object>> list, Activity activity,
			String skills) {
		this.handler = handler;
		this.list = list;
		this.activity = activity;
		this.skills = skills;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		SkillsHolder holder = new SkillsHolder();
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.screen_skills_item, null);
			holder.skillsTextView = (TextView) convertView
					.findViewById(R.id.skills_text);
			holder.skillsLayout = (RelativeLayout) convertView
					.findViewById(R.id.skills_layout);
			holder.skillsImage = (ImageView) convertView
					.findViewById(R.id.skills_image);
			convertView.setTag(holder);
		} else {
			holder = (SkillsHolder) convertView.getTag();
		}
		// Both branches set the background and the image visibility, because a recycled row would
		// otherwise keep the previous row's state. Each map needs a non-null "skills" entry.
		if (skills.equals(list.get(position).get("skills").toString())) {
			holder.skillsLayout
					.setBackgroundResource(R.color.background_color_7);
			holder.skillsImage.setVisibility(View.GONE);
		} else {
			holder.skillsLayout
					.setBackgroundResource(R.color.background_color_2);
			holder.skillsImage.setVisibility(View.VISIBLE);
		}
		holder.skillsTextView.setText(list.get(position).get("skills").toString());
		// A fresh listener is attached on every bind, so a recycled row reports its current
		// position, captured through the final parameter, rather than the position it was first
		// built for.
		holder.skillsLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Message msg = new Message();
				msg.arg1 = 1;
				Bundle bundle = new Bundle();
				bundle.putInt("position", position);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		});
		return convertView;
	}

	class SkillsHolder {
		public TextView skillsTextView;
		public RelativeLayout skillsLayout;
		public ImageView skillsImage;
	}
}
