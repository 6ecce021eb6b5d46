// Stand-in for the Baidu map SDK: a marker icon (nothing is drawn).
package com.baidu.mapapi.map;

public final class BitmapDescriptor {
}
