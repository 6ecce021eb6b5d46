/*
 * Applies one fixed set of Baidu location options to a LocationClient.
 */
package com.lannotix.cloudapps.uitl;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/** 定位设置 */
public class MapUtil {

	/** 百度定位：打开GPS，国测局坐标（与高德一致），需要地址，每5秒定位一次 */
	public static void InitBaiduLocation(LocationClient client) {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("gcj02");
		option.setIsNeedAddress(true);
		// The scan span is in milliseconds, so 5000 gives the five-second interval.
		option.setScanSpan(5000);
		client.setLocOption(option);
	}
}
