// Stand-in for the Baidu map SDK: nothing to initialise without the renderer.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	public static void initialize(Context context) {
	}
}
