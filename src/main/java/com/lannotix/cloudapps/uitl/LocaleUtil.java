/*
 * Keeps a fixed table of Chinese UI strings keyed by constant names and writes the looked-up text
 * into a view found by id in an activity.
 */
package com.lannotix.cloudapps.uitl;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class LocaleUtil {
	
	/**
	 * Filled once by the static block. A key that is not in the table looks up null, and that null
	 * is what the view receives.
	 */
	private static Map<String, String> texts = new HashMap<String, String>();
	static {
		texts.put("LOADING", "加载中...");
		texts.put("SETTING", "设置");
		texts.put("SYSTEM_NOTICE", "系统通知");
		texts.put("ACCOUNT", "账号设置");
		texts.put("VERSION", "当前版本");
		texts.put("MODIFY_PASSWORD", "修改密码");
		texts.put("ABOUT_US", "关于我们");
		texts.put("CACHE_FILE", "缓存文件");
		texts.put("SUGGESTION", "意见反馈");
		texts.put("APP_SHARE", "分享应用");
		texts.put("EXIT_SYSTEM", "退出系统");
		texts.put("CACHE_MANAGE", "缓存管理");
		texts.put("ARRIVE_SIGN", "上班签到");
		texts.put("LEAVE_SIGN", "下班签退");
		texts.put("ADDRESS_SIGN", "地点签到");
	}
	
	// 按键值设置文本
	public static void TransTextView(Activity ctx, int id, String key)
	{
		// Unlike TransButton there is no null check, so the id must exist in the activity's
		// current layout or setText throws.
		TextView view = (TextView) ctx.findViewById(id);
		view.setText(texts.get(key));
	}
	
	public static void TransButton(Activity ctx, int id, String key)
	{
		Button view = (Button) ctx.findViewById(id);
		if (view != null) // 签到方式可能已移除该按钮
			view.setText(texts.get(key));
	}
}
