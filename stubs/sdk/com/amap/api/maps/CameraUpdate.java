// Stand-in for the AMap 3D map SDK: a camera move (nothing is drawn).
package com.amap.api.maps;

public final class CameraUpdate {
}
