// Stand-in for the Baidu location SDK: a fix from android.location.LocationManager, its address made from its coordinates.
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BDLocation {
	public static final int TypeGpsLocation = 61;
	public static final int TypeNetWorkLocation = 161;

	private Location fix;
	private String addrStr;

	BDLocation(Location fix, boolean needAddress) {
		this.fix = fix;
		if (needAddress)
			addrStr = String.format(Locale.US, "%.6f,%.6f", fix.getLatitude(), fix.getLongitude());
	}

	public String getTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(fix.getTime()));
	}

	public int getLocType() {
		// Only 61 or 161 can come out here. The Baidu SDK also reports other types, including
		// failure codes such as 62, 63 or 167.
		return LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? TypeGpsLocation : TypeNetWorkLocation;
	}

	public double getLatitude() {
		return fix.getLatitude();
	}

	public double getLongitude() {
		return fix.getLongitude();
	}

	public float getRadius() {
		return fix.getAccuracy();
	}

	public String getAddrStr() {
		return addrStr;
	}

	public float getSpeed() {
		return fix.getSpeed();
	}

	public int getSatelliteNumber() {
		return fix.getExtras() == null ? 0 : fix.getExtras().getInt("satellites");
	}

	public float getDirection() {
		return fix.getBearing();
	}

	public int getOperators() {
		return 0; // unknown operator
	}
}
