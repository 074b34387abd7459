/*
 * Reads the activity's display width and height in pixels once, at construction; the getters
 * return those stored values.
 */
package com.example.etc;

import android.app.Activity;
import android.util.DisplayMetrics;

public class GetScreenInfo {
	private int W;
	private int H;
	public GetScreenInfo(Activity activity){
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		W = dm.widthPixels;
		H = dm.heightPixels;
	}
	public int getWidth(){
		return W;
	}
	public int getHeight(){
		return H;
	}
}
