/*
 * Login screen that restores the saved account and checkbox states and logs in automatically when
 * both remember password and auto login are set. Login validates the input and sends op=Login on a
 * worker thread; the reply is stored in result and handed back through handler, so HandleLogin
 * runs on the UI thread. On success, HandleLogin saves the credentials and flags, copies the
 * server's settings object into the same "userpwd" preferences, starts the app's service and opens
 * MainActivity.
 */
package com.lannotix.cloudapps.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Iterator;

// 登录界面（启动界面）：登录成功后保存用户设置、启动服务并打开主界面
public class LoginActivity extends BaseActivity {

	EditText txt_username;
	EditText txt_password;
	CheckBox chk_remember_password;
	CheckBox chk_auto_login;
	Button btn_login;
	Handler handler;
	/**
	 * Written by the login thread and read by HandleLogin. The handler message is sent after the
	 * assignment, so the reply is in place when it is read.
	 */
	CloudJsonObject result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		txt_username = (EditText) findViewById(R.id.txt_username);
		txt_password = (EditText) findViewById(R.id.txt_password);
		chk_remember_password = (CheckBox) findViewById(R.id.chk_remember_password);
		chk_auto_login = (CheckBox) findViewById(R.id.chk_auto_login);
		btn_login = (Button) findViewById(R.id.btn_login);

		SharedPreferences userpwd = getSharedPreferences("userpwd", MODE_PRIVATE);
		txt_username.setText(userpwd.getString("account", ""));
		chk_remember_password.setChecked(userpwd.getBoolean("remember_password", false));
		chk_auto_login.setChecked(userpwd.getBoolean("auto_login", false));
		// The password field is filled only when the password was remembered.
		if (chk_remember_password.isChecked())
			txt_password.setText(userpwd.getString("password", ""));

		// Created on the UI thread, so handleMessage runs there and may touch views; the button is
		// re-enabled before the reply is handled.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				btn_login.setEnabled(true);
				HandleLogin();
			}
		};
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Login();
			}
		});
		findViewById(R.id.btn_config).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, ConfigActivity.class));
			}
		});
		// Auto login needs both boxes checked, matching HandleLogin, which saves auto_login as
		// true only together with remember_password.
		if (chk_auto_login.isChecked() && chk_remember_password.isChecked())
			Login();
	}

	public void Login() {
		// The account is trimmed, but the password is sent exactly as typed.
		final String account = txt_username.getText().toString().trim();
		final String password = txt_password.getText().toString();
		if (account.equals("")) {
			Toast.makeText(this, R.string.need_user, Toast.LENGTH_SHORT).show();
			return;
		}
		if (password.equals("")) {
			Toast.makeText(this, R.string.need_password, Toast.LENGTH_SHORT).show();
			return;
		}
		// The button stays disabled until the reply arrives, so repeated taps do not start
		// parallel logins.
		btn_login.setEnabled(false);
		new Thread() {
			@Override
			public void run() {
				result = CloudUtil.getJSONObject(LoginActivity.this,
						"op=Login&account=" + URLEncoder.encode(account) + "&password=" + URLEncoder.encode(password));
				// The message's what value is not read.
				handler.sendEmptyMessage(1);
			}
		}.start();
	}

	public void HandleLogin() {
		// Any id other than 200 shows the reply's remark, or the connection-failed text when there
		// is none.
		if (result.getInt("id") != 200) {
			String remark = result.getString("remark");
			Toast.makeText(this, remark == null ? getString(R.string.link_server_failed) : remark, Toast.LENGTH_SHORT).show();
			return;
		}
		SharedPreferences.Editor editor = getSharedPreferences("userpwd", MODE_PRIVATE).edit();
		boolean remember = chk_remember_password.isChecked();
		editor.putString("account", txt_username.getText().toString().trim());
		// When remembering is off, an empty string overwrites any previously saved password.
		editor.putString("password", remember ? txt_password.getText().toString() : "");
		editor.putBoolean("remember_password", remember);
		editor.putBoolean("auto_login", remember && chk_auto_login.isChecked());
		// 服务器下发的用户设置
		JSONObject settings = result.getJSONObject("settings");
		// Booleans and Integers keep their types; anything else is stored through String.valueOf,
		// so a Long or a nested object becomes text. For example, {"notice_voice":false} stores a
		// boolean that NoticeUtil reads.
		for (Iterator<String> keys = settings.keys(); keys.hasNext();) {
			String key = keys.next();
			Object value = settings.opt(key);
			if (value instanceof Boolean)
				editor.putBoolean(key, (Boolean) value);
			else if (value instanceof Integer)
				editor.putInt(key, (Integer) value);
			else
				editor.putString(key, String.valueOf(value));
		}
		// commit writes synchronously, so the values are saved before the service and the main
		// screen start.
		editor.commit();

		MyApplication app = (MyApplication) getApplicationContext();
		app.StartService();
		startActivity(new Intent(this, MainActivity.class));
		// Finishing removes the login screen from the back stack.
		finish();
	}
}
