package com.selsaro.FoodBeverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;

import com.beldavio.service.ListenIncomingService;
import com.selsaro.tfoodhelper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private String savedOpen() {
		// null means the state was never saved.
		return app.getSharedPreferences("PNCapture", Application.MODE_PRIVATE).getString("open", null);
	}

	private SettingActivity openSetting(MainActivity main) {
		main.findViewById(R.id.setting_btn).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
	}

	@Test
	public void openingTheSettingWithPermissionStartsListeningAndIsRemembered() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The main page loads url_main, which is this local address here.
		assertEquals("http://127.0.0.1:18081/", shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());

		SettingActivity setting = openSetting(main);
		// With nothing saved, the setting shows listening off (radio2).
		assertTrue(((RadioButton) setting.findViewById(R.id.radio2)).isChecked());
		setting.findViewById(R.id.radio1).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(ListenIncomingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("true", savedOpen());
		// A reopened setting reads the saved "true" and shows it as on.
		assertTrue(((RadioButton) openSetting(main).findViewById(R.id.radio1)).isChecked());

		// a new main screen starts listening again
		shadowOf(app).clearStartedServices();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(ListenIncomingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void deniedPermissionShowsTheDialog() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SettingActivity setting = openSetting(main);
		setting.findViewById(R.id.radio1).performClick();
		// the system's permission dialog covers the setting
		setting.onPause();
		assertFalse(setting.isFinishing());

		String[] asked = shadowOf(setting).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.READ_PHONE_STATE, asked[0]);
		// A denied result must show a dialog pointing to the system settings and start no service.
		setting.onRequestPermissionsResult(2, asked, new int[] { PackageManager.PERMISSION_DENIED });

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("系统的设置"));
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	@Test
	public void closingTheSettingStopsListening() {
		app.getSharedPreferences("PNCapture", Application.MODE_PRIVATE).edit().putString("open", "true").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SettingActivity setting = openSetting(main);
		assertTrue(((RadioButton) setting.findViewById(R.id.radio1)).isChecked());

		setting.findViewById(R.id.radio2).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(ListenIncomingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals("false", savedOpen());
		// Turning listening off also finishes the setting screen.
		assertTrue(setting.isFinishing());
	}

	@Test
	public void pageLoadErrorResetsToStartScreenWhoseRefreshChecksTheNetwork() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView webView = main.findViewById(R.id.webview);
		// Error -2 with this text stands in for a refused connection to the main page.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_CONNECTION_REFUSED", "http://127.0.0.1:18081/");

		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(main.isFinishing());
		StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
		View refresh = start.findViewById(R.id.flush_btn);
		// After a reset, refresh is shown even with the network up. Clicking it checks the network
		// and hides the button again.
		assertEquals(View.VISIBLE, refresh.getVisibility());

		refresh.performClick();
		assertEquals(View.GONE, refresh.getVisibility());
	}
}
