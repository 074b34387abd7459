// Stands in for the AMap search SDK (com.amap.api.services), whose geocoder is a server: a small
// replacement answering from the table in stubs.Places, on the main thread as the SDK calls back.
// Geocoding gives the places of the query's city whose name or address holds the query; reverse
// geocoding gives the nearest place's address and city. rCode 0 is success.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import com.amap.api.services.core.LatLonPoint;

import stubs.Places;

public class GeocodeSearch {
	/** Coordinates in AMap's own (GCJ-02) system; the table makes no such difference. */
	public static final String AMAP = "autonavi";

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationNameAsyn(final GeocodeQuery query) {
		final List<GeocodeAddress> addresses = new ArrayList<GeocodeAddress>();
		for (Places.Place place : Places.geocode(query.getLocationName(), query.getCity())) {
			addresses.add(new GeocodeAddress(place.address, new LatLonPoint(place.latitude, place.longitude)));
		}
		mainHandler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onGeocodeSearched(new GeocodeResult(addresses), 0);
				}
			}
		});
	}

	public void getFromLocationAsyn(final RegeocodeQuery query) {
		final Places.Place place = Places.nearest(query.getPoint().getLatitude(), query.getPoint().getLongitude());
		mainHandler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onRegeocodeSearched(new RegeocodeResult(new RegeocodeAddress(place.address, place.city)), 0);
				}
			}
		});
	}
}
