/*
 * Shows and saves a user's settings screen backed by the private "userpwd" SharedPreferences file.
 * onCreate loads eight checkbox flags, the stored bind number and the account name into the views,
 * and wires the buttons. The save button runs Save, which checks the auto-lock precondition,
 * writes the flags, and only contacts the server through CloudUtil.BindNumber when the bind number
 * text has changed. The gesture button opens GesturePwdActivity in "set" mode, which is where a
 * lock password would be created before auto-lock can be saved.
 */
package com.lannotix.cloudapps.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;

public class UserActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		app=(MyApplication)getApplicationContext();
		SharedPreferences userpwd=getSharedPreferences("userpwd", Context.MODE_PRIVATE);
		btn_gesture_pwd=(Button)this.findViewById(R.id.btn_gesture_pwd);
		chk_remember_password=(CheckBox)this.findViewById(R.id.chk_remember_password);
		chk_auto_login=(CheckBox)this.findViewById(R.id.chk_auto_login);
		chk_notice_voice=(CheckBox)this.findViewById(R.id.chk_notice_voice);
		chk_notice_shake=(CheckBox)this.findViewById(R.id.chk_notice_shake);
		chk_auto_lock=(CheckBox)this.findViewById(R.id.chk_auto_lock);
		chk_cache_file=(CheckBox)this.findViewById(R.id.chk_cache_file);
		chk_camera_select=(CheckBox)this.findViewById(R.id.chk_camera_select);
		chk_auto_focus=(CheckBox)this.findViewById(R.id.chk_auto_focus);
		// Defaults differ per key: notice_voice, notice_shake and camera_select start checked when
		// never saved, and the other five start unchecked.
		chk_remember_password.setChecked(userpwd.getBoolean("remember_password", false));
		chk_auto_login.setChecked(userpwd.getBoolean("auto_login", false));
		chk_notice_voice.setChecked(userpwd.getBoolean("notice_voice", true));
		chk_notice_shake.setChecked(userpwd.getBoolean("notice_shake", true));
		chk_auto_lock.setChecked(userpwd.getBoolean("auto_lock", false));
		chk_cache_file.setChecked(userpwd.getBoolean("cache_file", false));
		chk_camera_select.setChecked(userpwd.getBoolean("camera_select", true));
		chk_auto_focus.setChecked(userpwd.getBoolean("auto_focus", false));
		
		btn_login=(Button)this.findViewById(R.id.btn_login);
		txt_bind_num=(EditText)this.findViewById(R.id.txt_bind_num);
		// An empty string is the default here and also the baseline Save compares against, so a
		// blank field on a fresh install counts as unchanged.
		txt_bind_num.setText(userpwd.getString("bindnum", ""));
		txt_username=(TextView)this.findViewById(R.id.txt_username);
		txt_username.setText(CloudUtil.getAccount(this));
		
		
		ImageView btnBack = (ImageView) this.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UserActivity.this.finish();
			}
		});
		
		btn_login.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				Save();
			}
		});		
		btn_gesture_pwd.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				Intent intent=new Intent(UserActivity.this,GesturePwdActivity.class);
				intent.putExtra("mode", "set");
				startActivity(intent);
			}
		});		
		// This reads the "check_auto_lock" key, not the "auto_lock" key that Save writes. When it
		// is true the gesture password button cannot be used.
		Boolean check_auto_lock = userpwd.getBoolean("check_auto_lock", false);
		if(check_auto_lock){
			btn_gesture_pwd.setEnabled(false);
		}
	}

	/**
	 * Reads the current checkbox and text state, so it depends on onCreate having bound every view
	 * field first.
	 */
	private void Save(){
		SharedPreferences userpwd=getSharedPreferences("userpwd", Context.MODE_PRIVATE);
		// Auto-lock is refused unless a non-empty "lock_pwd" already exists. Returning here means
		// nothing is saved at all.
		if (chk_auto_lock.isChecked()) {
			String lock_pwd = userpwd.getString("lock_pwd", null);
			if (lock_pwd == null || lock_pwd.equals("")) {
				Toast.makeText(this,"请设置锁屏密码", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// Each flag is committed separately and synchronously, so all eight are stored before any
		// network call below, even if binding later fails.
		userpwd.edit().putBoolean("auto_login", chk_auto_login.isChecked()).commit();
		userpwd.edit().putBoolean("remember_password", chk_remember_password.isChecked()).commit();
		userpwd.edit().putBoolean("notice_voice", chk_notice_voice.isChecked()).commit();
		userpwd.edit().putBoolean("notice_shake", chk_notice_shake.isChecked()).commit();
		userpwd.edit().putBoolean("auto_lock", chk_auto_lock.isChecked()).commit();
		userpwd.edit().putBoolean("cache_file", chk_cache_file.isChecked()).commit();
		userpwd.edit().putBoolean("camera_select", chk_camera_select.isChecked()).commit();
		userpwd.edit().putBoolean("auto_focus", chk_auto_focus.isChecked()).commit();

		// Example: stored "" and field "" gives no server call and just the saved toast. Stored ""
		// and field "123" calls BindNumber with "123".
		if(!userpwd.getString("bindnum","").equals(txt_bind_num.getText().toString())){
			CloudJsonObject json=CloudUtil.BindNumber(this, txt_bind_num.getText().toString());
			Integer id=json.getInt("id");
			String remark=json.getString("remark");
			// Only id 200 stores the new bind number and closes the screen. Any other id shows the
			// server's remark and leaves the activity open with the old bind number kept.
			if(id==200){
				userpwd.edit().putString("bindnum", txt_bind_num.getText().toString()).commit();
				Toast.makeText(this,remark, Toast.LENGTH_SHORT).show();
				this.finish();
			}else{
				Toast.makeText(this,remark, Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(this,"保存成功", Toast.LENGTH_SHORT).show();	
			this.finish();
		}
		
	}	
	
	EditText txt_bind_num;	
	TextView txt_username;
	Button btn_gesture_pwd,btn_login;
	CheckBox chk_auto_login,chk_remember_password,chk_notice_voice,chk_notice_shake,chk_auto_lock,chk_cache_file,chk_camera_select,chk_auto_focus;
	MyApplication app;
	private ProgressDialog pBar;
	private String apkname;
}
