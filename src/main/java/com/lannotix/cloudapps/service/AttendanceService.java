package com.lannotix.cloudapps.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**  考勤服务：定位上报、考勤提醒 */
public class AttendanceService extends Service {

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// gap: Attendance: map sign-in, photo sign-in, reminders and location reports
		return START_STICKY;
	}
}
