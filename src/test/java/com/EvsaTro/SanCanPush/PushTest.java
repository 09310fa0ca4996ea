package com.EvsaTro.SanCanPush;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.selsaro.FoodBeverage.StartActivityTest.setNetwork;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.selsaro.FoodBeverage.MainActivity;
import com.selsaro.tfoodhelper.R;

import io.yunba.android.manager.YunBaManager;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Delivers a message as the Yunba SDK does. */
	private void push(String message) {
		Intent intent = new Intent("io.yunba.android.MESSAGE_RECEIVED_ACTION");
		intent.putExtra("topic", "shop");
		intent.putExtra("message", message);
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The topics that the push service holds for this device. */
	private List<String> held() {
		final List<String> topics = new ArrayList<>();
		YunBaManager.getTopicList(app, new IMqttActionListener() {
			@Override
			public void onSuccess(IMqttToken token) {
				JSONArray array = token.getResult().optJSONArray("topics");
				for (int i = 0; i < array.length(); i++) {
					topics.add(array.optString(i));
				}
			}

			@Override
			public void onFailure(IMqttToken token, Throwable exception) {
				throw new AssertionError(exception);
			}
		});
		return topics;
	}

	/**
	 * Calls a bridge method by name, as page script would. The first public method with that name
	 * is used, so overloads are not told apart.
	 */
	private Object page(MainActivity main, String method, Object... args) throws Exception {
		Object bridge = shadowOf((WebView) main.findViewById(R.id.webview)).getJavascriptInterface("ThreeFoodPush");
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(method)) {
				// PushInterface is a private class, so even its public methods need setAccessible
				// to be invoked from here.
				m.setAccessible(true);
				return m.invoke(bridge, args);
			}
		}
		throw new AssertionError(method);
	}

	@Test
	public void orderMessageShowsNotificationWithSoundUnlessSoundTypeIsOne() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// sound_type 1 gives no notification at all. Any other value notifies with sound and
		// vibration.
		push("{\"status\":1,\"title\":\"新订单\",\"content\":\"3号桌\",\"sound_type\":1}");
		assertEquals(0, shadowOf(nm).size());

		push("{\"status\":1,\"title\":\"新订单\",\"content\":\"3号桌\",\"sound_type\":2}");
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("新订单", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("3号桌", notification.extras.getString(Notification.EXTRA_TEXT));
		// Checks the sound by resource id, and on the next line that this id is
		// R.raw.notify_sound.
		assertEquals(Uri.parse("android.resource://com.selsaro.tfoodhelper/2130968577"), notification.sound);
		assertEquals(2130968577, R.raw.notify_sound);
		// Vibrate pattern: start at once, vibrate 1000 ms, pause 1000 ms, vibrate 1000 ms.
		assertArrayEquals(new long[] { 0, 1000, 1000, 1000 }, notification.vibrate);
	}

	@Test
	public void messageThatIsNoJsonObjectIsDropped() {
		// A JSON array, a bare number and null must all be ignored without throwing.
		push("[1]");
		push("7");
		push(null);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void customContentReachesThePage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// custom_content is itself a JSON string. The page gets it unparsed, quoted once more by
		// callBackJs.
		push("{\"custom_content\":\"{\\\"order\\\":7}\"}");
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("javascript:onPushMessage(" + JSONObject.quote("{\"order\":7}") + ")",
				shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void statusThreeAndFourSubscribeAndUnsubscribeUpdatedTopics() {
		// Blank and null entries must not stop the valid topics from being subscribed.
		push("{\"status\":3,\"updated_topic\":[\"s-a\",\"\",null,\"s-b\"]}");
		assertTrue(held().containsAll(List.of("s-a", "s-b")));

		// status 4 removes only the listed topics and leaves s-b held.
		push("{\"status\":4,\"updated_topic\":[\"s-a\"]}");
		assertFalse(held().contains("s-a"));
		assertTrue(held().contains("s-b"));
	}

	@Test
	public void pageTopicCallsAddCoverAndRemoveTopicsAndRaiseVolume() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		page(main, "subscribeTopics", "[\"p-a\",\"p-b\"]", true);
		assertTrue(held().containsAll(List.of("p-a", "p-b")));

		// false replaces the held topics, so p-a goes and the blank entry is not kept. The list
		// must match in order.
		page(main, "subscribeTopics", "[\"p-b\",\"\",\"p-c\"]", false);
		assertEquals(List.of("p-b", "p-c"), held());

		page(main, "unsubscribeTopics", "[\"p-c\"]");
		assertEquals(List.of("p-b"), held());

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 1, 0);
		page(main, "startPush");
		// startPush raises the notification volume to half the maximum, by integer division.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) / 2,
				audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
	}

	/** Moves the clock on and lets the retry thread handle what is then due, and what that sends. */
	private void advance(int seconds) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		Looper looper = null;
		for (int i = 0; i < 250 && looper == null; i++) {
			Thread.sleep(i == 0 ? 0 : 20);
			for (Looper each : ShadowLooper.getAllLoopers()) {
				if (each.getThread() == TFSubscribeFailRetryThread.getInstance()) {
					looper = each;
				}
			}
		}
		for (int round = 0; round < 2; round++) {
			CountDownLatch done = new CountDownLatch(1);
			// A posted runnable runs after everything queued before it, so its countdown proves
			// the queue drained up to that point.
			new Handler(looper).post(done::countDown);
			assertTrue(done.await(5, TimeUnit.SECONDS));
		}
	}

	@Test
	public void failedTopicCallsAreRetriedThreeTimesWithPendingListsMergedAndKeptApart() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		advance(0); // the retry thread is up before it gets work
		setNetwork(false);
		push("{\"status\":3,\"updated_topic\":[\"r-dropped\"]}");
		// Offline, the first try and the retries after 3, 5 and 60 s all fail. After three retries
		// the request is dropped, so coming online later does not subscribe r-dropped.
		advance(0);
		advance(3);
		advance(5);
		advance(60);
		setNetwork(true);
		advance(60);
		assertFalse(held().contains("r-dropped"));

		setNetwork(false);
		// Offline, this unsubscribe fails and waits in the pending list for a retry.
		page(main, "unsubscribeTopics", "[\"r-both\"]");
		advance(0);
		advance(3);
		// asked for subscribe, r-both leaves the pending unsubscribe list; the two requests merge
		push("{\"status\":3,\"updated_topic\":[\"r-both\"]}");
		push("{\"status\":3,\"updated_topic\":[\"r-new\"]}");
		advance(0);
		setNetwork(true);
		// Online again, the merged subscribe for r-both and r-new succeeds on the next retry.
		advance(3);
		advance(5);
		assertTrue(held().containsAll(List.of("r-both", "r-new")));
	}
}
