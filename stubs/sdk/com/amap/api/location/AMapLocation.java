// Stand-in for the AMap location SDK: a fix from android.location.LocationManager ("gps" or "lbs").
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	public AMapLocation(Location location) {
		super(location);
	}
}
