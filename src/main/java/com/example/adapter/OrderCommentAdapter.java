/*
 * Feeds a list widget with order reviews, drawing each OrderCommentItem according to its type:
 * type 0 gets a full review row and every other type gets an empty placeholder row. getCount,
 * getItem and getItemViewType all read the same list. Because getItemViewType reports the item's
 * type, the list recycles rows per type, so each reused view carries the holder its branch put in
 * the tag. Reviewer avatars are fetched through the shared ImageLoader singleton.
 */
package com.example.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.etc.StringOperate;
import com.example.item.OrderCommentItem;
import com.example.tuier.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class OrderCommentAdapter extends BaseAdapter {
	/**
	 * Backing data; when null, getCount reports 0 and getItem returns null.
	 */
	private ArrayList<OrderCommentItem> list;
	private Activity activity;

	public OrderCommentAdapter(ArrayList<OrderCommentItem> list,
			Activity activity) {
		this.list = list;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int posision) {
		// Positions past the end yield null instead of an exception.
		return list != null && posision < list.size() ? list.get(posision)
				: null;
	}

	@Override
	public long getItemId(int posision) {
		return posision;
	}

	@Override
	public int getItemViewType(int posision) {
		// Out-of-range positions fall back to BaseAdapter's default type, so the list is never
		// indexed past its end.
		return list != null && posision < list.size() ? list.get(posision)
				.getType() : super.getItemViewType(posision);
	}

	@Override
	public int getViewTypeCount() {
		// The list sizes its recycle pools from this, so every getType value must lie in 0..5;
		// getView itself only tells 0 apart from the rest.
		return 6;
	}

	@SuppressWarnings("unused")
	@Override
	public View getView(int posision, View convertView, ViewGroup parent) {
		CommentHolder holder;
		NullHolder nHolder;
		// getItemViewType returns this same type, so a recycled convertView reaching a branch was
		// built by that branch, and its tag can be cast to that branch's holder.
		int type = list.get(posision).getType();
		switch (type) {
		case 0:
			holder = new CommentHolder();
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.order_comment_item, null);
				holder.contentTextView = (TextView) convertView
						.findViewById(R.id.comment_text);
				holder.createTimeTextView = (TextView) convertView
						.findViewById(R.id.comment_time_text);
				holder.phoneNumTextView = (TextView) convertView
						.findViewById(R.id.comment_phone_num_text);
				holder.commenterImageView = (ImageView) convertView
						.findViewById(R.id.comment_img);
				holder.commentStarTextView = (TextView) convertView
						.findViewById(R.id.comment_star_text);
				convertView.setTag(holder);
			} else {
				holder = (CommentHolder) convertView.getTag();
			}
			String commentStar = list.get(posision).getCommentStar();
			String content = list.get(posision).getContent();
			String commenterNickname = list.get(posision).getNickname();
			String commenterPhoneNum=list.get(posision).getBuyerMobile();
			String commentTime = list.get(posision).getCommentTime();
			
			// Server rating codes good, middle, bad and default are swapped for display labels;
			// any other value is shown as received.
			if ("good".equals(commentStar)) {
				commentStar = "好评";
			} else if ("middle".equals(commentStar)) {
				commentStar = "中评";
			} else if ("bad".equals(commentStar)) {
				commentStar = "差评";
			} else if ("default".equals(commentStar)) {
				commentStar = "默认好评";
			}
			// When StringOperate.notNull rejects the content, a fixed placeholder message is shown
			// instead.
			if (!StringOperate.notNull(content)) {
				content = "没有评价描述";
			}
			// 无昵称时显示打码的手机号
			if(!StringOperate.notNull(commenterNickname)){
				// Keeps characters 0-2 and 8-10 and stars the middle, so 12345678901 becomes
				// 123*****901; the number must have at least 11 characters or substring throws.
				commenterNickname = commenterPhoneNum.substring(0, 3) + "*****"
						+ commenterPhoneNum.substring(8, 11);
			}
			holder.commentStarTextView.setText(commentStar);
			holder.contentTextView.setText(content);
			holder.createTimeTextView.setText(commentTime);
			holder.phoneNumTextView.setText(commenterNickname);
			// 来实现头像展示

			ImageLoader imageLoader = ImageLoader.getInstance();
			// The item's image value is appended to the fixed image host to form the full URL.
			String imageUrl = "http://d.app.example"
					+ list.get(posision).getImg();

			// Options are rebuilt on every bind: the default avatar shows while loading, for an
			// empty URI and on failure, bitmaps are cached in memory only, and corners are rounded
			// with radius 20.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.userimage)
					.showImageForEmptyUri(R.drawable.userimage)
					.showImageOnFail(R.drawable.userimage).cacheInMemory(true)
					.cacheOnDisc(false)
					.displayer(new RoundedBitmapDisplayer(20)).build();
			imageLoader.displayImage(imageUrl, holder.commenterImageView,
					options, null);
			break;

		default:
			// Placeholder rows carry an empty holder that exists only so the tag is set.
			nHolder = new NullHolder();
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.item_null, null);
				convertView.setTag(nHolder);
			} else {
				nHolder = (NullHolder) convertView.getTag();

			}
			break;
		}
		return convertView;
	}

	class NullHolder {
	}

	class CommentHolder {
		public TextView commentStarTextView;
		public TextView contentTextView;
		public TextView createTimeTextView;
		public TextView phoneNumTextView;
		public ImageView commenterImageView;
	}
}
