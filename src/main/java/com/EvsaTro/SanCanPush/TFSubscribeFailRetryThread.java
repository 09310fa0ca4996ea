/*
 * Runs one background looper thread that retries failed Yunba subscribe and unsubscribe calls.
 * Callers post cSubscribeRetry or cUnsubscribeRetry messages carrying a topic array through
 * sendMsg. The handler merges those topics into the pending subscribe or unsubscribe list and
 * drops from the opposite list any topic now requested the other way. It then resets that list's
 * retry count and triggers an attempt. Each attempt sends the whole pending list to YunBaManager;
 * success clears the list, while failure schedules another attempt with a growing delay until the
 * limit, then drops the list.
 */
package com.EvsaTro.SanCanPush;

import static com.EvsaTro.SanCanPush.ThreeFoodPushConstant.d;
import static com.EvsaTro.SanCanPush.ThreeFoodPushConstant.printArrary;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import io.yunba.android.manager.YunBaManager;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * Yunba SDK Subscribe and Unsubscribe fail retry control service thread.
 */
public class TFSubscribeFailRetryThread extends Thread{
	/**
	 * Holds a message sent through sendMsg before mHandler was created; a later message sent in
	 * that window replaces it, and run() delivers it once the handler exists.
	 */
	private Message mUnhandleMsg = null;
	private Handler mHandler = null;
	private Looper mLooper = null;
	private Context mContext = null;
	/**
	 * Retries happen while the count is 0, 1 or 2, so a list gets at most three retries after its
	 * first failed attempt.
	 */
	private int mRetryMaxCount = 3;
	/**
	 * Reset to 0 by every new retry request for the same list, so each request gets the full retry
	 * budget.
	 */
	private int mSubscribeRetryCount = 0;
	private int mUnsubscribeRetryCount = 0;
	/**
	 * Pending topics for each direction; null means nothing is pending, and the attempt branches
	 * skip a null list.
	 */
	private String[] mSubscribeTopics = null;
	private String[] mUnsubscribeTopics = null;
	/**
	 * Set true when run() begins and false in quit(); it is static because only one instance
	 * exists.
	 */
	private volatile static boolean isStart = false;
	
	/**
	 * The thread starts itself here, so the first getInstance call both creates and launches it.
	 */
	private TFSubscribeFailRetryThread(){
		this.start();
	}
	
	public static synchronized boolean getIsStart(){
		return isStart;
	}
	
	private static synchronized void setIsStart(boolean isStart){
		TFSubscribeFailRetryThread.isStart = isStart;
	}
	
	/**
	 *  Singleton: Get instance.
	 */
	public static TFSubscribeFailRetryThread getInstance(){
		return SigletonTFSubscribeFailRetryThread.mInstance;
	}
	
	@Override
	public void run() {
		setIsStart(true);
		// Looper.prepare must come before the Handler is built so the handler binds to this
		// thread; every handleMessage call and posted retry then runs on this thread.
		Looper.prepare();
		mLooper = Looper.myLooper();
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
					/* Initiate subscribe retry */
					case ThreeFoodPushConstant.cSubscribeRetry:
						String[] topics = msg.getData().getStringArray(ThreeFoodPushConstant.cTopics);
						d("cSubscribeRetry");
						printArrary(topics);
						
						// A null or empty request is dropped before any list or count is touched.
						if(topics == null || topics.length == 0)
							return ;
						
						if(mSubscribeTopics != null)
							subscribeMerge(topics);
						else
							mSubscribeTopics = topics;
						
						// A topic that is now to be subscribed is removed from the pending
						// unsubscribe list so the next unsubscribe retry does not undo it.
						if(mUnsubscribeTopics != null)
							arrangeUnsubscribeTopics();
						
						mSubscribeRetryCount = 0;
						// Triggers an immediate first attempt; later attempts come only from the
						// failure callback.
						mHandler.sendEmptyMessage(ThreeFoodPushConstant.cSubscribeTopics);
						break;
						
					/* Initiate unsubscribe retry */
					case ThreeFoodPushConstant.cUnsubscribeRetry:
						String[] topics_ = msg.getData().getStringArray(ThreeFoodPushConstant.cTopics);
						d("cUnsubscribeRetry");
						printArrary(topics_);
						
						if(topics_ == null || topics_.length == 0)
							return ;
						
						if(mUnsubscribeTopics != null)
							unsubscribeMerge(topics_);
						else
							mUnsubscribeTopics = topics_;
						
						if(mSubscribeTopics != null)
							arrangeSubscribeTopics();
						
						mUnsubscribeRetryCount = 0;
						mHandler.sendEmptyMessage(ThreeFoodPushConstant.cUnsubscribeTopics);
						break;
						
					/* Subscribe */
					case ThreeFoodPushConstant.cSubscribeTopics:
						// If no context was ever set, nothing is sent and no retry is scheduled,
						// but the list stays pending for the next trigger.
						if(mSubscribeTopics != null && mContext != null){
							YunBaManager.subscribe(mContext, mSubscribeTopics, new IMqttActionListener() {
								@Override
								public void onSuccess(IMqttToken arg0) {
									mSubscribeTopics = null;
									d("subscribe topics sucess");
								}
								
								@Override
								public void onFailure(IMqttToken arg0, Throwable arg1) {
									if(mSubscribeRetryCount < mRetryMaxCount && mSubscribeRetryCount >=0){
										// Retry interval: 3 seconds, then 5 seconds, after that 1 minute
										int delayTime = 0;
										// Worked delays: count 0 gives (0*2+3)*1000 = 3000 ms,
										// count 1 gives 5000 ms, and count 2 gives 60000 ms; at
										// count 3 the else branch drops the list.
										if(mSubscribeRetryCount < 2) delayTime = (mSubscribeRetryCount * 2 + 3) * 1000;
										else delayTime = 60 * 1000;
										
										mHandler.postDelayed(new Runnable() {
											@Override
											public void run() {
												mHandler.sendEmptyMessage(ThreeFoodPushConstant.cSubscribeTopics);
											}
										}, delayTime);
										// The count is raised after scheduling, so the next
										// failure picks the next delay in the sequence.
										mSubscribeRetryCount++;
										d("sub retry count:" + mSubscribeRetryCount);
									}else{
										// When retries are used up, the pending topics are
										// discarded with no further attempt.
										mSubscribeTopics = null;
									}
								}
							});
						}
						break;
						
					/* Unsubscribe */
					case ThreeFoodPushConstant.cUnsubscribeTopics:
						// Mirrors the subscribe branch, with its own count and list, using
						// YunBaManager.unsubscribe.
						if(mUnsubscribeTopics != null && mContext != null){
							YunBaManager.unsubscribe(mContext, mUnsubscribeTopics, new IMqttActionListener() {
								@Override
								public void onSuccess(IMqttToken arg0) {
									mUnsubscribeTopics = null;
									d("unsubscribe topics sucess");
								}
								
								@Override
								public void onFailure(IMqttToken arg0, Throwable arg1) {
									if(mUnsubscribeRetryCount < mRetryMaxCount && mUnsubscribeRetryCount >=0){
										// Retry interval: 3 seconds, then 5 seconds, after that 1 minute
										int delayTime = 0;
										if(mUnsubscribeRetryCount < 2) delayTime = (mUnsubscribeRetryCount * 2 + 3) * 1000;
										else delayTime = 60 * 1000;
										
										mHandler.postDelayed(new Runnable() {
											@Override
											public void run() {
												mHandler.sendEmptyMessage(ThreeFoodPushConstant.cUnsubscribeTopics);
											}
										}, delayTime);
										mUnsubscribeRetryCount++;
										d("unsub retry count:" + mUnsubscribeRetryCount);
									}else{
										mUnsubscribeTopics = null;
									}
								}
							});
						}
						break;
					default:break;
				}
			} 
		};
		// The lock matches sendMsg's lock, so a message parked in mUnhandleMsg is handed to the
		// new handler exactly once.
		synchronized(this){
			if(mUnhandleMsg != null){
				Message msg = mUnhandleMsg;
				mUnhandleMsg = null;
				mHandler.sendMessage(msg);
			}
		}
		// Blocks, processing messages and delayed retries, until quit() stops the looper.
		Looper.loop();
	}
	
	/**
	 *  Quit msg loop.
	 */
	public void quit(){
		// Does nothing before run() has created the looper; otherwise it clears queued messages
		// and delayed retries so none fire after the loop stops.
		if(mLooper != null){
			setIsStart(false);
			if(mHandler != null){
				mHandler.removeCallbacksAndMessages(null);
			}
			mLooper.quit();
		}
	}
	
	/**
	 *  Send msg to mHandler.
	 */
	public synchronized void sendMsg(Message msg){
		// Queues on the handler once it exists; before that, the message is parked for run() to
		// deliver.
		if(mHandler != null)
			mHandler.sendMessage(msg);
		else
			mUnhandleMsg = msg;
	}
	
	/**
	 *  Inject Context.
	 * @param context
	 */
	public void setContext(Context context){
		// Only the first context is kept; later contexts passed through retry() are ignored.
		if(mContext == null)
			mContext = context;
	}
	
	/**
	 *  Ensure: mSubscribeTopics is not null. Merge subscribe topic list.
	 * @param topics
	 */
	private void subscribeMerge(String[] topics){
		// merge subscribe topics
		int tCount = topics.length;
		// Keeps existing topics that are not in the new request, then appends the new request in
		// its own order. Example: existing [a,b] and new [b,c] gives kept [a], then result
		// [a,b,c].
		int sCount = mSubscribeTopics.length;
		int count = 0;
		String[] subscribeTopicsMerge = new String[sCount];
		for(int i=0;i<sCount;i++){
			boolean isHasEquls = false;
			for(int j=0;j<tCount;j++){
				if(mSubscribeTopics[i].equals(topics[j])){
					isHasEquls = true;
					break;
				}
			}
			if(!isHasEquls)
				subscribeTopicsMerge[count++] = mSubscribeTopics[i];
		}
		
		int totalCount = count + tCount;
		String[] resArr = new String[totalCount];
		for(int i=0;i<count;i++)
			resArr[i] = subscribeTopicsMerge[i];
		int index = 0;
		for(int i=count; i<totalCount; i++)
			resArr[i] = topics[index++];
		
		mSubscribeTopics = resArr;
		d("subscribeTopicsMerge");
		printArrary(mSubscribeTopics);
	}
	
	/**
	 *  Ensure: mUnsubscribeTopics is not null. Merge unsubscribe topic list.
	 * @param topics
	 */
	private void unsubscribeMerge(String[] topics){
		// merge unsubscribe topics
		int tCount = topics.length;
		// Same merge as subscribeMerge, applied to the unsubscribe list: existing [x,y] and new
		// [y] gives [x,y].
		int uCount = mUnsubscribeTopics.length;
		int count = 0;
		String[] unsubscribeTopicsMerge = new String[uCount];
		for(int i=0;i<uCount;i++){
			boolean isHasEquls = false;
			for(int j=0;j<tCount;j++){
				if(mUnsubscribeTopics[i].equals(topics[j])){
					isHasEquls = true;
					break;
				}
			}
			if(!isHasEquls)
				unsubscribeTopicsMerge[count++] = mUnsubscribeTopics[i];
		}
				
		int totalCount = count + tCount;
		String[] resArr = new String[totalCount];
		for(int i=0;i<count;i++)
			resArr[i] = unsubscribeTopicsMerge[i];
		int index = 0;
		for(int i=count; i<totalCount; i++)
			resArr[i] = topics[index++];
				
		mUnsubscribeTopics = resArr;
		d("unsubscribeTopicsMerge");
		printArrary(mUnsubscribeTopics);
	}
	
	/**
	 * Removes from the subscribe list every topic that is also pending unsubscribe. Example:
	 * subscribe [a,b] and unsubscribe [b] gives [a].
	 */
	private void arrangeSubscribeTopics(){
		int sCount = mSubscribeTopics.length;
		int uCount = mUnsubscribeTopics.length;
		int count = 0;
		String[] resTopics = new String[sCount];
		for(int i=0;i<sCount;i++){
			boolean isHasEquls = false;
			for(int j=0;j<uCount;j++){
				if(mSubscribeTopics[i].equals(mUnsubscribeTopics[j])){
					isHasEquls = true;
					break;
				}
			}
			if(!isHasEquls)
				resTopics[count++] = mSubscribeTopics[i];			
		}
		
		// An emptied list becomes null so the subscribe attempt branch skips it.
		if(count != 0){
			String[] resArr = new String[count];
			for(int i=0; i<count; i++)
				resArr[i] = resTopics[i];
			mSubscribeTopics = resArr;
		}else
			mSubscribeTopics = null;
		
		d("arrangeSubscribeTopics");
		printArrary(mSubscribeTopics);
	}
	
	/**
	 * Removes from the unsubscribe list every topic also pending subscribe, and sets the list to
	 * null when none remain.
	 */
	private void arrangeUnsubscribeTopics(){
		int sCount = mSubscribeTopics.length;
		int uCount = mUnsubscribeTopics.length;
		int count = 0;
		String[] resTopics = new String[uCount];
		for(int i=0;i<uCount;i++){
			boolean isHasEquls = false;
			for(int j=0;j<sCount;j++){
				if(mUnsubscribeTopics[i].equals(mSubscribeTopics[j])){
					isHasEquls = true;
					break;
				}
			}
			if(!isHasEquls)
				resTopics[count++] = mUnsubscribeTopics[i];
		}
		
		if(count > 0){
			String[] resArr = new String[count];
			for(int i=0; i<count; i++)
				resArr[i] = resTopics[i];
			mUnsubscribeTopics = resArr;
		}else
			mUnsubscribeTopics = null;
		d("arrangeUnsubscribeTopics");
		printArrary(mUnsubscribeTopics);
	}
	
	/**
	 *  Singleton.
	 */
	private static class SigletonTFSubscribeFailRetryThread{
		/**
		 * The holder class is initialised on the first getInstance call, and JVM class
		 * initialisation creates the single instance only once.
		 */
		static final TFSubscribeFailRetryThread mInstance = new TFSubscribeFailRetryThread();
	}
}
