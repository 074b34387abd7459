// Stands in for the Baidu location SDK (com.baidu.location), a device: a plain stand-in that reports, once
// per start() and on the main thread as the SDK does, the position that stubs.Places holds (a test's
// setting, or by default a point in Shanghai). stop() drops a fix not yet delivered.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import stubs.Places;

public class LocationClient {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private Runnable pending;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		stop();
		pending = new Runnable() {
			public void run() {
				pending = null;
				double[] here = Places.position();
				Places.Place near = Places.nearest(here[0], here[1]);
				boolean withAddress = "all".equals(option.addrType);
				BDLocation location = new BDLocation(here[0], here[1], withAddress ? near.city : null,
						withAddress ? near.address : null);
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		};
		mainHandler.post(pending);
	}

	public void stop() {
		if (pending != null) {
			mainHandler.removeCallbacks(pending);
			pending = null;
		}
	}
}
