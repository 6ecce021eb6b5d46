// Stand-in for the AMap location SDK: fixes come from android.location.LocationManager.
package com.amap.api.location;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {
	private LocationManager manager;
	private Map<AMapLocationListener, LocationListener> fixListeners = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	// "lbs" is the SDK's mixed positioning (network and GPS); "gps" is GPS alone
	public void requestLocationUpdates(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		removeUpdates(listener);
		LocationListener fixListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location fix) {
				if (fixListeners.get(listener) != this)
					return; // removed while this fix was on its way
				AMapLocation location = new AMapLocation(fix);
				location.setProvider(LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? "gps" : "lbs");
				listener.onLocationChanged(location);
			}
		};
		fixListeners.put(listener, fixListener);
		// For "lbs" this asks for the network provider too. On a device without one,
		// LocationManager throws IllegalArgumentException here, which AMap's proxy does not.
		if (provider.equals("lbs"))
			manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, fixListener,
					Looper.getMainLooper());
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, fixListener,
				Looper.getMainLooper());
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener fixListener = fixListeners.remove(listener);
		if (fixListener != null)
			manager.removeUpdates(fixListener);
	}

	// GpsStatus APIs are gone from API 31: no satellite status here
	public boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return true;
	}

	public void removeGpsStatusListener(GpsStatus.Listener listener) {
	}
}
