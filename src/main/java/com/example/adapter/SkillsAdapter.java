/*
 * Builds a skill-picking list with two row kinds chosen by SkillsItem.getType. A system row shows
 * a category icon and title, plus a nested grid whose SkillNameGridAdapter shares this adapter's
 * handler and selected list. A user row lets the user type a custom skill or open an add layout.
 * Every interaction is reported to the host only through Messages on the handler, told apart by
 * arg1. The selected list must be supplied through setSelectedList before system rows are bound,
 * since each grid adapter copies the reference at bind time.
 */
package com.example.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.etc.StringOperate;
import com.example.item.SkillsItem;
import com.example.my_view.NoScrollGridView;
import com.example.tuier.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SkillsAdapter extends BaseAdapter {
	
	public static final String SKILL_PAOTUI = "跑腿儿";
	public static final String SKILL_BANER = "伴儿";
	public static final String SKILL_YIER = "艺儿";
	public static final String SKILL_CAR = "车儿";
	public static final String SKILL_MAILI = "卖力儿";
	public static final String SKILL_GANHUO = "干活儿";
	public static final String SKILL_CHONGWU = "宠物宝贝儿";
	
	/**
	 * Values for Message.arg1 on the shared handler; the nested grid sends 1 on a selection
	 * change, which equals MSG_SYS_SKILL.
	 */
	public static final int MSG_SYS_SKILL = 1;//系统技能
	public static final int MSG_ERRER = 2;//出错
	public static final int MSG_USER_SKILL = 3;//手填技能
	public static final int MSG_SHOW_ADD_LAYOUT = 4;//显示手填技能布局
	
	public static int USER_SKILL_COUNT = 0;//手填技能数目
	
	private Handler handler;
	private ArrayList<SkillsItem> list;
	/**
	 * Grids bound before a replacement via setSelectedList keep writing to the old list until
	 * their row is rebound.
	 */
	private ArrayList<HashMap<String, Object>> selectedSkillList;
	private Activity activity;
	
	public SkillsAdapter(Handler handler, ArrayList<SkillsItem> list, Activity activity){
		this.handler = handler;
		this.list = list;
		this.activity = activity;
	}
	//用来装载选择的技能列表
	public void setSelectedList(ArrayList<HashMap<String, Object>> list){
		this.selectedSkillList = list;
	}
	
	public ArrayList<HashMap<String, Object>> getSelectedList(){
		return selectedSkillList;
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
	
	//判断当前是什么类型技能
	public int getItemViewType(int position){
		// Android requires the returned type to lie between 0 and getViewTypeCount() minus 1; the
		// list then hands back only recycled views of the same type, so the tag casts in getView
		// match their holder class.
		return list !=null && position < list.size()? list.get(position).getType(): super.getItemViewType(position);
	}
	
	public int getViewTypeCount(){
		return SkillsItem.TYPE_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = list.get(position).getType();
		
		
		switch (type) {
		case SkillsItem.TYPE_SYS_SKILL://系统技能
			SkillsHolder holder = new SkillsHolder();
			
			if(convertView == null){
				convertView = activity.getLayoutInflater().inflate(R.layout.skills_item, null);
				holder.img = (ImageView)convertView.findViewById(R.id.img);
				holder.skillsTextView = (TextView)convertView.findViewById(R.id.skill_text);
				holder.skillsGridView = (NoScrollGridView)convertView.findViewById(R.id.skills_grid);
				
				convertView.setTag(holder);
			}else{
				holder = (SkillsHolder)convertView.getTag();
			}
			//设置文本控件的图标
			String skillName = list.get(position).getSkillName().toString();
			// Icons are chosen by exact name: MAILI and GANHUO share one drawable, and any other
			// name falls back to the pet icon.
			if(SKILL_PAOTUI.equals(skillName)){
				holder.img.setImageResource(R.drawable.paotui);
			}else if(SKILL_BANER.equals(skillName)){
				holder.img.setImageResource(R.drawable.baner);
			}else if(SKILL_YIER.equals(skillName)){
				holder.img.setImageResource(R.drawable.yier);
			}else if(SKILL_CAR.equals(skillName)){
				holder.img.setImageResource(R.drawable.car);
			}else if(SKILL_MAILI.equals(skillName)){
				holder.img.setImageResource(R.drawable.jiner);
			}else if(SKILL_GANHUO.equals(skillName)){
				holder.img.setImageResource(R.drawable.jiner);
			}else if(SKILL_CHONGWU.equals(skillName)){
				holder.img.setImageResource(R.drawable.chongwu);
			}else{
				holder.img.setImageResource(R.drawable.chongwu);
			}
			holder.skillsTextView.setText(skillName);
			
			// A fresh grid adapter is built on each bind, so a recycled grid shows this row's
			// skills while still writing to the shared selection list.
			SkillNameGridAdapter adapter = new SkillNameGridAdapter(handler, list.get(position).getSkillsList(),
					selectedSkillList, activity); 
			
			holder.skillsGridView.setAdapter(adapter);
			
			break;
			
		case SkillsItem.TYPE_USER_SKILL://手动添加技能以及添加按钮的点击事件
			UserSkillsHolder uholder = new UserSkillsHolder();
			
			if(convertView == null){
				convertView = activity.getLayoutInflater().inflate(R.layout.skills_user_item, null);
				
				uholder.skillEditText = (EditText)convertView.findViewById(R.id.skill_edit);
				uholder.addButton = (Button)convertView.findViewById(R.id.add_user_skill);
				
				uholder.addSkill = (Button)convertView.findViewById(R.id.add_skill_button);
				
				convertView.setTag(uholder);
			}else{
				uholder = (UserSkillsHolder)convertView.getTag();
			}
			// The listeners below capture this final reference, so they act on the EditText of the
			// view being bound.
			final EditText tmpSkillEdit = uholder.skillEditText;
			
			//点击输入框时让其获得焦点
			uholder.skillEditText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					tmpSkillEdit.setFocusable(true);  
					tmpSkillEdit.setFocusableInTouchMode(true);  
					tmpSkillEdit.requestFocus();  
				}
			});
			
			uholder.skillEditText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					tmpSkillEdit.setFocusable(true);  
					tmpSkillEdit.setFocusableInTouchMode(true);  
					tmpSkillEdit.requestFocus();  
				}
			});
			
			//设置添加按钮点击事件
			uholder.addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The text is cleaned with replaceBlank and sent only if notNull accepts it.
					// The field is then cleared, and the text goes out under the bundle key skill
					// with arg1 MSG_USER_SKILL.
					String userSkill = tmpSkillEdit.getText().toString();
					userSkill = StringOperate.replaceBlank(userSkill);
					if(StringOperate.notNull(userSkill)){
						userSkill = StringOperate.replaceBlank(userSkill);
						tmpSkillEdit.setText("");
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("skill", userSkill);
						msg.setData(bundle);
						msg.arg1 = MSG_USER_SKILL;
						handler.sendMessage(msg);
					}
				}
			});
			
			//添加系统技能的点击事件
			uholder.addSkill.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Carries no data; only arg1 tells the host to show the add layout.
					Message msg = new Message();
					msg.arg1 = MSG_SHOW_ADD_LAYOUT;
					handler.sendMessage(msg);
				}
			});
			
			break;
			
		// An unrecognised type leaves convertView untouched and returns it as received.
		default:
			break;
		}
		return convertView;
	}
	
	//系统技能和具体
	class SkillsHolder{
		public ImageView img;
		public NoScrollGridView skillsGridView;
		public TextView skillsTextView;
	}
	
	//最后添加系统技能的选项
	class UserSkillsHolder{
		public EditText skillEditText;
		public Button addButton;
		
		public Button addSkill;
	}
	
	
	
}
