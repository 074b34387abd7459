/*
 * Row of page-indicator dots inside the boot layout: initPoint creates the dots and
 * setPointPosision highlights one of them.
 */
package com.example.my_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.tuier.R;

public class SplitePageView extends LinearLayout {
	private LinearLayout boot;
	private ImageView[] imgs;
	private int count = 1;

	public SplitePageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_splite_page, this);
		initValues();
	}

	private void initValues() {
		boot = this.findViewById(R.id.boot);
	}

	/**
	 * The first dot starts white with no padding; the others are grey with 10 pixels of left
	 * padding as spacing. Each call adds dots to boot.
	 */
	public void initPoint(Context context, int count) {
		imgs = new ImageView[count];
		this.count = count;
		for (int i=0;i<count;i++) {
			ImageView point = new ImageView(context);
			if(i==0){
				point.setImageResource(R.drawable.whitepoint);
				point.setPadding(0, 0, 0, 0);
			}else {
				point.setImageResource(R.drawable.greypoint);
				point.setPadding(10, 0, 0, 0);
			}
			imgs[i] = point;
			boot.addView(point);
		}
	}
	
	/**
	 * Positions are 1-based. With three dots, posision 2 turns imgs[1] white and the others grey,
	 * while 0 or a value above count turns every dot grey. Requires initPoint first, since imgs
	 * starts null.
	 */
	public void setPointPosision(int posision){
		for(int i=0; i<count; i++){
			if(posision == i + 1){
				imgs[i].setImageResource(R.drawable.whitepoint);
			}else{
				imgs[i].setImageResource(R.drawable.greypoint);
			}
		}
	}
}
