package com.selsaro.FoodBeverage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import updateserver.UpdateServer;

/**
 * The start (README): launches the manifest's launcher activity with the update stand-in running,
 * follows the screens that the app opens and prints each with its texts. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/**
	 * Prints only visible views. TextViews and WebViews are printed as leaves; other view groups
	 * are walked.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof WebView) {
			System.out.println("  WebView: " + ((WebView) view).getUrl());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	@Test
	public void start() throws Exception {
		File site = Files.createTempDirectory("update-site").toFile();
		// Serves version 1.0, the same as the app shows, so the start screen moves on without an
		// update dialog.
		Files.write(new File(site, "update.json").toPath(),
				"{\"version\":\"1.0\",\"des\":\"\",\"url\":\"http://127.0.0.1:18080/tfoodhelper.apk\"}".getBytes("UTF-8"));
		HttpServer server = UpdateServer.start(site, 18080);
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			// Follows at most three screens and stops early when a screen starts nothing.
			for (int step = 0; step < 3 && launch != null; step++) {
				ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0).activityInfo;
				Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch)
						.setup().get();
				launch = null;
				// Waits up to 100 × 30 ms for the next screen, since the update check runs on its
				// own thread.
				for (int i = 0; i < 100 && launch == null; i++) {
					shadowOf(Looper.getMainLooper()).idle();
					launch = shadowOf(activity).getNextStartedActivity();
					Thread.sleep(30);
				}
				System.out.println(info.name);
				print(activity.getWindow().getDecorView());
			}
		} finally {
			server.stop(0);
		}
	}
}
