/*
 * Renders one category's skills as toggleable grid cells and records the user's picks in a
 * selection list shared with other grids. On each click, the code looks up the skill by name in
 * that shared list. A hit removes the entry and clears the cell's highlight; a miss appends a new
 * entry unless twelve are already chosen. The per-item skill_selected flag in the backing list
 * mirrors this state so that recycled cells redraw correctly. Every click, including a refused
 * one, notifies the handler with arg1 set to 1.
 */
package com.example.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tuier.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SkillNameGridAdapter extends BaseAdapter {
	
	
	private Handler handler;
	/**
	 * Backing maps for this grid; each must hold skill_name, skill_id, skill_color,
	 * skills_posision and a Boolean skill_selected, because the click and bind code read them
	 * without null checks.
	 */
	private ArrayList<HashMap<String, Object>> list;
	/**
	 * The same list object is passed to every grid built by SkillsAdapter, so the twelve-skill cap
	 * counts picks across all categories.
	 */
	private ArrayList<HashMap<String, Object>> selectedSkillList;
	private Activity activity;
	
	public SkillNameGridAdapter(Handler handler, ArrayList<HashMap<String, Object>> list, 
			ArrayList<HashMap<String, Object>> selectedSkillList, Activity activity ){
		this.handler = handler;
		this.list = list;
		this.selectedSkillList = selectedSkillList;
		this.activity = activity;
	}
	
	
	@Override
	public int getCount() {
		return list != null?list.size():0;
	}

	@Override
	public Object getItem(int position) {
		return list != null && position<list.size()?list.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Gridholder holder = new Gridholder();
		if(convertView == null){
			convertView = activity.getLayoutInflater().inflate(R.layout.skills_grid_item, null);
			holder.skillTextView = (TextView)convertView.findViewById(R.id.skill_text);
			
			convertView.setTag(holder);
		}else{
			holder = (Gridholder)convertView.getTag();
		}
		
		final TextView tmp = holder.skillTextView;
		
		holder.skillTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//如果查找到，不增加，从显示的中去掉，变为非选中状态
				//未查找到，增加，显示选中
				HashMap<String, Object> map =  list.get(position);
				String skillName = map.get("skill_name").toString();//技能名称
				String skillId = map.get("skill_id").toString();//技能id
				String color = map.get("skill_color").toString();
				int skillsPosision = (Integer)map.get("skills_posision");
				
				boolean ifexist = false;//技能是否存在
				for (int i = 0; i < selectedSkillList.size(); ++i){
					// Matching is by display name against the selected entry's skill key, not by
					// skill_id.
					if (selectedSkillList.get(i).get("skill").toString().equals(skillName)){
						selectedSkillList.remove(i);
						ifexist = true;
						
						tmp.setBackgroundResource(R.drawable.skill);
						//更新列表中该项的选中状态
						HashMap<String, Object> tmpMap = list.get(position);
						tmpMap.put("skill_selected", false);
						// Removing and reinserting the same map leaves it at the same index; the
						// put above has already changed the map in place.
						list.remove(position);
						list.add(position, tmpMap);
					}
				}
				
				if(!ifexist){
					// The limit is checked only when adding, so a full list still lets the user
					// deselect.
					if (selectedSkillList.size() >= 12){
						Toast.makeText(activity, "最多可以添加12个技能", Toast.LENGTH_SHORT).show();
					}else{
						HashMap<String, Object> skillMap = new HashMap<String, Object>();
						skillMap.put("skill", skillName);
						skillMap.put("skill_id", skillId);
						skillMap.put("color", color);
						skillMap.put("skills_posision", skillsPosision);
						// skill_posision records the cell index within this grid, next to the
						// category-level skills_posision copied from the source map.
						skillMap.put("skill_posision", position);
						
						selectedSkillList.add(skillMap);
						
						tmp.setBackgroundResource(R.drawable.skillselected);
						//更新列表中该项的选中状态
						HashMap<String, Object> tmpMap = list.get(position);
						tmpMap.put("skill_selected", true);
						list.remove(position);
						list.add(position, tmpMap);
					}
				}
				
				Message msg = new Message();
				msg.arg1 = 1;//添加或者减少了
				handler.sendMessage(msg);
			}
		});
		
		// The background is set on every bind because a recycled cell may still show the previous
		// item's highlight.
		if((Boolean)list.get(position).get("skill_selected")){
			holder.skillTextView.setBackgroundResource(R.drawable.skillselected);
		}else{
			holder.skillTextView.setBackgroundResource(R.drawable.skill);
		}
		
		holder.skillTextView.setText(list.get(position).get("skill_name").toString());
		
		return convertView;
	}
	
	class Gridholder{
		public TextView skillTextView;
	}
	
	
	
}
