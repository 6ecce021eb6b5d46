// Stand-in for the AMap services SDK: a forward-geocode answer (never made here).
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
