/*
 * Settings screen whose rows open other activities: notices and suggestions as PageListActivity
 * clouds, plus password change, user info, upgrade, cache upload and an about page. On creation it
 * shows the app version and decides whether to offer an upgrade, based on a version stored in the
 * "userpwd" preferences. It also counts cached files and applies translated labels. The cache
 * count is recomputed in onResume, so it reflects uploads done in UploadActivity. Exit asks for
 * confirmation, then sends a shutdown broadcast, returns to the home screen and ends the app.
 */
package com.lannotix.cloudapps.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tool.ExitApplication;
import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.uitl.CacheUtil;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.uitl.FormFile;
import com.lannotix.cloudapps.uitl.LocaleUtil;
import com.lannotix.cloudapps.uitl.MessageUtil;
import com.lannotix.cloudapps.uitl.SystemUtil;

import java.util.List;

public class SettingActivity extends BaseActivity {

	MyApplication app;
	SharedPreferences userpwd;
	
	LinearLayout item_password;
	LinearLayout item_about_us;//关于我们
	LinearLayout item_notice;
	LinearLayout item_suggestion;
	LinearLayout item_user;
	LinearLayout item_share_sms;
	LinearLayout item_run_log;
	// 退出系统
	TextView item_exit_system;
	
	Button btn_update;
	TextView lab_version;
	Button btn_upload;

	//缓存文件数量
	TextView lab_cache_count;
	//本地缓存文件列表显示对象
	List<FormFile> attachList;
	//上传文件任务
	UploadActivity upload;

	TextView lab_hotline;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		app = (MyApplication) getApplicationContext();
		userpwd = getSharedPreferences("userpwd", MODE_PRIVATE);

		item_about_us = (LinearLayout) findViewById(R.id.item_about_us);
		item_notice = (LinearLayout) findViewById(R.id.item_notice);
		item_password = (LinearLayout) findViewById(R.id.item_password);
		item_suggestion = (LinearLayout) findViewById(R.id.item_suggestion);
		item_user = (LinearLayout) findViewById(R.id.item_user);
		item_exit_system = (TextView) findViewById(R.id.lab_exit_system);
		item_share_sms = (LinearLayout) findViewById(R.id.item_share_sms);

		btn_update = (Button) findViewById(R.id.btn_update);
		btn_upload = (Button) findViewById(R.id.btn_upload);
		lab_version = (TextView) findViewById(R.id.lab_version);

		lab_cache_count = (TextView) findViewById(R.id.lab_cache_count);
		lab_hotline = (TextView)findViewById(R.id.lab_hotline);
		// The hotline and the about-page website come from preferences, with fixed fallbacks when
		// they are not stored.
		lab_hotline.setText(userpwd.getString("hotline", "400-000-0000"));
		
		showCacheFile();
		
		String appVersion = SystemUtil.GetAppVersion(this);
		lab_version.setText(appVersion);
		// Defaulting new_version to the installed version means that, with nothing stored, the
		// comparison gives 0 and the upgrade button is hidden.
		String newVersion = userpwd.getString("new_version", appVersion);
		if(newVersion!=null){
			// A result of zero or more hides the button; below zero, the button is labelled with
			// the stored version and opens UpdateActivity.
			if(SystemUtil.CompareVersion(appVersion, newVersion)>=0){
				btn_update.setVisibility(View.INVISIBLE);
			}
			else{
				 btn_update.setText("升级 "+newVersion);
			}
		}
		else{
			btn_update.setVisibility(View.INVISIBLE);
		}
		
		//关于我们
		item_about_us.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(SettingActivity.this ,WebviewActivity.class);
				intent.putExtra("title", "关于我们");
				String website = userpwd.getString("website", "http://www.vendor.example");
				intent.putExtra("url", website);
				startActivity(intent);
			}
		});

		//系统通知
		item_notice.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(SettingActivity.this ,PageListActivity.class);
				intent.putExtra("cloud", "notice");
				startActivity(intent);
			}
		});

		//用户退出
		item_exit_system.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(SettingActivity.this)  
				.setMessage("确认退出应用程序") 
				.setPositiveButton("确认", 
						new DialogInterface.OnClickListener() {  
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								
								//发送退出广播，通知服务退出
								MessageUtil.SendShutdown(SettingActivity.this);
								
								//回到桌面
								Intent intent= new Intent(Intent.ACTION_MAIN);   
								intent.addCategory(Intent.CATEGORY_HOME);       
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
								startActivity(intent);	
								
								ExitApplication.getInstance().exit();
							}   
						})  
						.setNegativeButton("取消", null)  
						.show();
			}
		});
		
		btn_upload.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				UploadCacheFile();
			}
		});

		// 密码修改
		item_password.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(SettingActivity.this,PasswordActivity.class);
				startActivity(intent);
			}
		});

		item_suggestion.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(SettingActivity.this,PageListActivity.class);
				intent.putExtra("cloud", "suggestion");
				startActivity(intent);
			}
		});
		
		//个人信息修改
        item_user.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(SettingActivity.this, UserActivity.class);
				startActivity(intent);
			}
		});

		//版本升级
		btn_update.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(SettingActivity.this, UpdateActivity.class);
				startActivity(intent);
			}
		});
		
		item_share_sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An "smsto:" uri with no number opens the SMS app with the body filled in and no
				// recipient.
				Uri uri = Uri.parse("smsto:");
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				
				// version_type 0 links to download/apps.html and any other value to
				// download/home.html, both under CloudUtil.BasePath; the app name falls back to a
				// default when not stored.
				int version_type = userpwd.getInt("version_type", 0);
				if (version_type==0){
					it.putExtra("sms_body", userpwd.getString("app_name", "移动办公")+"下载连接：" + CloudUtil.BasePath(SettingActivity.this)+"download/apps.html");
				}
				else{
					it.putExtra("sms_body", userpwd.getString("app_name", "移动办公")+"下载连接：" + CloudUtil.BasePath(SettingActivity.this)+"download/home.html");
				}
				
				startActivity(it);
			}
		});
		
		ImageView btnBack = (ImageView)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingActivity.this.finish();
			}
		});
		
		// Runs last so the translated texts replace those set by the layout.
		InitLocale();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recounts after returning from another screen, e.g. after cached files were uploaded.
		showCacheFile();
	}

	public void UploadCacheFile(){
		Intent intent = new Intent(SettingActivity.this, UploadActivity.class);
		startActivity(intent);
	}
	
	public void showCacheFile(){
		// The extra condition is passed through to CacheUtil and keeps records with state 4 out of
		// the count.
		attachList = CacheUtil.lstCacheFile(SettingActivity.this," and state!=4");
		lab_cache_count.setText(attachList.size() + "个");
	}
	
	/**
	 * Replaces label texts by key through LocaleUtil; each view id used must exist in
	 * activity_setting.
	 */
	public void InitLocale(){
		LocaleUtil.TransTextView(SettingActivity.this, R.id.topbar_title, "SETTING");
		LocaleUtil.TransTextView(SettingActivity.this, R.id.lab_notice, "SYSTEM_NOTICE");
		LocaleUtil.TransTextView(SettingActivity.this, R.id.lab_account, "ACCOUNT");
		LocaleUtil.TransTextView(SettingActivity.this, R.id.lab_current_version, "VERSION");
		LocaleUtil.TransTextView(SettingActivity.this, R.id.lab_password, "MODIFY_PASSWORD");
		LocaleUtil.TransTextView(SettingActivity.this, R.id.lab_about_us, "ABOUT_US");
		LocaleUtil.TransTextView(SettingActivity.this, R.id.lab_cache_file, "CACHE_FILE");
		LocaleUtil.TransTextView(SettingActivity.this, R.id.lab_suggestion, "SUGGESTION");
		LocaleUtil.TransTextView(SettingActivity.this, R.id.lab_app_share, "APP_SHARE");
		LocaleUtil.TransTextView(SettingActivity.this, R.id.lab_exit_system, "EXIT_SYSTEM");
		LocaleUtil.TransButton(SettingActivity.this, R.id.btn_upload, "CACHE_MANAGE");
		
	}
}
