// Stands in for the Baidu map SDK (com.baidu.mapapi): the stand-ins need no setting up.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	public static void initialize(Context context) {
	}
}
