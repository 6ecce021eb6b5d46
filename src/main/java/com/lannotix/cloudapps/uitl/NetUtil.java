/*
 * Reads the Wi-Fi adapter's MAC address through WifiManager.
 */
package com.lannotix.cloudapps.uitl;

import android.content.Context;
import android.net.wifi.WifiManager;

public class NetUtil {
	
	// 取WIFI网卡MAC地址
	public static String GetMacAddress(Context ctx)
	{
		WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Read fresh on each call; nothing is cached.
		return wifi.getConnectionInfo().getMacAddress();
	}
}
