/*
 * Android service that uploads locally cached form files when it is started with a
 * connectivity-change or upload action. onStartCommand checks the network and a stored preference,
 * and UploadCacheData then starts at most one AttachThread, guarded by the volatile uploading
 * flag. The thread runs UploadCacheFile, which uploads each pending cache entry, confirms it with
 * a check call and writes success or failure back to the cache. Bound clients reach the instance
 * through LocalBinder, for example to read getUploading.
 */
package com.lannotix.cloudapps.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import com.lannotix.cloudapps.uitl.CacheUtil;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.uitl.FormFile;
import com.lannotix.cloudapps.uitl.SystemUtil;

import java.util.List;

/**  核心服务：上传缓存文件 */
public class CoreService extends Service {

	private volatile Boolean uploading = false;

	public class LocalBinder extends Binder { // 获取当前Service的实例 
		public CoreService getService() { 
			return CoreService.this; 
		} 
	}
	 
	public boolean getUploading(){
		return uploading;
	}
	private final IBinder mBinder = new LocalBinder(); 
	
	@Override
	public IBinder onBind(Intent arg0) {
		return new LocalBinder(); 
	}
  

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent !=null){
			String action = intent.getStringExtra("action");
			if ("CONNECTIVITY_CHANGE".equals(action) || "UPLOAD_CACHE_FILE".equals(action)) {
				SharedPreferences pref = getSharedPreferences("userpwd", Context.MODE_PRIVATE);
				boolean cache_file = pref.getBoolean("cache_file", false);
				// Wi-Fi always allows an upload; any other connection allows it only while the
				// "cache_file" preference is false (its default). For example, on mobile data with
				// cache_file true, nothing is uploaded.
				if (SystemUtil.isWifiConnect(this) || (SystemUtil.IsHaveInternet(this) && !cache_file)) {
					UploadCacheData();
				}
			}
		}
		// START_STICKY lets the system restart the service with a null intent, which the check
		// above ignores.
		return START_STICKY;
	}  
	
	/** 上传缓存文件 */
	public void UploadCacheData() {
		if (!uploading) {
			uploading = true; // 启动线程前就置上，随后的启动命令不再另起一个
			new AttachThread().start();
		}
	}	
	
	/***
	 * 上传缓存文件线程
	 */
	public class AttachThread extends Thread {
		@Override
		public void run() {
			// The flag is cleared once UploadCacheFile returns or throws, so a later command can
			// start a new thread.
			uploading = true;
			try {
				UploadCacheFile();
			} catch (Exception e) {}
			uploading = false;
		}


		private void SendMessage(int w, String s) {
		}
	}
	
	
	/** 上传缓存文件 */
	public void UploadCacheFile() {
		// The condition string is appended to the cache query, so only entries whose state is not
		// 4 come back.
		List<FormFile> lstFile = CacheUtil.lstCacheFile(this,  " and state!=4");
		if (lstFile.size() > 0) {
			int success = 0;
			int error = 0;
			int count = lstFile.size();
			for (int n = 0; n < lstFile.size(); n++) {
				// Stops when the connection drops; entries not reached keep their state and are
				// picked up on the next run.
				if (!SystemUtil.IsHaveInternet(this)) {
					break;
				}
				FormFile file = lstFile.get(n);
				CloudJsonObject result = CloudUtil.UploadFile(this, file);
				// A file counts as sent only if the upload returns id 200 and CheckFile then also
				// returns id 200.
				if (result != null && result.getInt("id") == 200) {
					result = CloudUtil.CheckFile(this, file.getFile());
					if (result.getInt("id") == 200) {
						file.setProgress(100);
						success += 1;
						CacheUtil.setCacheFile(this, file, FormFile.StateSuccess);
					} else {
						file.setProgress(0);
						error += 1;
						CacheUtil.setCacheFile(this, file, FormFile.StateFail);
					}
				} else {
					error += 1;
					CacheUtil.setCacheFile(this, file, FormFile.StateFail);
				}

			}
		}
	}
}
