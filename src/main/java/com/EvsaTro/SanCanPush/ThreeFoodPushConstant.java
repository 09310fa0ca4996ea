/*
 * Holds the message codes and key strings used by the push classes, two logging helpers, and
 * retry(), which wraps a topic array in a Message and hands it to the retry-thread singleton.
 */
package com.EvsaTro.SanCanPush;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

/**
 * ThreeFoodPush push all constant values
 */
public class ThreeFoodPushConstant {
	/**
	 * Codes 1 and 2 request a retry; codes 3 and 4 are sent by the retry handler to itself to
	 * trigger each attempt.
	 */
	public static final int cSubscribeRetry         = 1;
	public static final int cUnsubscribeRetry       = 2;
	public static final int cSubscribeTopics        = 3;
	public static final int cUnsubscribeTopics      = 4;
	/**
	 * Fixed once, when this class is initialised, from the current time in milliseconds cast to
	 * int.
	 */
	public static final int cNotifyId               = (int)System.currentTimeMillis(); // Time stamp
	
	/**
	 * Key used both for the topic array in the message Bundle and for the topic list read from the
	 * Yunba result JSON.
	 */
	public static final String cTopics              = "topics";
	public static final String cIdentify            = "identify";
	public static final String cUpdatedTopics       = "updated_topic";
	public static final String cRetryCount          = "retryCount";
	public static final String cAddSubscribe        = "addSub";
	public static final String cStatus              = "status";
	public static final String cRetryString         = "retry";
	public static final String cTitle               = "title";
	public static final String cSound               = "sound_type";
	public static final String cContent             = "content";
	public static final String cCustomContent       = "custom_content";
	public static final String cWinName             = "winName";
	public static final String cFrameName           = "frameName";
	public static final String cCount               = "count";
	
	public static void d(String data){
		Log.d("ThreeFoodPush", data);
	}
	
	/**
	 * Logs one line per element; a null array logs nothing.
	 */
	public static void printArrary(String[] data){
		if(data != null){
			int len = data.length;
			for(int i=0;i<len;i++) d(data[i]);
		}
	}
	
	/** 
	 * Retry subscribe or unsubscribe topic.
	 * @param context
	 * @param topics: Topics to subscribe or unsubscribe
	 * @param eWhat:  cSubscribeRetry - retry subscribe; cUnsubscribeRetry - retry unsubscribe
	*/
	public static synchronized void retry(Context context, String[] topics, int eWhat){
		try{
			Message msg = Message.obtain();
			msg.what = eWhat;
			Bundle data = new Bundle();
			data.putStringArray(cTopics, topics);
			msg.setData(data);
			
			// The first call creates and starts the retry thread; only the first context passed in
			// is kept, and any exception is swallowed, so a failed hand-off is silent.
			TFSubscribeFailRetryThread tThread = TFSubscribeFailRetryThread.getInstance();
			tThread.setContext(context);
			tThread.sendMsg(msg);
		}catch(Exception ex){}
	}
}
