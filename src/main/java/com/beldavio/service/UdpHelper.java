package com.beldavio.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selsaro.FoodBeverage.MainActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

//向服务器发送UDP数据的线程类
//单例
public class UdpHelper extends  Thread{

    private Handler handler = null;  //线程的消息处理器

    private Looper looper = null;	//线程消息处理器所在线程的looper对象

    private DatagramSocket sendSocket = null;  //发送广播socket

    private InetAddress broadcastAddress = null;		//广播地址

    private int broadcastPort = 53526;		//广播端口

    //单例
    private static UdpHelper sendudp = null;

    //广播收到来电状态
    public static volatile boolean isIncoming = false;

    private UdpHelper(){

    }

    //开启UDP发送线程
    public static void startSendThread(){
        if (sendudp == null)
        {
            sendudp = new UdpHelper();
            sendudp.start();
        }
    }

    //获取UDP发送线程的消息处理器
    public static Handler getSendThreadHandler(){
        Handler res = null;
        if (sendudp != null){
            res =  sendudp.getHandler();
        }
        return res;
    }
    //结束UDP发送线程
    public static void quitSendThread(){
        if (sendudp != null){
            sendudp.quitThread();
            sendudp = null;
        }
    }

    //发送消息
    private  void send(String message){
        if (message != null){
            int msg_length = message.length();
            byte[] messageByte = message.getBytes();
            long startTime = System.currentTimeMillis();
            long sleepInternal = 1000;
            boolean sendFail;
            do {
                startTime = System.currentTimeMillis();
                sleepInternal += 1000;
                DatagramPacket p = new DatagramPacket(messageByte,msg_length,broadcastAddress,broadcastPort);
                sendFail = true;
                try {
                    sendSocket.send(p);
                    sendFail = false;
                }catch (Exception ex){
                    //发送数据异常,ignore
                }
            }
            while(sleepThread(startTime,sleepInternal));
            if (sendFail){
                String hintInfo = "发送号码出错，请重启三餐助手";
                sendErrorMessage(hintInfo);
            }
        }

    }

    //线程运行逻辑
    public void run(){
        //初始化服务
        init();
        //线程消息处理
        Looper.prepare();
        looper = Looper.myLooper();
        handler = new  Handler(){

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what)
                {
                    case 200331:  //来电消息
                        isIncoming = false;
                        String phoneNumber = "tel:" + msg.obj;
                        send(phoneNumber);		//发送来电号码
                        break;
                    default:
                        break;
                }
            }
        };
        Looper.loop();
        if (sendSocket != null){
            sendSocket.close();
        }
        Handler uiHandler =  MainActivity.getHandler();
        if (uiHandler != null){
            uiHandler.sendEmptyMessage(200341);  //启用开始监听按钮
        }

    }



    //初始化
    private void init(){
        //禁用开始监听按钮
        Handler uiHandler = MainActivity.getHandler();
        if (uiHandler != null){
            uiHandler.sendEmptyMessage(200342);
        }
        //获取广播地址
        try{
            sendSocket = new DatagramSocket();
            broadcastAddress = InetAddress.getByName(System.getProperty("tfoodhelper.udp.address", "255.255.255.255"));
        }catch(Exception ex){
            //启动来电捕获失败,发送错误提示
            String hintInfo = "启动来电捕获失败，请重启应用";
            sendErrorMessage(hintInfo);
            try{
                Thread.sleep(0);
            }catch (Exception e){
                //ignore
            }
        }
    }

    //获取线程的消息处理器
    private Handler getHandler(){
        return this.handler;
    }

    //退出线程
    private void quitThread(){
        if (handler != null){
            handler.removeCallbacksAndMessages(null);
        }
        if (looper != null){
            looper.quit();
        }

    }

    //发送错误信息
    private static void  sendErrorMessage(String message){
        Message msg = Message.obtain();
        msg.what = 200334;
        msg.obj = message;
        Handler uiHandler = MainActivity.getHandler();
        if (uiHandler != null){
            uiHandler.sendMessage(msg);
        }

    }

    //当线程处理时间小于3s钟时，需要使线程挂起；期间有新来电则提前结束
    private boolean sleepThread(long startTime, long sleepInternal){
        boolean result = false;
        if (sleepInternal > 3000)		//超过3s
        {
            return result;
        }
        while(System.currentTimeMillis() - startTime < sleepInternal){ //挂起SleepInternal时间
            if (isIncoming){
                return result;
            }
        }
        return true;
    }

}
