package com.selsaro.FoodBeverage;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// 网络工具

public class HttpGetUtils {

	/**
	 * 判断当前是否联网
	 */
	public static boolean isOpenNetwork(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		// No active network gives null, which counts as offline, and so does a network that is
		// still connecting.
		return networkInfo != null && networkInfo.isConnected();
	}
}
