/*
 * Two-stage image viewer: a small preview is shown first, with a progress bar and loading text.
 * setImgBig then hides all three and reveals a TouchImageView that loads the full image. Both
 * loads go through the shared Universal Image Loader instance, using options built once in
 * initValues. No method here makes the preview visible again, so the switch to the big image is
 * one-way.
 */
package com.example.my_view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.tuier.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class LoadImageView extends FrameLayout {
	private ImageView imgSmall;
	private TouchImageView imgBig;
	private ProgressBar progressBar;
	private TextView loadingTextView;
	private ImageLoader imageLoader;
	private DisplayImageOptions optionsSmall;
	private DisplayImageOptions optionsBig;

	public LoadImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.load_image_view, this);
		initValues();
	}

	/**
	 * Must run after inflation, because the lookups need the inflated children.
	 */
	private void initValues() {
		imgSmall = this.findViewById(R.id.img_small);
		imgBig = this.findViewById(R.id.img_big);
		progressBar = this.findViewById(R.id.progressBar);
		loadingTextView = this.findViewById(R.id.loading_text);
		imageLoader = ImageLoader.getInstance();
		optionsSmall = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.defaultuserimg) // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.defaultuserimg)  // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.defaultuserimg)  // 设置图片加载或解码过程中发生错误显示的图片
				.resetViewBeforeLoading(true) // 设置图片在下载前是否重置，复位
				.imageScaleType(ImageScaleType.EXACTLY)         // 设置图片缩放方式：多余的部分会被裁剪掉
				.bitmapConfig(Bitmap.Config.RGB_565) // 图片的色彩:每像素所占的字节数
				.displayer(new FadeInBitmapDisplayer(300))  //显示渐入
				.build();
		// Differs from optionsSmall only in showing a blank drawable while loading. Empty and
		// failed loads still fall back to the default user image.
		optionsBig = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.blank) // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.defaultuserimg)  // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.defaultuserimg)  // 设置图片加载或解码过程中发生错误显示的图片
				.resetViewBeforeLoading(true) // 设置图片在下载前是否重置，复位
				.imageScaleType(ImageScaleType.EXACTLY)         // 设置图片缩放方式：多余的部分会被裁剪掉
				.bitmapConfig(Bitmap.Config.RGB_565) // 图片的色彩:每像素所占的字节数
				.displayer(new FadeInBitmapDisplayer(300))  //显示渐入
				.build();
	}

	/**
	 * The value goes straight to the ProgressBar, which clamps it to its own range. Nothing here
	 * ties it to the image loads.
	 */
	public void setProgress(int progress) {
		progressBar.setProgress(progress);
	}

	public void setImgSmall(String url) {
		imageLoader.displayImage(url, imgSmall, optionsSmall, null);
	}

	public void setImgBig(String url) {
		imgSmall.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		loadingTextView.setVisibility(View.GONE);
		imgBig.setVisibility(View.VISIBLE);
		imageLoader.displayImage(url, imgBig, optionsBig, null);
	}

	/**
	 * Listeners are attached to the big image rather than to this container, so clicks are handled
	 * only by the full-size image view.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		imgBig.setOnClickListener(l);
	}
	
}
