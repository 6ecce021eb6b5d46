// Stand-in for the AMap services SDK: a reverse-geocoded address.
package com.amap.api.services.geocoder;

public class RegeocodeAddress {
	private String formatAddress;

	RegeocodeAddress(String formatAddress) {
		this.formatAddress = formatAddress;
	}

	public String getFormatAddress() {
		return formatAddress;
	}
}
