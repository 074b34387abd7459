// Stands in for the Baidu location SDK (com.baidu.location), a device: a plain stand-in: what the code
// implements to receive a fix.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
