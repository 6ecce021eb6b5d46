// Stand-in for the Baidu map SDK: a map status change (nothing is drawn).
package com.baidu.mapapi.map;

public final class MapStatusUpdate {
}
