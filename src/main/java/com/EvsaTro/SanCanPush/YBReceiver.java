/*
 * Handles push broadcasts from the YunBa client by parsing the "message" extra as a JSON object
 * and acting on its fields. A custom_content string goes through mHandler to
 * MainActivity.callBackJs. A sound_type field sets two instance flags. The status field then
 * chooses between posting a notification through notifyMsg, subscribing to topics or unsubscribing
 * from them. Failed subscribe or unsubscribe calls are handed to ThreeFoodPushConstant.retry, and
 * JSON errors are only logged.
 */
package com.EvsaTro.SanCanPush;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.selsaro.FoodBeverage.MainActivity;
import com.selsaro.tfoodhelper.R;

import io.yunba.android.manager.YunBaManager;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressWarnings("deprecation")
public class YBReceiver extends BroadcastReceiver {
	/**
	 * Values of the message's status field that the switch in onReceive acts on; any other value,
	 * including the default -1, does nothing.
	 */
	private static final int mOrderNotice = 1;
	private static final int mSubscribeTopics = 3;
	private static final int mUnsubscribeTopics = 4;
	/**
	 * Both flags start true and are changed only by sound_type; they stay on this instance, and
	 * notifyMsg reads isVibrate directly rather than taking it as an argument.
	 */
	private boolean isplaysound = true;
	private boolean isVibrate = true;
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			String data = (String) msg.obj;
			MainActivity.callBackJs(data);
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isMessageArrived = "io.yunba.android.MESSAGE_RECEIVED_ACTION".equals(intent.getAction());
		try {
			if (isMessageArrived && context != null && intent != null) {
				String topic = null;
				String title = null;
				String content = null;
				String message = intent.getStringExtra("message");
				topic = intent.getStringExtra("topic");
				ThreeFoodPushConstant.d("topic:" + topic + "  message:" + message);
				// Stays -1 when the message has no status, so the switch matches no case.
				int status = -1;
				// A JSON array, a literal or an absent message throws JSONException, caught below.
				JSONTokener jsonParser = new JSONTokener(message == null ? "" : message);
				JSONObject object = new JSONObject(jsonParser);
				//自定义内容
				if (!object.isNull("custom_content")) {
					String customContent = object.getString("custom_content");
					if (customContent != null) {
						Message msMessage = Message.obtain();
						msMessage.obj = customContent;
						mHandler.sendMessage(msMessage);
					}
				
				} 
				// A sound_type of 1 clears both flags and 2 sets both; any other value leaves them
				// as they were.
				if (!object.isNull("sound_type")) {
					if (object.getInt("sound_type") == 1) {
						isplaysound = false;
						isVibrate = false;
					}
					else if (object.getInt("sound_type")==2) {
						isplaysound = true;
						isVibrate = true;
					}
				} 
				
                if (!object.isNull("status")) {
                    status = object.getInt("status");
                }
                switch (status){
                case mOrderNotice:
                    if (!object.isNull("title")){
                        title = object.getString("title");
                    }
                    if (!object.isNull("content")) {
                        content = object.getString("content");
                    }
                    // Because the notification is posted only when isplaysound is true, sound_type
                    // 1 suppresses the whole notification, not just its sound. When it is posted,
                    // issound is therefore always true.
                    if (isplaysound) {
                    	this.notifyMsg(context,title,content,isplaysound);
					}
                   
                    break;
                case mSubscribeTopics:
                    if (!object.isNull("updated_topic")) {
                        JSONArray updateTopics = object.getJSONArray("updated_topic");
                        if (updateTopics != null && updateTopics.length() != 0) {
                        	// Compacts the array, dropping null and empty entries: ["a", "", null,
                        	// "b"] fills subTopics with a and b, so k is 2 and topics becomes [a,
                        	// b]. If every entry is dropped, subscribe is still called with an
                        	// empty array.
                        	int len =  updateTopics.length();
                            String subTopics[] = new String[len];
    						int k = 0;
                            for (int i=0; i<len; i++) {
                                String subTopic = null;
                                if (!updateTopics.isNull(i) && !(subTopic = updateTopics.getString(i)).equals(""))
                                    subTopics[k++] = subTopic;
                                
                            }
                            final String[] topics = new String[k];
                            for (int index = 0; index < k; index++)
                            	topics[index] = subTopics[index];
                            // The listener can run after onReceive returns, so it keeps the
                            // application context rather than the receiver's context.
                            final Context passContext = context.getApplicationContext();
                            
                            YunBaManager.subscribe(context, topics, new IMqttActionListener() {
								
								@Override
								public void onSuccess(IMqttToken arg0) {
									ThreeFoodPushConstant.d("push subscirbe sucess");
								}
								
								@Override
								public void onFailure(IMqttToken arg0, Throwable arg1) {
									// The failed topics are passed on with the subscribe retry
									// code.
									ThreeFoodPushConstant.retry(passContext, topics, ThreeFoodPushConstant.cSubscribeRetry);
								}
							});

                       }
                    }
                    break;
                // Mirrors the subscribe case, but calls unsubscribe and passes the unsubscribe
                // retry code on failure.
                case mUnsubscribeTopics:
                    if (!object.isNull("updated_topic")) {
                        JSONArray updateTopics = object.getJSONArray("updated_topic");
                        if (updateTopics != null && updateTopics.length() != 0) {
                        	int len =  updateTopics.length();
                            String subTopics[] = new String[len];
    						int k = 0;
                            for (int i=0; i<len; i++) {
                                String subTopic = null;
                                if (!updateTopics.isNull(i) && !(subTopic = updateTopics.getString(i)).equals(""))
                                    subTopics[k++] = subTopic;
                                
                            }
                            final String[] topics = new String[k];
                            for (int index = 0; index < k; index++)
                            	topics[index] = subTopics[index];
                            final Context passContext = context.getApplicationContext();
                            YunBaManager.unsubscribe(context, topics, new IMqttActionListener() {
								
								@Override
								public void onSuccess(IMqttToken arg0) {
									ThreeFoodPushConstant.d("push unsubscirbe sucess");
								}
								
								@Override
								public void onFailure(IMqttToken arg0, Throwable arg1) {
									ThreeFoodPushConstant.retry(passContext, topics, ThreeFoodPushConstant.cUnsubscribeRetry);
								}
							});
                        }
                    }
                    break;
                }
              
			}
		} catch (JSONException ex) {
			ThreeFoodPushConstant.d("ser:" + ex.toString());
		}
	}

	/**
	 * Posts one notification under the fixed id cNotifyId, so each new order notice replaces the
	 * one before it; tapping it opens MainActivity.
	 */
	@SuppressWarnings("deprecation")
	private void notifyMsg(Context context, String title, String content,
			boolean issound) {
		try {
			// Starts after 0 ms, vibrates for 1000 ms, pauses for 1000 ms, then vibrates for 1000
			// ms.
			long[] pattern = { 0, 1000, 1000, 1000 };
			Uri soundUri = Uri
					.parse("android.resource://" + context.getPackageName()
							+ "/" + R.raw.notify_sound);
			Intent intent = new Intent(context, MainActivity.class);
			// NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP with
			// SINGLE_TOP brings an existing MainActivity forward instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent from here
			// before creating this one.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					intent, PendingIntent.FLAG_CANCEL_CURRENT);
			NotificationManager notifyManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context);
			builder.setContentText(content);
			builder.setSmallIcon(R.drawable.threefoodservice_notify_small_icon);
			builder.setLargeIcon(BitmapFactory.decodeResource(
					context.getResources(), R.drawable.ic_lanch));
			builder.setWhen(System.currentTimeMillis());
			builder.setContentTitle(title);
			builder.setAutoCancel(true);
			builder.setContentIntent(pendingIntent);
			builder.setTicker(title);
			if (isVibrate == true) {
				builder.setVibrate(pattern);
			}
			if (issound == true) {
				builder.setSound(soundUri);
			}
			// Only the default lights are requested, so the explicit sound and vibration set above
			// are not overridden by defaults.
			builder.setDefaults(Notification.DEFAULT_LIGHTS);
			// An ongoing notification cannot be swiped away, so it is cleared only by tapping it,
			// through auto-cancel.
			builder.setOngoing(true);
			Notification notification = builder.build();

			notifyManager.notify(ThreeFoodPushConstant.cNotifyId, notification);
		} catch (Exception e) {
		}

	}
}
