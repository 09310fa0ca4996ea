package com.selsaro.FoodBeverage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private static final byte[] PACKAGE = "package bytes".getBytes(StandardCharsets.UTF_8);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;

	private void serve(String version, String packageName) throws Exception {
		Files.write(new File(folder.getRoot(), "update.json").toPath(), ("{\"version\":\"" + version
				+ "\",\"des\":\"修复打印\",\"url\":\"http://127.0.0.1:18080/" + packageName + "\"}")
				.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(folder.getRoot(), "tfoodhelper-1.0.10.apk").toPath(), PACKAGE);
		server = UpdateServer.start(folder.getRoot(), 18080);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Runs the main looper until the activity starts another one, as the app's threads answer. */
	static Intent nextStarted(Activity activity) throws InterruptedException {
		// Up to 500 × 20 ms = 10 s, idling the main looper so messages from the update thread are
		// handled.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no activity started");
	}

	private AlertDialog updateDialog() throws InterruptedException {
		for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void newerVersionShowsDescriptionAndUpgradeInstallsDownloadedPackage() throws Exception {
		serve("1.0.10", "tfoodhelper-1.0.10.apk");
		// Both download cases set mounted storage before the start screen is built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

		AlertDialog dialog = updateDialog();
		assertNotNull(dialog);
		// The description follows the fixed heading after a newline.
		assertEquals("更新内容如下：\n修复打印", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Intent install = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File file = new File(install.getData().getPath());
		// Saved under tfhelper/ on external storage, with the file name taken from the url.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "tfhelper/tfoodhelper-1.0.10.apk"), file);
		assertArrayEquals(PACKAGE, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void sameVersionOrServerDownOpensMainScreen() throws Exception {
		// No server yet: the check fails, 2012 is sent and the main screen opens.
		StartActivity down = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), nextStarted(down).getComponent().getClassName());

		// 1.0 is not newer than the app's version, so no dialog is shown.
		serve("1.0", "tfoodhelper-1.0.10.apk");
		StartActivity same = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), nextStarted(same).getComponent().getClassName());
	}

	@Test
	public void cancelOpensMainScreenAndFailedDownloadOpensBrowser() throws Exception {
		// 2.0 is newer, so the dialog shows; missing.apk is not served.
		serve("2.0", "missing.apk");
		StartActivity cancelled = Robolectric.buildActivity(StartActivity.class).setup().get();
		updateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted(cancelled).getComponent().getClassName());

		// Cleared so updateDialog() waits for the new screen's dialog, not the cancelled one.
		ShadowAlertDialog.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// A failed download opens the package url in the browser and finishes the start screen.
		Intent browser = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1:18080/missing.apk", browser.getDataString());
		assertTrue(activity.isFinishing());
	}
}
