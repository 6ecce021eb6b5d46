/*
 * Shows the installed app version next to the latest version from CloudUtil.LatestVersion, and
 * lets the user download and install that newer APK. onCreate fills the views from the "params"
 * object of the version JSON and wires the buttons, and the agree button leads to DownloadApk.
 * DownloadApk either offers to install a file already on disk or calls Download, which streams the
 * APK on a background thread and then hands it to InstallApk. On a network or I/O error,
 * DownloadFailed deletes the partial file and restores the buttons on the UI thread.
 */
package com.lannotix.cloudapps.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.uitl.SystemUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		// Only read further down, for the need_update flag that decides whether the cancel button
		// stays.
		SharedPreferences userpwd=getSharedPreferences("userpwd", Context.MODE_PRIVATE);
		txt_install_version=(TextView)this.findViewById(R.id.txt_install_version);
		txt_new_version=(TextView)this.findViewById(R.id.txt_new_version);
		version_news=(TextView)this.findViewById(R.id.version_news);
		btn_agree=(Button)this.findViewById(R.id.btn_agree);
		btn_cancle=(Button)this.findViewById(R.id.btn_cancle);
		prg_download=(ProgressBar)findViewById(R.id.prg_download);
		// Stays hidden until Download starts.
		prg_download.setVisibility(ProgressBar.INVISIBLE);	
		ImageView btnBack = (ImageView) this.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UpdateActivity.this.finish();
			}
		});
		
		String appVersion = SystemUtil.GetAppVersion(this);
		txt_install_version.setText(appVersion);
		
		CloudJsonObject newVersion = CloudUtil.LatestVersion(this);
		
		// When there is no version info, the version texts stay empty and agree and cancel get no
		// listeners, so pressing them does nothing.
		if (newVersion != null) {
			txt_new_version.setText(newVersion.getJSONObject("params").getString("key_name"));
			version_news.setText(newVersion.getJSONObject("params").getString("remark"));

			// The same name is used for the default URL and the local path; for example, key_name
			// "2.1" gives "cloudapps_2.1.apk".
			final String apkname = "cloudapps_" + newVersion.getJSONObject("params").getString("key_name") + ".apk";
			final String downloadUrl = newVersion.getJSONObject("params").getString("update_url");
			
			btn_agree.setOnClickListener(new OnClickListener(){
				public void onClick(View arg0) {
					String url = CloudUtil.BasePath(UpdateActivity.this) + "/download/cloudapps/" + apkname;
					// A non-empty update_url from the version JSON overrides the default path
					// built from BasePath.
					if (downloadUrl != null && !(downloadUrl.equals("") ) ) {
						url = downloadUrl;
					}
					String filename=SystemUtil.BaseDir()+"/temp/"+apkname;
					DownloadApk(filename, url);			
				}
			});
			btn_cancle.setOnClickListener(new OnClickListener(){
				public void onClick(View arg0) {
					UpdateActivity.this.finish();
				}
			});
			//取消按钮动态增减
			Boolean need_update = userpwd.getBoolean("need_update", false);
			// A forced update removes the cancel button from the toolbar, leaving only the back
			// arrow to leave the screen.
			if(need_update){
				LinearLayout toolbar = (LinearLayout)this.findViewById(R.id.toolbar);
				toolbar.removeView(btn_cancle);
			}
		}
	}
	
	void DownloadApk(final String filename,final String url){
		System.out.println("download:"+url);
		final File file=new File(filename);
		// A zero-length file counts as absent, so it is downloaded again without asking.
		if (file.exists() && file.length()>0) {
			  Dialog dialog = new AlertDialog.Builder(
					  UpdateActivity.this).setTitle("文件下载")
			          .setMessage("新版本文件已下载")
			          .setPositiveButton("直接安装", new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	InstallApk(filename);
			                }
			            })
			          .setNegativeButton("重新下载", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				            	Download(filename,url);
				            }
				        })
						.create();//创建对话框
				dialog.show();
		}else{
			Download(filename,url);
		}
	}
	
	public void Download(final String filename,final String url){
		final File file=new File(filename);
		// Deleting first means a new download never mixes with old bytes, and mkdirs creates the
		// temp directory on first use.
		if (file.exists()){
			file.delete();
        }
		file.getParentFile().mkdirs();
		// Hiding both buttons stops a second download from starting while this one runs; only
		// DownloadFailed shows them again.
		btn_agree.setVisibility(View.INVISIBLE);
    	btn_cancle.setVisibility(View.INVISIBLE);
    	prg_download.setVisibility(ProgressBar.VISIBLE);
        new Thread() {
			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient(); 
		      	HttpGet get = new HttpGet(url); 
		      	HttpResponse response;
		      	FileOutputStream fileOutputStream = null; 
				try {
					response = client.execute(get);
		        	HttpEntity entity = response.getEntity(); 
		        	// May be negative when the server sends no length, and then the progress bar
		        	// is never advanced.
		        	long length = entity.getContentLength();
		        	System.out.println("长度 :"+length);
		        	InputStream is = entity.getContent(); 
		        	if (is != null) { 
		        		fileOutputStream = new FileOutputStream(file); 
		        		byte[] buf = new byte[1024]; 
		        		int ch = -1; 
		        		int count = 0; 
		        		while ((ch = is.read(buf)) != -1) { 
		        			fileOutputStream.write(buf, 0, ch); 
		        			count += ch; 
		        			if (length > 0) { 
		        				// Widening to long before multiplying keeps count*100 from
		        				// overflowing int on files over about 21 MB; 512000 of 1024000
		        				// bytes gives 50.
		        				prg_download.setProgress((int) ((long) count * 100 / length)); 
		        			} 
		        		} 
		        	} 
		        	fileOutputStream.flush(); 
		        	if (fileOutputStream != null) { 
		        		fileOutputStream.close(); 
		        	} 
		        	// Runs on the download thread once the stream is written; on success the
		        	// buttons stay hidden.
		        	InstallApk(filename);
				} catch (ClientProtocolException e) {
					e.printStackTrace();				
					DownloadFailed(file);
				} catch (IOException e) {
					e.printStackTrace();
					DownloadFailed(file);
				} finally {
					try {
						if (fileOutputStream != null)
							fileOutputStream.close();
					} catch (IOException e) {
					}
					// Shutting down the connection manager releases the connection opened by
					// execute.
					client.getConnectionManager().shutdown(); // 也关闭响应的输入流
				}
			}
        }.start();
	}
	
	// 下载失败：删掉不完整的文件，恢复按钮以便重新下载
	void DownloadFailed(File file){
		file.delete();
		runOnUiThread(new Runnable() {
			public void run() {
				btn_agree.setVisibility(View.VISIBLE);
				btn_cancle.setVisibility(View.VISIBLE);
				prg_download.setVisibility(ProgressBar.INVISIBLE);
			}
		});
	}
	
	/**
	 * Opens the system package installer through ACTION_VIEW with the APK MIME type, and only for
	 * a file that exists and is not empty.
	 */
	void InstallApk(String filename){
		//安装	
		File file= new File(filename);
		if(file.exists() && file.length()!=0){
			Intent i = new Intent(Intent.ACTION_VIEW);
	        i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
	        startActivity(i);
		}
	}

	TextView txt_install_version,txt_new_version,version_news;
	Button btn_agree,btn_cancle;
	ProgressBar prg_download;
}
