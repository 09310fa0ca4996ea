/*
 * Stand-in for the Yunba push SDK (not served by any reachable registry): only the members that
 * the app calls. The topics that this device holds on the push service are kept in the process;
 * a call fails as a real connection would while the SDK is not started or no network is connected.
 * Messages reach the app as the SDK delivers them: a broadcast
 * io.yunba.android.MESSAGE_RECEIVED_ACTION with the extras "topic" and "message".
 */
package io.yunba.android.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class YunBaManager {
	private static volatile boolean started = false;
	private static final Set<String> heldTopics = new LinkedHashSet<String>();

	public static void start(Context context) {
		started = true;
	}

	public static void subscribe(Context context, String[] topics, IMqttActionListener listener) {
		if (connected(context, listener)) {
			synchronized (heldTopics) {
				heldTopics.addAll(Arrays.asList(topics));
			}
			listener.onSuccess(token(null));
		}
	}

	public static void unsubscribe(Context context, String[] topics, IMqttActionListener listener) {
		if (connected(context, listener)) {
			synchronized (heldTopics) {
				heldTopics.removeAll(Arrays.asList(topics));
			}
			listener.onSuccess(token(null));
		}
	}

	public static void getTopicList(Context context, IMqttActionListener listener) {
		if (connected(context, listener)) {
			JSONObject result = new JSONObject();
			try {
				synchronized (heldTopics) {
					result.put("topics", new JSONArray(heldTopics));
				}
			} catch (Exception e) {
				// put with a non-null name does not fail
			}
			listener.onSuccess(token(result));
		}
	}

	private static boolean connected(Context context, IMqttActionListener listener) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (started && info != null && info.isConnected()) {
			return true;
		}
		listener.onFailure(token(null), new IllegalStateException(started ? "no network" : "not started"));
		return false;
	}

	private static IMqttToken token(final JSONObject result) {
		return new IMqttToken() {
			@Override
			public JSONObject getResult() {
				return result;
			}
		};
	}
}
