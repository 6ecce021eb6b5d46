// Stand-in for the Baidu location SDK: fixes come from android.location.LocationManager.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private LocationManager manager;
	private LocationClientOption option = new LocationClientOption();
	private List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started = false;

	private LocationListener fixListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location fix) {
			if (!started)
				return;
			if (option.scanSpan < 1000)
				stop();
			BDLocation location = new BDLocation(fix, option.needAddress);
			for (BDLocationListener listener : listeners) {
				listener.onReceiveLocation(location);
			}
		}
	};

	public LocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
		// On a device without a network provider this throws IllegalArgumentException, which
		// Baidu's client does not.
		manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, option.scanSpan, 0, fixListener,
				Looper.getMainLooper());
		if (option.openGps)
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.scanSpan, 0, fixListener,
					Looper.getMainLooper());
	}

	public void stop() {
		started = false;
		manager.removeUpdates(fixListener);
	}
}
