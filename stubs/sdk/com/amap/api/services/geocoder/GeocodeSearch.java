// Stand-in for the AMap services SDK: the reverse geocoder answers on the main looper with an address made from the coordinates.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.Locale;

public class GeocodeSearch {
	public static final String AMAP = "autonavi";

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private Handler handler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	/**
	 * Only the query's point is read, no request is made, and the result code is always 0.
	 */
	public void getFromLocationAsyn(RegeocodeQuery query) {
		final LatLonPoint point = query.getPoint();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onRegeocodeSearched(new RegeocodeResult(new RegeocodeAddress(String.format(Locale.US,
							"%.6f,%.6f", point.getLatitude(), point.getLongitude()))), 0);
			}
		});
	}
}
