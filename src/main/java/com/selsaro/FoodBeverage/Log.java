package com.selsaro.FoodBeverage;

// 日志输出

public class Log {
	private static final String TAG = "tfoodhelper";

	public static void d(String msg) {
		android.util.Log.d(TAG, msg);
	}

	/**
	 * Writes exactly as d does, under the same tag.
	 */
	public static void d1(String msg) {
		android.util.Log.d(TAG, msg);
	}
}
