// Stand-in for the AMap 3D map SDK: a marker kept by AMap.
package com.amap.api.maps.model;

public class Marker {
	private LatLng position;
	private String title;

	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}
}
