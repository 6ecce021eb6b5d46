package com.lannotix.cloudapps.uitl;

import android.app.NotificationManager;
import android.content.Context;

public class NoticeUtil {
	
	// 考勤提醒通知
	public static final int NOTICE_ATTENDANCE = 1;
	
	public static void CancelAttendanceNotice(Context ctx)
	{
		NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(NOTICE_ATTENDANCE);
	}
}
