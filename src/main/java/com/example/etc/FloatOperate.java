/*
 * Maps a distance to a zoom value that steps down as the distance grows, from 18 below 100 to 4 at
 * 500000 and above.
 */
package com.example.etc;

public class FloatOperate {
	public static float getZoom(int dis){
		float zoom;
		// Adjacent bands share values, so the result changes only at 100, 500, 2000, 20000, 50000,
		// 100000 and 500000; e.g. 3000 gives 13 and negative inputs give 18.
		if(dis < 50){
			zoom = 18;
		} else if (dis >= 50 && dis < 100){
			zoom = 18;
		} else if (dis >= 100 && dis < 200){
			zoom = 17;
		} else if (dis >= 200 && dis < 500){
			zoom = 17;
		} else if (dis >= 500 && dis < 1000){
			zoom = 15;
		} else if (dis >= 1000 && dis < 2000){
			zoom = 15;
		} else if (dis >= 2000 && dis < 5000){
			zoom = 13;
		} else if (dis >= 5000 && dis < 10000){
			zoom = 13;
		} else if (dis >= 10000 && dis < 20000){
			zoom = 13;
		} else if (dis >= 20000 && dis < 25000){
			zoom = (float) 12.5;
		} else if (dis >= 25000 && dis < 50000){
			zoom = (float) 12.5;
		} else if (dis >= 50000 && dis < 100000){
			zoom = 12;
		} else if (dis >= 100000 && dis < 200000){
			zoom = 10;
		} else if (dis >= 200000 && dis < 500000){
			zoom = 10;
		} else 
			zoom = 4;
		return zoom;
	}
}
