/*
 * Voice item view: an image whose background is either a static icon or a running animation, plus
 * a text showing progress.
 */
package com.example.my_view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.tuier.R;

public class VoiceView extends FrameLayout {

	private ImageView voiceImageView;
	private TextView progressTextView;
	public VoiceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.voice_view, this);
		progressTextView = this.findViewById(R.id.progress_text);
		voiceImageView = this.findViewById(R.id.voice_image);
	}
	
	/**
	 * The string "0" enables the image and hides the text. Any other value, for example "5",
	 * disables the image and shows that text.
	 */
	public void setProgress(String progress){
		if("0".equals(progress)){
			voiceImageView.setEnabled(true);
			progressTextView.setVisibility(View.GONE);
		}else{
			voiceImageView.setEnabled(false);
			progressTextView.setVisibility(View.VISIBLE);
			progressTextView.setText(progress);
		}
	}
	
	/**
	 * Passing false swaps in the static drawable, replacing the animation as the image's
	 * background.
	 */
	public void runAnim(boolean run){
		if(run){
			voiceImageView.setBackgroundResource(R.anim.voice_anim);
			((AnimationDrawable) voiceImageView.getBackground()).start();
		}else{
			voiceImageView.setBackgroundResource(R.drawable.voice);
		}
	}
	
	/**
	 * Sends the resource to the inner image instead of this container. That is the same view
	 * runAnim changes, so a later runAnim call replaces what is set here.
	 */
	@Override
	public void setBackgroundResource(int resid) {
		voiceImageView.setBackgroundResource(resid);
	}

}
