// Stand-in for the AMap services SDK: a reverse-geocode answer.
package com.amap.api.services.geocoder;

public class RegeocodeResult {
	private RegeocodeAddress address;

	RegeocodeResult(RegeocodeAddress address) {
		this.address = address;
	}

	public RegeocodeAddress getRegeocodeAddress() {
		return address;
	}
}
