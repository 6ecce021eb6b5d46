// Stand-in for the AMap location SDK: the listener LocationManagerProxy hands each fix to.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
