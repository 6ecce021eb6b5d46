/*
 * Shared by every screen that extends it: each instance registers with ExitApplication on create
 * and unregisters on destroy. On resume it checks MyApplication's actived flag to decide whether
 * to ask for the gesture password.
 */
package com.lannotix.cloudapps.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.tool.ExitApplication;
import com.lannotix.cloudapps.application.MyApplication;

// 所有界面的基类：登记到 ExitApplication，熄屏后回来时校验手势密码
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication app = (MyApplication) getApplicationContext();
		// The flag is set back to true before the check, so only the first activity resumed after
		// the flag was cleared opens GesturePwdActivity.
		if (!app.getActived()) {
			app.setActived(true);
			SharedPreferences userpwd = getSharedPreferences("userpwd", MODE_PRIVATE);
			// The lock opens only when the auto_lock preference is true; when it was never stored
			// it reads as false.
			if (userpwd.getBoolean("auto_lock", false)) {
				Intent intent = new Intent(this, GesturePwdActivity.class);
				intent.putExtra("mode", "check");
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onDestroy() {
		ExitApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}
}
