/*
 * Fills message_item rows from maps of objects, showing the other user's name, the date, the
 * content, an unread-count badge and an avatar loaded by Universal Image Loader. Row views are
 * cached in a MessageHolder tag for reuse. All binding runs in one try block, so a bad entry
 * prints its stack trace and leaves the row partly filled.
 */
package com.example.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.etc.StringOperate;
import com.example.tuier.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 点对点消息列表的适配器
 *
 */
public class MessageAdapter extends BaseAdapter{
	private ArrayList<HashMap<String, Object>> list;
	private Activity activity;
	public MessageAdapter(ArrayList<HashMap<String, Object>> list,Activity activity){
		this.list = list;
		this.activity = activity;
	}
	@Override
	public int getCount() {
		if(list != null){
			return list.size();
		}
		return 0;
	}
	@Override
	public Object getItem(int position) {
		if(list != null && position < list.size()){
			return list.get(position);
		}
		return null;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new holder is built on every call but is replaced by the tag when convertView is
		// recycled.
		MessageHolder holder = new MessageHolder();
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.message_item, null);
			holder.userNameTextView = (TextView) convertView.findViewById(R.id.user_name_text);
			holder.lastTimeTextView = (TextView) convertView.findViewById(R.id.last_time_text);
			holder.contentTextView = (TextView) convertView.findViewById(R.id.message_text);
			holder.headImg = (ImageView) convertView.findViewById(R.id.user_image);
			holder.noticeTextView = (TextView) convertView.findViewById(R.id.notice_text);
			convertView.setTag(holder);
		}else{
			holder = (MessageHolder) convertView.getTag();
		}
		try {
			// Each key must be present: a missing one makes toString throw, which the catch
			// absorbs, and a recycled row can then keep text from an earlier message.
			holder.userNameTextView.setText(list.get(position).get("othername").toString());
			holder.lastTimeTextView.setText(list.get(position).get("date").toString());
			holder.contentTextView.setText(list.get(position).get("content").toString());
			// The count must be stored as an Integer for this cast; zero hides the badge, and a
			// count of 3 shows "3".
			int count = (Integer) list.get(position).get("count");
			if(count == 0){
				holder.noticeTextView.setVisibility(View.GONE);
			}else{
				holder.noticeTextView.setVisibility(View.VISIBLE);
				holder.noticeTextView.setText(count+"");
			}
			
			ImageLoader imageLoader = ImageLoader.getInstance();
			String img = list.get(position).get("otherimage").toString();
			// A non-empty path is appended to a fixed image host; otherwise the default avatar is
			// set directly, replacing any image a recycled row showed.
			if(StringOperate.notNull(img)){
				String imageUrl = "http://img.example" + img;
				// The same default image covers loading, an empty URI and failure; loaded images
				// are cached in memory and on disk and drawn with corners of radius 200 pixels.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.userimage)      // 设置图片在下载期间显示的图片  
				.showImageForEmptyUri(R.drawable.userimage)    // 设置图片Uri为空或是错误的时候显示的图片  
				.showImageOnFail(R.drawable.userimage)         // 设置图片加载或解码过程中发生错误显示的图片      
				.cacheInMemory(true)                        // 设置下载的图片是否缓存在内存中  
				.cacheOnDisk(true)                          // 设置下载的图片是否缓存在SD卡中  
				.displayer(new RoundedBitmapDisplayer(200))    
				.build();  
				imageLoader.displayImage(imageUrl, holder.headImg,options, null); 
			}else{
				holder.headImg.setImageResource(R.drawable.userimage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	class MessageHolder{
		public TextView userNameTextView;
		public TextView lastTimeTextView;
		public TextView contentTextView;
		public TextView noticeTextView;//消息数目提示
		public ImageView headImg;
	}
}
