// Stands in for the Baidu location SDK (com.baidu.location), a device: a plain stand-in: the request
// settings. Only the address type matters to it ("all" brings city and address).
package com.baidu.location;

public class LocationClientOption {
	String addrType;

	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setPriority(int priority) {
	}

	public void setScanSpan(int scanSpan) {
	}
}
