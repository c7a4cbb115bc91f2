package com.calmedor.mj.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.calmedor.mj.MJActivity;

public class Utils {

	/**
	 * type 2: 设备的mac地址
	 */
	public static String getDeviceInfo(int type) {
		if (type == 2) {
			return getWifiManager().getConnectionInfo().getMacAddress();
		}
		return "";
	}

	private static WifiManager getWifiManager() {
		return (WifiManager) MJActivity.getInstance().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
	}
}
