/*
 * Full-size overlay with a loading state (animated image plus message) and an error state,
 * switched by show, setError and cancel on the root layout. The animation is started in the
 * constructor and never stopped here. cancel only hides the root.
 */
package com.example.my_view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.tuier.R;

public class LoadingBar extends FrameLayout {
	private RelativeLayout boot;
	private RelativeLayout loadingLayout;
	private ImageView loadImageView;
	private TextView loadTextView;
	private TextView errorTextView;
	/**
	 * Background colours for setBackground. LIGHT has zero alpha, so the overlay becomes
	 * transparent; DARK is fully opaque.
	 */
	public static final int LIGHT = 0x00000000;
	public static final int DARK = 0xfff0f0f5;

	/**
	 * Casts the loading image's background to AnimationDrawable and starts it. The layout must
	 * therefore give that image an animation-list background, or construction throws
	 * ClassCastException.
	 */
	public LoadingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.loading_view, this);
		boot = this.findViewById(R.id.boot);
		loadingLayout = this.findViewById(R.id.loading_layout);
		loadImageView = this.findViewById(R.id.loading_image);
		loadTextView = this.findViewById(R.id.msg_text);
		errorTextView = this.findViewById(R.id.error_text);
		((AnimationDrawable) loadImageView.getBackground()).start();
		// swallow clicks so they don't reach views underneath
		boot.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
			}
			
		});
	}

	public void setMsg(String msg) {
		loadTextView.setText(msg);
	}

	/**
	 * Forces the DARK background and replaces any colour set through setBackground. show does not
	 * restore the earlier colour.
	 */
	public void setError(String error) {
		boot.setVisibility(View.VISIBLE);
		boot.setBackgroundColor(DARK);
		loadingLayout.setVisibility(View.GONE);
		errorTextView.setVisibility(View.VISIBLE);
		errorTextView.setText(error);
	}
	
	/**
	 * Resets the inner state from the error view back to loading, so it is needed after setError,
	 * not just after cancel.
	 */
	public void show(){
		boot.setVisibility(View.VISIBLE);
		errorTextView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
	}
	
	public void cancel(){
		boot.setVisibility(View.GONE);
	}
	
	public void setBackground(int color){
		boot.setBackgroundColor(color);
	}
	
}
