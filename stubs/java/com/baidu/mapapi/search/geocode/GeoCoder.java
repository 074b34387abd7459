// Stands in for the Baidu search SDK (com.baidu.mapapi.search), whose geocoder is a server: a small
// replacement answering from the table in stubs.Places, on the main thread as the SDK calls back.
// Reverse geocoding gives the nearest place's address and city.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import stubs.Places;

public class GeoCoder {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		if (option == null || option.location == null) {
			return false;
		}
		final Places.Place place = Places.nearest(option.location.latitude, option.location.longitude);
		mainHandler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(new ReverseGeoCodeResult(place.address, place.city));
				}
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
	}
}
