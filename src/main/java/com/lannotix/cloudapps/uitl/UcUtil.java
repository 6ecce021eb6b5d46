/*
 * Handles phone-state broadcasts. When the phone rings with a known number, it looks the number up
 * as a contact on a background thread and, if one matches, starts FloatService with the caller's
 * name and department. When the line goes idle it stops that service.
 */
package com.lannotix.cloudapps.uitl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.lannotix.cloudapps.service.FloatService;

/** 来电处理：来电号码是通讯录中的联系人时显示来电名片，挂断后隐藏 */
public class UcUtil {

	public static void ReceiveCall(final Context ctx, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		final String phone = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) && phone != null) {
			// A new thread runs the cloud query so the caller's thread is not blocked while it
			// waits.
			new Thread() {
				@Override
				public void run() {
					// Asks for page 1 with one row. The number is URL-encoded so characters such
					// as + survive in the query string.
					CloudJsonArray rows = CloudUtil.getJSONObject(ctx, "op=Page&cloud=user[contact]&mobile=" + Uri.encode(phone) + "&page=1&rows=1").getJSONArray("rows");
					// Only the first matching contact is used; with no match, no service is
					// started.
					if (rows != null && rows.length() > 0) {
						CloudJsonObject contact = rows.getJSONObject(0);
						Intent service = new Intent(ctx, FloatService.class);
						service.putExtra("action", "callin");
						service.putExtra("phone", phone);
						service.putExtra("title", contact.getString("key_name"));
						service.putExtra("subtitle", contact.getString("department"));
						ctx.startService(service);
					}
				}
			}.start();
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			// The offhook state matches neither branch, so an answered call leaves the card as it
			// is until the line goes idle.
			ctx.stopService(new Intent(ctx, FloatService.class));
		}
	}
}
