package com.beldavio.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.selsaro.FoodBeverage.MainActivity;

public class ListenIncomingService extends Service {

    private  TelephonyManager manager = null;		//电话管理器
    private MyPhoneStateListener listenPhoneState = null;  //电话状态监听

    public ListenIncomingService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //启动udp发送线程
        UdpHelper.startSendThread();
        //获取电话服务,注册监听电话状态
        registerPhoneStateListener();
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {

        return super.onStartCommand(intent, START_FLAG_RETRY, startId);
    }

    @Override
    public void onDestroy() {
        //停止udp发送线程
        UdpHelper.quitSendThread();
        //取消注册监听电话状态
        unregisterPhoneStateListener();
        super.onDestroy();
    }

    //注册电话监听服务
    private void  registerPhoneStateListener(){
        try{
            //获取电话服务
            manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            //注册监听电话状态
            listenPhoneState = new MyPhoneStateListener();
            manager.listen(listenPhoneState,PhoneStateListener.LISTEN_CALL_STATE);
        }catch (Exception ex){
            //注册监听电话状态异常，向主线程发送异常消息
            Message msg = Message.obtain();
            msg.what = 200336;
            msg.obj = "注册监听电话状态失败,请重启应用";
            Handler uiHandler = MainActivity.getHandler();
            if (uiHandler != null){
                uiHandler.sendMessage(msg);
            }
        }

    }

    //取消监听电话服务
    private void unregisterPhoneStateListener(){
        if(manager != null && listenPhoneState != null){
            //取消监听电话状态
            manager.listen(listenPhoneState,PhoneStateListener.LISTEN_NONE);
        }
    }

    class  MyPhoneStateListener extends PhoneStateListener{
        @Override
        public void onCallStateChanged(int state,String incomingNumber) {

            switch(state)
            {
                case TelephonyManager.CALL_STATE_RINGING:
                    String manufacturer = Build.MANUFACTURER;
                    //发送信息到任务处理线程
                    Handler sendBroadcastThreadHandler = UdpHelper.getSendThreadHandler();
                    Message msg = Message.obtain();
                    msg.what = 200331;  //来电消息
                    msg.obj = incomingNumber;
                    if (sendBroadcastThreadHandler != null){
                        //唤醒屏幕
                        wakeupScreen();
                        // 如果是小米系统，并且应用不在前台，则拉起应用
                        if (manufacturer.equalsIgnoreCase("Xiaomi") && !isRunningForeground()){
                            startMainActivity();
                        }

                        //标记来电并通知UDP发送线程发送来电号码
                        UdpHelper.isIncoming = true;
                        sendBroadcastThreadHandler.sendMessage(msg);
                    }
                    break;
                default:
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    //启动主界面
    private void startMainActivity(){
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(notificationIntent);
    }

    //唤醒屏幕
    private void wakeupScreen(){
        //查看屏幕是否处于关闭状态并唤醒屏幕
        PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        if (pm.isScreenOn() == false){
            PowerManager.WakeLock wakeUpLock =
                    pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP
                            ,"threefoodhelper");
            wakeUpLock.acquire();
            wakeUpLock.release();
        }
    }

    //检查app是否位于前台
    private boolean isRunningForeground(){
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        String currentPackageName = cn.getPackageName();
        if(!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(getPackageName())) {
            //位于前台
            return true;
        }else{
            //不位于前台
            return false;
        }
    }


}
