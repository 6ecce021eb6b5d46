// Stand-in for the AMap 3D map SDK: marker icons (nothing is drawn).
package com.amap.api.maps.model;

public class BitmapDescriptorFactory {
	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor();
	}
}
