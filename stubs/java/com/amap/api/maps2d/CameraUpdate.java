// Stands in for the AMap 2D map SDK (com.amap.api.maps2d), a renderer: a plain stand-in that draws nothing:
// a camera move (target and zoom).
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;

public final class CameraUpdate {
	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
