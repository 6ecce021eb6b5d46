// Stand-in for the Baidu map SDK: a plain View (no renderer) holding its BaiduMap.
package com.baidu.mapapi.map;

import android.content.Context;
import android.view.View;

public class MapView extends View {
	private BaiduMap map = new BaiduMap();

	public MapView(Context context) {
		super(context);
	}

	public BaiduMap getMap() {
		return map;
	}
}
