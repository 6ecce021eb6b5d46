/*
 * Puts a nine-point gesture pad on screen and, depending on the intent's "mode" extra, either
 * checks the drawn pattern against the one saved as "lock_pwd" in the "userpwd" preferences or
 * saves a new one once it has been drawn twice alike. The pad gets this activity's handler and
 * reports each finished pattern as a message, so every decision is made in handleMessage on the
 * main thread.
 */
package com.lannotix.cloudapps.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tool.ExitApplication;
import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.view.ui.NinePointLineView;

public class GesturePwdActivity extends Activity {
	private LinearLayout nine_con;// 容器
	NinePointLineView nv;
	TextView showInfo;//提示文本
	boolean isSetFirst = false;
	Handler handler;
	/**
	 * A null mode is handled like "check"; any value other than "check" or "set" leaves every
	 * entry without effect.
	 */
	String mode = "";//模式选择，设置密码（set）或者校验密码（check）
	/**
	 * In set mode, null means the next pattern is the first entry; after that, this holds the
	 * first entry until the confirming one arrives.
	 */
	String password = null;//已有密码或者首次设置录入的密码
	int error_count = 0;//错误次数统计
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_gesture_pwd);
		mode = getIntent().getStringExtra("mode");
		final SharedPreferences userpwd = this.getSharedPreferences("userpwd", Activity.MODE_PRIVATE);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only messages with what 2 carry a pattern, read as a string from the "code" key
				// of the message data.
				if (msg.what == 2) {
					// 回调，获取输入的密码
					String pwd = msg.getData().getString("code");
					if(mode == null || mode.equals("check")) {
						//校验密码
						password = userpwd.getString("lock_pwd", "");
						if (password.equals(pwd)) {
							finish();
						} else {
							showInfo.setText("密码不正确");
							error_count++;
							// The counter starts at 0 and is not reset on this screen, so the
							// sixth wrong pattern triggers the logout.
							if(error_count > 5) {
								Toast.makeText(GesturePwdActivity.this, "密码错误超过5次，请重新登录", Toast.LENGTH_SHORT).show();
								userpwd.edit().putBoolean("auto_login", false).commit();
								userpwd.edit().putBoolean("remember_password", false).commit();
								
								// Restarts the package's launch activity with CLEAR_TOP, then
								// shuts down through ExitApplication and closes this screen.
								Intent i = getBaseContext().getPackageManager()
								        .getLaunchIntentForPackage( getBaseContext().getPackageName() );
								        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								        startActivity(i);
								ExitApplication.getInstance().exit();
								finish();
							}
						}
					} else if(mode.equals("set")) {
						//新设置密码
						if(password == null) {
							password = pwd;
							showInfo.setText("请再次确认密码");
						} else {
							//第二次输入密码
							if(password.equals(pwd)) {
								//两次密码一致
								Toast.makeText(GesturePwdActivity.this, "密码设置成功", Toast.LENGTH_SHORT).show();
								userpwd.edit().putString("lock_pwd", pwd).commit();
								finish();
							} else {
								//两次密码不一致，重新输入
								password = null;
								showInfo.setText("两次密码不同，重新输入");
							}
						}
					}
				}
			}
		};
		nv = new NinePointLineView(this, handler);
		nine_con = (LinearLayout) this.findViewById(R.id.nine_con);
		nine_con.addView(nv);
		showInfo = (TextView) this.findViewById(R.id.show_set_info);
		showInfo.setText("请输入密码");
	}
	
	//屏蔽返回按钮
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is not passed to super, so the default back handling never runs and the lock screen
		// stays open.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
