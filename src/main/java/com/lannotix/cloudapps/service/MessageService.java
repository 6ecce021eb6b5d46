/*
 * Runs a sticky background service that, on its first start command, binds a socket through
 * SocketUtil and starts a heartbeat thread. The thread loads the current user and chat history
 * once, then every 30 seconds sends a setup message while the app's IM is inactive, or a heartbeat
 * once it is active. The loop lasts only while messageThread still refers to it, so onDestroy
 * stops it by clearing that field. Bound clients reach the running instance through LocalBinder.
 */
package com.lannotix.cloudapps.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.uitl.MessageUtil;
import com.lannotix.cloudapps.uitl.SocketUtil;
import com.lannotix.cloudapps.uitl.UncaughtExceptionHandler;

public class MessageService extends Service{

	public static final Integer MESSAGE_MSG = 0;
	public static final Integer MESSAGE_CMD = 1;
	public static final Integer MESSAGE_SMS = 2;
	public static final Integer MESSAGE_EMAIL = 3;
	public static  final Integer MESSAGE_BULLETIN = 4;
	public static  final Integer MESSAGE_WAITING_TASK = 5;
	HeartBeatThread messageThread;
	CloudJsonObject notice_object;
	public enum MessageType {
		Notice, Message, Action ,Sms,Email,Bulletin,WaitingTask
	}
	public MyApplication app;
	
    private  PowerManager.WakeLock wakeLock = null;
	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(app ==null){
			app = (MyApplication)getApplicationContext();
		}
		// Repeated start commands on the same instance skip this, so the socket is bound and the
		// thread started only once.
		if(messageThread ==null){
			SocketUtil.Bind(this , 8086  );
			messageThread = new HeartBeatThread();
			messageThread.start();
		}
		 
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}
	
	
	@Override
	public void onDestroy() {
		// 服务停止时结束心跳，不再向服务器重新登记
		if (messageThread != null)
			messageThread.interrupt();
		// Clearing the field is what ends the loop, because the thread catches the interrupt from
		// its sleep and carries on to the next check.
		messageThread = null;
		super.onDestroy();
	}

	public class LocalBinder extends Binder { 
		public MessageService getService() { 
			return MessageService.this; 
		} 
	}
	
	private final IBinder mBinder = new LocalBinder();
    @Override 
    public IBinder onBind(Intent arg0) { 
        return new LocalBinder(); 
    }

	@SuppressLint("Wakelock")
	private void acquireWakeLock()
    {
    	// Holds at most one lock, and releasing nulls the field so a later acquire can create a
    	// new one.
    	if (null == wakeLock)
        {
    		PowerManager 	pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        	wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, "PostLocationService");
            if (null != wakeLock)
            {
                   wakeLock.acquire();
            }
        }
    }
    
    @SuppressLint("Wakelock")
	private void releaseWakeLock()
    {
            if (null != wakeLock)
            {
                    wakeLock.release();
                    wakeLock = null;
            }
    }

	public class HeartBeatThread extends Thread {
        
		@Override
		public void run() {
			
			CloudJsonObject userObj = CloudUtil.getJSONObject(MessageService.this
					, "op=Get&cloud=user&id="+ CloudUtil.getUserid(MessageService.this) );
			app.setUser(userObj);
			MessageUtil.ListHistoryChat(MessageService.this);
			while (messageThread == this) {
				// Exceptions from either send are swallowed, so a failed attempt just waits for
				// the next round.
				try {
					if (!app.isImActive()) {
						MessageUtil.SendSetup(MessageService.this);
					}else{
						MessageUtil.SendHeartBeat(MessageService.this);
					}
				} catch (Exception e1) {
					
				}
				try {
					Thread.sleep(30 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		}
	}
	
	
}
