// Stand-in for the AMap 3D map SDK: a marker icon (nothing is drawn).
package com.amap.api.maps.model;

public final class BitmapDescriptor {
}
