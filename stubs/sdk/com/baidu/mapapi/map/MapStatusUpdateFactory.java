// Stand-in for the Baidu map SDK: map status changes (nothing is drawn).
package com.baidu.mapapi.map;

public class MapStatusUpdateFactory {
	public static MapStatusUpdate newMapStatus(MapStatus status) {
		return new MapStatusUpdate();
	}
}
