/*
 * Stand-in for the token that the Yunba push SDK ships (not served by any reachable registry):
 * only the members that the app calls. getResult() is the SDK's answer as JSON.
 */
package org.eclipse.paho.client.mqttv3;

import org.json.JSONObject;

public interface IMqttToken {
	JSONObject getResult();
}
