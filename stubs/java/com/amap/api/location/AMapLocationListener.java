// Stands in for the AMap location SDK (com.amap.api.location), a device: a plain stand-in: what the code
// implements to receive a fix.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
