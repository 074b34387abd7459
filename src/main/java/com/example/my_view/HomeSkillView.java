/*
 * Compound view that inflates view_home_skill into itself and shows one skill as an image above a
 * label. The image comes either from a resource id or from a remote path loaded through Universal
 * Image Loader. The label text is also kept in a field, so getText returns the last value passed
 * to setText.
 */
package com.example.my_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.tuier.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class HomeSkillView extends FrameLayout {
	private ImageView skillImageView;
	private TextView skillTextView;
	private String skill;

	public HomeSkillView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_home_skill, this);
		initValues();
	}

	private void initValues() {
		skillImageView = this.findViewById(R.id.skill_img);
		skillTextView = this.findViewById(R.id.skill_text);
	}

	@SuppressWarnings("deprecation")
	public void setImgUrl(String url) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		// The argument is appended to a fixed host prefix, so callers pass a path rather than a
		// full address.
		String imageUrl = "http://images.example" + url;
		// Options are rebuilt on every call. One placeholder covers loading, empty and failed
		// loads, and the rounded displayer uses a corner radius of 200 pixels.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.userimage)      // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.userimage)  // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.userimage)       // 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(true)                        // 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true)                         // 设置下载的图片是否缓存在SD卡中
				.displayer(new RoundedBitmapDisplayer(200))  // 设置成圆角图片
				.build();                                 // 创建配置过得DisplayImageOption对象
	    imageLoader.displayImage(imageUrl, skillImageView, options, null);
	}

	public void setImgResource(int resId) {
		skillImageView.setImageResource(resId);
	}

	public void setText(String skill) {
		this.skill = skill;
		skillTextView.setText(skill);
	}

	public String getText() {
		return skill;
	}

}
