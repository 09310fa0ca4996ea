/*
 * Stand-in for the listener that the Yunba push SDK ships (not served by any reachable registry):
 * only the members that the app calls.
 */
package org.eclipse.paho.client.mqttv3;

public interface IMqttActionListener {
	void onSuccess(IMqttToken asyncActionToken);

	void onFailure(IMqttToken asyncActionToken, Throwable exception);
}
