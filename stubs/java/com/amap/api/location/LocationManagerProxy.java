// Stands in for the AMap location SDK (com.amap.api.location), a device: a plain stand-in that reports, once per
// request and on the main thread as the SDK does, the position that stubs.Places holds (a test's
// setting, or by default a point in Shanghai), with the city and address of the nearest place.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import stubs.Places;

public class LocationManagerProxy {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<AMapLocationListener, Runnable> pending = new HashMap<AMapLocationListener, Runnable>();

	private LocationManagerProxy() {
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy();
	}

	public void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		removeUpdates(listener);
		Runnable fix = new Runnable() {
			public void run() {
				pending.remove(listener);
				double[] here = Places.position();
				Places.Place near = Places.nearest(here[0], here[1]);
				listener.onLocationChanged(new AMapLocation(here[0], here[1], near.city, near.address));
			}
		};
		pending.put(listener, fix);
		mainHandler.post(fix);
	}

	public void removeUpdates(AMapLocationListener listener) {
		Runnable fix = pending.remove(listener);
		if (fix != null) {
			mainHandler.removeCallbacks(fix);
		}
	}

	public void destroy() {
		for (Runnable fix : pending.values()) {
			mainHandler.removeCallbacks(fix);
		}
		pending.clear();
	}
}
