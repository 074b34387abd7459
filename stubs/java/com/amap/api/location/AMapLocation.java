// Stands in for the AMap location SDK (com.amap.api.location), a device: a plain stand-in: a fix, with the city
// and address of the place nearest to it (see stubs.Places).
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private final String city;
	private final String address;

	AMapLocation(double latitude, double longitude, String city, String address) {
		super("lbs");
		setLatitude(latitude);
		setLongitude(longitude);
		setTime(System.currentTimeMillis());
		this.city = city;
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public String getAddress() {
		return address;
	}
}
