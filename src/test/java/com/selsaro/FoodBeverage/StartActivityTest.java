package com.selsaro.FoodBeverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.selsaro.tfoodhelper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	/**
	 * Also used by PushTest. A null active network makes isOpenNetwork false, and a connected
	 * Wi-Fi info makes it true.
	 */
	public static void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	@Test
	public void onlineShowsVersionAndHidesRefresh() {
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

		// Robolectric's default network is connected, so the online case needs no setNetwork call.
		assertEquals("版本V1.0", ((TextView) activity.findViewById(R.id.servison_tv)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.flush_btn).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.error_textview).getVisibility());
	}

	@Test
	public void offlineShowsRefreshUntilNetworkIsBack() {
		setNetwork(false);
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		View refresh = activity.findViewById(R.id.flush_btn);
		assertEquals(View.VISIBLE, refresh.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.error_textview).getVisibility());

		// Refresh re-checks the network; while still offline the button stays visible.
		refresh.performClick();
		assertEquals(View.VISIBLE, refresh.getVisibility());

		setNetwork(true);
		refresh.performClick();
		assertEquals(View.GONE, refresh.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.error_textview).getVisibility());
	}

	@Test
	public void backTwiceLeaves() {
		setNetwork(false);
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		// The first back is consumed and keeps the screen; the second finishes it.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}
}
