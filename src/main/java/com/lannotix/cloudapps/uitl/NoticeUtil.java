/*
 * Posts and cancels the attendance reminder notification. Both methods use the same notification
 * id, so a new reminder replaces an earlier one and cancel removes it. On Android 8.0 and later,
 * the reminder goes through a high-importance "attendance" channel created on each call.
 */
package com.lannotix.cloudapps.uitl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.view.SignInNoticeActivity;

public class NoticeUtil {
	
	// 考勤提醒通知
	public static final int NOTICE_ATTENDANCE = 1;
	
	public static void CancelAttendanceNotice(Context ctx)
	{
		NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses the same id as notify in NoticeAttendance, so only the attendance reminder is
		// removed.
		manager.cancel(NOTICE_ATTENDANCE);
	}

	// 考勤提醒：点击打开签到提醒（马上签到或延时提醒），声音、振动按用户设置
	public static void NoticeAttendance(Context ctx)
	{
		NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		SharedPreferences userpwd = ctx.getSharedPreferences("userpwd", Context.MODE_PRIVATE);
		Notification.Builder builder = new Notification.Builder(ctx);
		// Notification channels are required from Android 8.0 on; creating an existing channel
		// again does not duplicate it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel("attendance", "考勤提醒", NotificationManager.IMPORTANCE_HIGH));
			builder = new Notification.Builder(ctx, "attendance");
		}
		Intent intent = new Intent(ctx, SignInNoticeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The id also serves as the PendingIntent request code. Sound and vibration each follow a
		// user setting that defaults to on: notice_voice on with notice_shake off gives
		// DEFAULT_SOUND only, and both off gives a silent notification. setOnlyAlertOnce keeps a
		// repeated post from alerting again while the notification is still shown.
		builder.setSmallIcon(R.drawable.sign_select).setContentTitle("考勤提醒").setContentText("您今天还没有签到，请及时签到")
				.setContentIntent(PendingIntent.getActivity(ctx, NOTICE_ATTENDANCE, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.setAutoCancel(true).setOnlyAlertOnce(true)
				.setDefaults((userpwd.getBoolean("notice_voice", true) ? Notification.DEFAULT_SOUND : 0)
						| (userpwd.getBoolean("notice_shake", true) ? Notification.DEFAULT_VIBRATE : 0));
		manager.notify(NOTICE_ATTENDANCE, builder.build());
	}
}
