/*
 * Binds a list of HomeItem profiles to attention_item rows, showing name, price, service count,
 * rating, a gender icon, up to three coloured skill tags, a shortened description and a verified
 * badge. Child views are looked up once per inflated row and kept in an AttentionItemHolder set as
 * the row's tag, so a recycled row is rebound without new lookups.
 */
package com.example.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.item.HomeItem;
import com.example.tuier.R;

import java.util.ArrayList;

public class AttentionAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<HomeItem> list;
	
	/**
	 * getView compares these with equals against getGander(); any other value, including null,
	 * hides the gender icon.
	 */
	public final String MAN = "男";
	public final String WOMAN = "女";
	
	public AttentionAdapter(Activity activity, ArrayList<HomeItem> list) {
		this.activity = activity;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list!=null?list.size():0;
	}

	@Override
	public Object getItem(int posision) {
		return list!=null&&posision<list.size()?list.get(posision):null;
	}

	@Override
	public long getItemId(int posision) {
		return posision;
	}
	
	/**
	 * The type comes from the item, and ListView needs it to be below getViewTypeCount(), which is
	 * HomeItem.TYPE_COUNT, so every item type must stay in that range.
	 */
	@Override
	public int getItemViewType(int posision) {
		return list!=null&&posision<list.size()?list.get(posision).getType():super.getItemViewType(posision);
	}
	
	@Override
	public int getViewTypeCount() {
		return HomeItem.TYPE_COUNT;
	}

	@Override
	public View getView(int posision, View convertView, ViewGroup arg2) {
		AttentionItemHolder holder = new AttentionItemHolder();
		// A null convertView means a fresh row, so the layout is inflated and its children cached
		// in the holder; otherwise the holder is taken from the tag.
		if(convertView==null){
			convertView = activity.getLayoutInflater().inflate(R.layout.attention_item, null);
			holder.itemLayout = (RelativeLayout)convertView.findViewById(R.id.item_layout);
			holder.ganderImageView = (ImageView)convertView.findViewById(R.id.gander_img);
			holder.nickNameTextView = (TextView)convertView.findViewById(R.id.nick_name_text);
			holder.priceTextView = (TextView)convertView.findViewById(R.id.price_text);
			holder.howPriceTextView = (TextView)convertView.findViewById(R.id.how_price_text);
			holder.serviceCountTextView = (TextView)convertView.findViewById(R.id.service_count_text);
			holder.goodRateTextView = (TextView)convertView.findViewById(R.id.good_rate_text);
			holder.skillsTextViews[0] = (TextView)convertView.findViewById(R.id.skills_text_1);
			holder.skillsTextViews[1] = (TextView)convertView.findViewById(R.id.skills_text_2);
			holder.skillsTextViews[2] = (TextView)convertView.findViewById(R.id.skills_text_3);
			holder.skillsTextViews[3] = (TextView)convertView.findViewById(R.id.more_skills_text);
			holder.describeTextView = (TextView)convertView.findViewById(R.id.describe_text);
			holder.ifVerifiedImageView = (ImageView)convertView.findViewById(R.id.if_verified);
			convertView.setTag(holder);
		}else{
			holder = (AttentionItemHolder)convertView.getTag();
		}
		
		holder.nickNameTextView.setText(list.get(posision).getNickName());
		holder.priceTextView.setText(list.get(posision).getPrice());
		holder.howPriceTextView.setText(list.get(posision).getHowPrice());
		holder.serviceCountTextView.setText(list.get(posision).getServiceCount());
		holder.goodRateTextView.setText(list.get(posision).getGoodRate());
		
		if(MAN.equals(list.get(posision).getGander())){
			holder.ganderImageView.setImageResource(R.drawable.man);
			holder.ganderImageView.setVisibility(View.VISIBLE);
		}else if(WOMAN.equals(list.get(posision).getGander())){
			holder.ganderImageView.setImageResource(R.drawable.woman);
			holder.ganderImageView.setVisibility(View.VISIBLE);
		}else{
			holder.ganderImageView.setVisibility(View.GONE);
		}
		
		// Skills and colours are parallel space-separated strings, so the i-th colour belongs to
		// the i-th skill and there must be a colour for each of the first three skills.
		String[] skills = list.get(posision).getSkills().split(" ");
		String[] skillsColor = list.get(posision).getSkillsColor().split(" ");
		// The three tag views are hidden first because a recycled row may still show tags from an
		// earlier item.
		for(int i=0;i<3;i++){
			holder.skillsTextViews[i].setVisibility(View.GONE);
		}
		for(int i=0;i<skills.length&&i<3;i++){
			holder.skillsTextViews[i].setVisibility(View.VISIBLE);
			holder.skillsTextViews[i].setText(skills[i]);
			// Prefixing ff gives a fully opaque ARGB value; for example "#1aa526" becomes
			// "ff1aa526", which parses to 4279936294, above the int range, hence the long parse
			// and the cast back to the int 0xff1aa526.
			long color = Long.parseLong("ff" + skillsColor[i].replace("#", ""), 16);
			holder.skillsTextViews[i].setBackgroundColor((int) color);
		}
		// The fourth view is shown only when there are more than three skills.
		if(skills.length>3){
			holder.skillsTextViews[3].setVisibility(View.VISIBLE);
		}else{
			holder.skillsTextViews[3].setVisibility(View.GONE);
		}
		
		//设置个人简介
		String desc = list.get(posision).getDescribe();
		// Descriptions over ten characters keep the first nine plus six dots; a 12-character text
		// shows characters 0 to 8 followed by "......", while a text of exactly ten is shown
		// whole.
		if(desc.length()>10){
			desc = desc.substring(0, 9) + "......";
		}
		holder.describeTextView.setText(desc);
		
		// The badge is hidden explicitly when not verified, so a recycled row does not keep it.
		if(list.get(posision).getVerified()){
			holder.ifVerifiedImageView.setVisibility(View.VISIBLE);
		}else{
			holder.ifVerifiedImageView.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	class AttentionItemHolder{
		public RelativeLayout itemLayout;
		public ImageView ganderImageView;
		public TextView nickNameTextView;
		public TextView priceTextView;
		public TextView howPriceTextView;
		public TextView serviceCountTextView;
		public TextView goodRateTextView;
		public TextView[] skillsTextViews = new TextView[4];
		public TextView describeTextView;
		public ImageView ifVerifiedImageView;
	}
	
}
