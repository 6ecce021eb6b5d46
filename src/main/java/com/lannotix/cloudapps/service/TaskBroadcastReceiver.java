/*
 * Receiver that turns system broadcasts into service starts. Battery changes store the percentage
 * in CloudUtil.BATTERY, start AttendanceService and, at most once per ten minutes, ask CoreService
 * to upload cached files. Boot registers broadcasts through SystemUtil and starts
 * AttendanceService, connectivity changes ask CoreService to check for an upload, phone-state
 * changes go to UcUtil.ReceiveCall, and the custom "location" action starts AttendanceService.
 */
package com.lannotix.cloudapps.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.uitl.SystemUtil;
import com.lannotix.cloudapps.uitl.UcUtil;

import java.util.Date;

public class TaskBroadcastReceiver extends BroadcastReceiver {
	
	  private Context context;
	  /**
	   * The throttle lasts only as long as this receiver object handles the broadcasts; a new
	   * instance starts with null and sends at once.
	   */
	  private Date lastNoticeTime;

	  @Override
	  public void onReceive(Context context, Intent intent) {
	    this.context = context;
	    if(Intent.ACTION_BATTERY_CHANGED.equals( intent.getAction())){
	    	int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
	    	int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
	    	// Integer percentage, for example level 45 with scale 50 gives 4500 / 50 = 90.
	    	final String battery = String.valueOf(level * 100 / scale);
	    	CloudUtil.BATTERY = battery; 
	    	Intent service = new Intent(context, AttendanceService.class);
			context.startService(service);
			// 10 * 60 * 1000 is 600000 ms; the first battery event always triggers an upload
			// request.
			if(lastNoticeTime== null || (new Date().getTime() - lastNoticeTime.getTime()) > 10 * 60 * 1000 ){
				Intent onService = new Intent(context, CoreService.class);
				onService.putExtra("action", "UPLOAD_CACHE_FILE");
				context.startService(onService);
				lastNoticeTime = new Date();
			}
	    }else if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
	    	SystemUtil.RegisterBroadcast(context);
	    	Intent service = new Intent(context, AttendanceService.class);
			context.startService(service);
	    }else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
	    	Intent onService = new Intent(context, CoreService.class);
	    	onService.putExtra("action", "CONNECTIVITY_CHANGE");
			context.startService(onService);
	    }else if(intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)){
	    	UcUtil.ReceiveCall(context, intent);
	    }else if(intent.getAction().equals("location")){
	    	Intent service = new Intent(context, AttendanceService.class);
			context.startService(service);
	    }
	     
	  }
	 

}
