// Stands in for the AMap 2D map SDK (com.amap.api.maps2d), a renderer: a plain stand-in that draws nothing:
// what the code implements to feed the map its position.
package com.amap.api.maps2d;

import android.location.Location;

public interface LocationSource {

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}

	void activate(OnLocationChangedListener listener);

	void deactivate();
}
