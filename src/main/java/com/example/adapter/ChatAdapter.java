/*
 * Renders chat messages in four layouts chosen by ChatItem type: text and image messages, each on
 * the right or left side. Right-side rows show the current user's avatar taken from
 * UserInfoShared, left-side rows the avatar path carried by the item, and every image loads
 * through Universal Image Loader with placeholders and rounded corners. Tapping the avatar of a
 * right text row, or the image of an image message, opens ChatAlbumActivity with the item's
 * network small and big image URLs.
 */
package com.example.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.item.ChatItem;
import com.example.shared_prefs.UserInfoShared;
import com.example.tuier.ChatAlbumActivity;
import com.example.tuier.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class ChatAdapter extends BaseAdapter {
	
	private ArrayList<ChatItem> list;
	private Activity activity;
	
	public ChatAdapter(ArrayList<ChatItem> list, Activity activity){
		this.list = list;
		this.activity = activity;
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
	 * getViewTypeCount returns ChatItem.TYPE_COUNT, so every item type must be below it for
	 * ListView to keep recycled rows apart by type.
	 */
	@Override
	public int getItemViewType(int posision) {
		return list!=null&&posision<list.size()?list.get(posision).getType():super.getItemViewType(posision);
	}
	
	@Override
	public int getViewTypeCount() {
		return ChatItem.TYPE_COUNT;
	}

	@SuppressLint("CutPasteId")
	@Override
	public View getView(final int posision, View convertView, ViewGroup parent) {
		// ListView only passes back a convertView of the same type as the position, so each case
		// can cast the tag to its own holder class.
		int type = getItemViewType(posision);
		switch (type) {
		case ChatItem.TYPE_RIGHT_WORD_TRUE:
			RightWordTrueHolder rightWordTrueHolder;
			if(convertView==null){
				convertView = activity.getLayoutInflater().inflate(R.layout.item_chat_right_word, null);
				rightWordTrueHolder = new RightWordTrueHolder();
				rightWordTrueHolder.rightTextView = (TextView)convertView.findViewById(R.id.right_text);
				rightWordTrueHolder.rightImageView = (ImageView)convertView.findViewById(R.id.user_image);
				convertView.setTag(rightWordTrueHolder);
			}else{
				rightWordTrueHolder = (RightWordTrueHolder)convertView.getTag();
			}
			
			rightWordTrueHolder.rightTextView.setText(list.get(posision).getContentWord());
			// The listener sits on the avatar view, not the text, and passes this item's network
			// image URLs under img_small_url and img_big_url.
			rightWordTrueHolder.rightImageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, ChatAlbumActivity.class);
					intent.putExtra("img_small_url", list.get(posision).getImgNetSmallUrl());
					intent.putExtra("img_big_url", list.get(posision).getImgNetBigUrl());
					activity.startActivity(intent);
				}
			});
			ImageLoader imageLoader = ImageLoader.getInstance();
			// The user's own avatar path is read from UserInfoShared on each bind and appended to
			// the image host prefix.
			String imageUrl = "http://img.example" + new UserInfoShared(activity).getUserImg();
			// Loading, empty URI and failure all show the userimage drawable; results are cached
			// in memory and on disk, and corners use radius 200, against 20 for the other party's
			// avatar.
			DisplayImageOptions options =
					new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.userimage)
					.showImageForEmptyUri(R.drawable.userimage)
					.showImageOnFail(R.drawable.userimage)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.displayer(new RoundedBitmapDisplayer(200))
					.build();
			imageLoader.displayImage(imageUrl, rightWordTrueHolder.rightImageView, options, null);
			break;
			
		case ChatItem.TYPE_LEFT_WORD_TRUE:
			LeftWordTrueHolder leftWordTrueHolder;
			if(convertView==null){
				convertView = activity.getLayoutInflater().inflate(R.layout.item_chat_left_word, null);
				leftWordTrueHolder = new LeftWordTrueHolder();
				leftWordTrueHolder.leftTextView = (TextView)convertView.findViewById(R.id.left_text);
				leftWordTrueHolder.leftImageView = (ImageView)convertView.findViewById(R.id.user_image);
				convertView.setTag(leftWordTrueHolder);
			}else{
				leftWordTrueHolder = (LeftWordTrueHolder)convertView.getTag();
			}
			leftWordTrueHolder.leftTextView.setText(list.get(posision).getContentWord());
			DisplayImageOptions options1 =
					new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.userimage)
					.showImageForEmptyUri(R.drawable.userimage)
					.showImageOnFail(R.drawable.userimage)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.displayer(new RoundedBitmapDisplayer(20))
					.build();
			// Left text rows take the avatar path from the message item instead of from the stored
			// user profile.
			String imageUrl1 = "http://img.example" + list.get(posision).getheadImg();
			ImageLoader imageLoader1 = ImageLoader.getInstance();
			imageLoader1.displayImage(imageUrl1, leftWordTrueHolder.leftImageView, options1, null);
			break;
			
		case ChatItem.TYPE_RIGHT_IMG_TRUE:
			RightImgTrueHolder rightImgTrueHolder = new RightImgTrueHolder();
			if(convertView==null){
				convertView = activity.getLayoutInflater().inflate(R.layout.item_chat_right_img, null);
				rightImgTrueHolder.img = (ImageView)convertView.findViewById(R.id.chat_image);
				rightImgTrueHolder.userImg = (ImageView)convertView.findViewById(R.id.user_image);
				convertView.setTag(rightImgTrueHolder);
			}else{
				rightImgTrueHolder = (RightImgTrueHolder)convertView.getTag();
			}
			
			rightImgTrueHolder.img.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, ChatAlbumActivity.class);
					intent.putExtra("img_small_url", list.get(posision).getImgNetSmallUrl());
					intent.putExtra("img_big_url", list.get(posision).getImgNetBigUrl());
					activity.startActivity(intent);
				}
			});
			
			ImageLoader imageLoader4 = ImageLoader.getInstance();
			ImageLoader imageLoader5 = ImageLoader.getInstance();
			String imageUrl4 = "http://img.example" + new UserInfoShared(activity).getUserImg();
			String imageUrl5 = "file://" + list.get(posision).getImgLocSmall();
			DisplayImageOptions options4 =
					new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.userimage)
					.showImageForEmptyUri(R.drawable.userimage)
					.showImageOnFail(R.drawable.userimage)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.displayer(new RoundedBitmapDisplayer(200))
					.build();
			// Message images use the addimage placeholder and a corner radius of 10, smaller than
			// either avatar radius.
			DisplayImageOptions options5 =
					new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.addimage)
					.showImageForEmptyUri(R.drawable.addimage)
					.showImageOnFail(R.drawable.addimage)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.displayer(new RoundedBitmapDisplayer(10))
					.build();
			// ImageLoader.getInstance() returns the same singleton both times, so the two
			// variables refer to one loader that fills the avatar and the message image
			// independently.
			imageLoader4.displayImage(imageUrl4, rightImgTrueHolder.userImg, options4, null);
			imageLoader5.displayImage(imageUrl5, rightImgTrueHolder.img, options5, null);
			break;
			
		case ChatItem.TYPE_LEFT_IMG_TRUE:
			LeftImgTrueHolder leftImgTrueHolder = new LeftImgTrueHolder();
			if(convertView==null){
				convertView = activity.getLayoutInflater().inflate(R.layout.item_chat_left_img, null);
				leftImgTrueHolder.img = (ImageView)convertView.findViewById(R.id.chat_image);
				leftImgTrueHolder.userImg = (ImageView)convertView.findViewById(R.id.user_image);
				convertView.setTag(leftImgTrueHolder);
			}else{
				leftImgTrueHolder = (LeftImgTrueHolder)convertView.getTag();
			}
			
			leftImgTrueHolder.img.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, ChatAlbumActivity.class);
					intent.putExtra("img_small_url", list.get(posision).getImgNetSmallUrl());
					intent.putExtra("img_big_url", list.get(posision).getImgNetBigUrl());
					activity.startActivity(intent);
				}
			});
			
			ImageLoader imageLoader2 = ImageLoader.getInstance();
			ImageLoader imageLoader3 = ImageLoader.getInstance();
			String imageUrl2 = "http://img.example" + list.get(posision).getheadImg();
			// Received images are loaded from the item's network small URL joined to the image
			// host prefix.
			String imageUrl3 = "http://img.example" + list.get(posision).getImgNetSmallUrl();
			DisplayImageOptions options2 =
					new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.userimage)
					.showImageForEmptyUri(R.drawable.userimage)
					.showImageOnFail(R.drawable.userimage)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.displayer(new RoundedBitmapDisplayer(20))
					.build();
			DisplayImageOptions options3 =
					new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.addimage)
					.showImageForEmptyUri(R.drawable.addimage)
					.showImageOnFail(R.drawable.addimage)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.displayer(new RoundedBitmapDisplayer(10))
					.build();
			imageLoader2.displayImage(imageUrl2, leftImgTrueHolder.userImg, options2, null);
			imageLoader3.displayImage(imageUrl3, leftImgTrueHolder.img, options3, null);
			break;
		}
		// A type matching none of the four cases returns convertView unchanged.
		return convertView;
	}
	
	/**
	 * Each holder is stored as the tag of its own layout, so the cast in getView matches the row's
	 * type.
	 */
	static class RightWordTrueHolder{
		public TextView rightTextView;
		public ImageView rightImageView;
	}
	static class LeftWordTrueHolder{
		public TextView leftTextView;
		public ImageView leftImageView;
	}
	static class RightImgTrueHolder{
		ImageView userImg;
		ImageView img;
	}
	static class LeftImgTrueHolder{
		ImageView userImg;
		ImageView img;
	}

}
