package com.lannotix.cloudapps.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.LatLonPoint;
import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.uitl.ConvertUtil;
import com.lannotix.cloudapps.uitl.NoticeUtil;

import java.util.Calendar;
import java.util.Date;

/**  考勤服务：定位上报、考勤提醒 */
public class AttendanceService extends Service implements AMapLocationListener {

	/**
	 * 300000 ms is 5 minutes. Reminders and location reports each happen at most once per
	 * interval.
	 */
	final long REPORT_INTERVAL = 300000; // 与定位闹钟相同，5分钟
	private LocationManagerProxy mAMapLocationManager;
	/**
	 * Volatile because the report thread writes these fields while onStartCommand reads them on
	 * the main thread.
	 */
	private volatile boolean locating = false; // 正在定位
	private volatile long reportTime = 0; // 上次上报时间
	private long noticeTime = 0; // 上次提醒时间

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences userpwd = getSharedPreferences("userpwd", MODE_PRIVATE);
		Integer attendance_type = userpwd.getInt("attendance_type", 0);
		long now = new Date().getTime();
		Calendar today = Calendar.getInstance();
		// Start of today, with the current milliseconds left in place. A notice time before this
		// means no check-in has been made today.
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		// 考勤提醒：今天还没有签到，也不在延时提醒中
		if (attendance_type > 0 && userpwd.getLong("attendance_notice_time", 0) < today.getTimeInMillis()
				&& userpwd.getLong("attendance_remaind_time", 0) <= now && now - noticeTime >= REPORT_INTERVAL) {
			noticeTime = now;
			NoticeUtil.NoticeAttendance(this);
		}
		// 定位上报
		if (attendance_type == 2 && !locating && now - reportTime >= REPORT_INTERVAL) {
			locating = true;
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			mAMapLocationManager.requestLocationUpdates("lbs", 0, 0, this);
		}
		// START_STICKY lets the system restart the service after killing it, so reminders keep
		// coming.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mAMapLocationManager != null)
			mAMapLocationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(final AMapLocation location) {
		// Updates are removed at the first fix, so each start gives at most one report.
		mAMapLocationManager.removeUpdates(this);
		// The post runs off the main thread. reportTime is set even when the post failed, so the
		// next attempt still waits a full interval.
		new Thread() {
			@Override
			public void run() {
				PostLocation(location);
				reportTime = new Date().getTime();
				locating = false;
			}
		}.start();
	}

	// 上报位置与电量；服务器连不上时保存在本地，连上后补报
	private void PostLocation(AMapLocation location) {
		SQLiteDatabase db = ((MyApplication) getApplicationContext()).getDb();
		CloudJsonObject result = CloudUtil.CheckIn(this, 2, new LatLonPoint(location.getLatitude(), location.getLongitude()),
				0, null, location.getAccuracy(), location.getProvider());
		// CloudUtil returns 502, 503 or 504 when the server cannot be reached. The point is kept
		// locally with stay_minutes 0 and sent later.
		if (result.getInt("id") > 500) {
			db.execSQL("insert into hr_punch_record (gps_lat,gps_lng,punch_time,stay_minutes) values (?,?,?,0)",
					new Object[] { location.getLatitude(), location.getLongitude(),
							ConvertUtil.DataToString(new Date(), "yyyy-MM-dd HH:mm") });
		} else if (result.getInt("id") == 200) {
			// After a successful report, stored points are sent oldest first. A row is deleted
			// only when its own post returns 200; failed rows wait for the next success.
			Cursor cursor = db.rawQuery("select * from hr_punch_record order by id", new String[0]);
			while (cursor.moveToNext()) {
				result = CloudUtil.getJSONObject(this, "op=CheckIn&_type=json&punch_type=2&gps_params="
						+ cursor.getString(cursor.getColumnIndex("gps_lng")) + "," + cursor.getString(cursor.getColumnIndex("gps_lat"))
						+ "&punch_time=" + cursor.getString(cursor.getColumnIndex("punch_time")) + "&stay_minutes="
						+ cursor.getInt(cursor.getColumnIndex("stay_minutes")) + "&battery=" + CloudUtil.BATTERY);
				if (result.getInt("id") == 200)
					db.execSQL("delete from hr_punch_record where id=" + cursor.getInt(cursor.getColumnIndex("id")));
			}
			cursor.close();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
