/*
 * Public entry point for subscribing and unsubscribing Yunba topics and for raising the
 * notification volume. Construction stores the context and makes this object the static instance
 * that getInstance returns. subscribeTopics and unsubscribeTopics strip empty strings and pass the
 * remainder to private helpers. A covering subscribe also fetches the current topic list and
 * unsubscribes every topic not in the new set. Failed unsubscribes are handed to retry() for the
 * retry thread, while a failed direct subscribe is only logged.
 */
package com.EvsaTro.SanCanPush;

import static com.EvsaTro.SanCanPush.ThreeFoodPushConstant.d;
import static com.EvsaTro.SanCanPush.ThreeFoodPushConstant.printArrary;
import static com.EvsaTro.SanCanPush.ThreeFoodPushConstant.retry;

import android.content.Context;
import android.media.AudioManager;

import io.yunba.android.manager.YunBaManager;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ThreeFoodPush: External interface
 */
public class ThreeFoodPush {
	private static ThreeFoodPush mInstance = null;
	private Context mContext = null;
	
	public ThreeFoodPush(Context context) {
		// Each construction replaces the static instance, so getInstance returns the most recently
		// built object, or null before any.
		mInstance = this;
		this.mContext = context;
	}
	
	/**
	 * Singleton: Get self instance.
	 */
	public static ThreeFoodPush getInstance(){
		return mInstance;
	}
	
	/**
	 * Raise the notification stream volume to at least half of its maximum.
	 */
	public void startPush() {
		try{
			AudioManager audioManager; 
			audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
			if(audioManager != null){
				int max = audioManager.getStreamMaxVolume( AudioManager.STREAM_NOTIFICATION);
				int current = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
				// Target is half the maximum, using integer division: with max 7 the target is 3,
				// so volume 2 is raised to 3 and volume 5 is left alone.
				int adapterValue = max / 2;
				if(current < adapterValue){
					// Flags 0 asks for no volume UI or sound when the level changes.
					audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, adapterValue, 0);
				}
			}
		}catch(Exception ex){}
	}
	
	/**
	 * Subscribe topics: add them when isAddSub is true, otherwise cover the current subscription.
	 */
	public void subscribeTopics(String[] topics, boolean isAddSub){
		printArrary(topics);
		// A null or empty array does nothing.
		if(topics == null || topics.length == 0) return;
		
		// Remove topic's "" empty values.
		int tLen = topics.length;
		int index = 0;
		String[] tempTopics = new String[tLen];
		for(String str: topics){
			if(!str.equals(""))
				tempTopics[index++] = str;
		}
		
		// If every element was empty, nothing is sent. Example: ["a","","b"] sends ["a","b"].
		if(index > 0){
			String[] subTopics = new String[index];
			for(int i=0; i<index; i++)
				subTopics[i] = tempTopics[i];
			
			if(isAddSub)
				subscribe(subTopics);
			else
				coverSubscribeTopics(subTopics);
		}
	}
	
	/**
	 * Unsubscribe topics.
	 */
	public void unsubscribeTopics(String[] topics){
		if(topics == null || topics.length == 0) return;
		
		// Remove topic's "" empty values.
		int tLen = topics.length;
		int index = 0;
		String[] tempTopics = new String[tLen];
		for(String str: topics){
			if(!str.equals(""))
				tempTopics[index++] = str;
		}
		
		if(index > 0){
			String[] unsubTopics = new String[index];
			for(int i=0; i<index; i++)
				unsubTopics[i] = tempTopics[i];
			unsubscribe(unsubTopics);
		}
	}
	
	/**
	 * Cover subscribe topics, unsubscribe unused topics and subscribe new topics.
	 * @param topics
	 */
	private void coverSubscribeTopics(String[] topics){
		// The new topics are subscribed first; then the fetched list is compared against them so
		// that only topics outside the new set are cancelled.
		subscribe(topics);
		YunBaManager.getTopicList(mContext, new IMqttActionListener() {
			@Override
			public void onSuccess(IMqttToken mqttToken) {
				//get the topics you subscribed .
				try {
					JSONArray jsonTopic = mqttToken.getResult().getJSONArray(ThreeFoodPushConstant.cTopics);
					// An empty or missing list means there is nothing to cancel.
					if(jsonTopic == null || jsonTopic.length() == 0) return;
					
					/* array compare */
					int tLen = jsonTopic.length();
					int oLen = topics.length;
					String[] obatainTopics = new String[tLen];
					String[] unsubsribeTopics = new String[tLen];
					
					for(int i=0; i<tLen; i++)
						obatainTopics[i] = jsonTopic.getString(i);
					
					int cancelLen = 0;
					// Collects fetched topics absent from the new set. Example: fetched [a,b,c]
					// and new [b,d] cancels [a,c].
					for(int i=0;i<tLen;i++){
						boolean isEqual = false;
						
						for(int j=0;j<oLen;j++){
							if(topics[j].equals(obatainTopics[i])){
								isEqual = true;
								break;
							}
						}
						
						if(!isEqual) unsubsribeTopics[cancelLen++] = obatainTopics[i];
					}
					
					/* unsubscribe unused topics from now, removed from the original list topic.*/
					if(cancelLen > 0){
						final String[] tempArr = new String[cancelLen];
						for(int i=0;i<cancelLen;i++)
							tempArr[i] = unsubsribeTopics[i];
						
						// Unsubscribe
						YunBaManager.unsubscribe(mContext, tempArr, new IMqttActionListener() {
							@Override
							public void onSuccess(IMqttToken arg0) {
								d("login cancel topics success");
								printArrary(tempArr);
							}
							
							@Override
							public void onFailure(IMqttToken arg0, Throwable arg1) {
								d("login cancel topics fails");
								printArrary(tempArr);
								
								// Unsubscribe fails, initiate unsubscribe retry service
								retry(mContext.getApplicationContext(), tempArr, ThreeFoodPushConstant.cUnsubscribeRetry);
							}
						});
					}					
				} catch (JSONException e) {}
			}
			
			@Override
			public void onFailure(IMqttToken asyncActionToken, Throwable exception) {}
		});
	}
	
	/**
	 *  Subscribe topics.
	 * @param topics
	 */
	private void subscribe(final String[] topics){
		d("subscirbe");
		printArrary(topics);
		
		if(mContext != null)
			d("mContext");
		else
			d("mContext is null");
		
		// A failure here is only logged; no retry is queued for subscribes.
		YunBaManager.subscribe(mContext, topics, new IMqttActionListener() {
			@Override
			public void onSuccess(IMqttToken arg0) {
				d("subscirbe success");
				printArrary(topics);
			}
			
			@Override
			public void onFailure(IMqttToken arg0, Throwable arg1) {
				d("subscirbe fails");
				printArrary(topics);
			}
		});
	}
	
	/**
	 * Unsubscribe topics.
	 * @param topics: unsubscribe topics
	 */
	private void unsubscribe(final String[] topics){
		// Unsubscribe
		d("unsubscirbe");
		printArrary(topics);
		
		YunBaManager.unsubscribe(mContext, topics, new IMqttActionListener() {
			@Override
			public void onSuccess(IMqttToken arg0) {
				JSONObject jsonContent = new JSONObject();
				try {
					jsonContent.put(ThreeFoodPushConstant.cStatus, 0);
				} catch (Exception e) {}
				
				d("unsubscirbe success");
				printArrary(topics);
			}
			
			@Override
			public void onFailure(IMqttToken arg0, Throwable arg1) {
				JSONObject jsonContent = new JSONObject();
				
				try {
					jsonContent.put(ThreeFoodPushConstant.cStatus, 2);
					
					// Unsubscribe fails, initiate unsubscribe retry service
					retry(mContext.getApplicationContext(), topics, ThreeFoodPushConstant.cUnsubscribeRetry);
					
				} catch (Exception e) {}
				
				d("unsubscribe topics fails");
				printArrary(topics);
			}
		});
	}
	
}
