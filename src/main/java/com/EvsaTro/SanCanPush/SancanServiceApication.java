/*
 * Starts the Yunba push SDK when the application is created, using the application context.
 */
package com.EvsaTro.SanCanPush;

import android.app.Application;

import io.yunba.android.manager.YunBaManager;

public class SancanServiceApication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// Init Yunba SDK
		YunBaManager.start(getApplicationContext());
	}
}
