package com.lannotix.cloudapps.uitl;

import android.content.Context;
import android.content.Intent;

/** 来电处理 */
public class UcUtil {

	public static void ReceiveCall(Context ctx, Intent intent) {
		// gap: Click-to-call and the floating toolbar with incoming-call card
	}
}
