// Stand-in for the Baidu location SDK: the options LocationClient reads.
package com.baidu.location;

public class LocationClientOption {
	boolean openGps = false;
	boolean needAddress = false;
	int scanSpan = 0; // below 1000: one fix per start()

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/**
	 * Baidu's own client returns fixes in this coordinate type; this stub ignores it.
	 */
	public void setCoorType(String coorType) {
		// fixes keep the coordinates the LocationManager reports
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
