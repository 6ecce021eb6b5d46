/*
 * Lists cached upload records (FormFile) from CacheUtil with a state filter, and uploads them one
 * at a time on worker threads. The upload button starts at index 0 with autoSend on, so each
 * finished item moves on to the next; tapping a row uploads that row alone. AttachThread does the
 * network work and reports through handler: message 2 only refreshes the list, and message 1 means
 * the current item is done. Both entry points refuse to start while this screen is uploading or
 * while the bound CoreService reports an upload of its own.
 */
package com.lannotix.cloudapps.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.service.CoreService;
import com.lannotix.cloudapps.uitl.CacheUtil;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.uitl.FormFile;
import com.lannotix.cloudapps.uitl.SystemUtil;
import com.lannotix.cloudapps.view.adapter.UploadAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 采集待上传记录
 */
public class UploadActivity extends BaseActivity {	

	/**
	 * ListCache refills this same list object in place, because the adapter keeps a reference to
	 * it.
	 */
	private List<FormFile> attachFileList = new ArrayList<FormFile>();
	private UploadAdapter adapter;
	private ListView lsFileList;
	private TextView labTitle;
	private Button btnUpload, btnClear;
	private Button btnAll, btnSuccess, btnFail, btnWaiting;
	private Handler handler;
	/**
	 * autoSend decides whether a finished item leads to the next one, and uploading, set only by
	 * SetUploadState, blocks new starts.
	 */
	private boolean autoSend = true, uploading = false;
	/**
	 * Changed only on the UI thread, by the click handlers and handleMessage; AttachThread only
	 * reads it.
	 */
	int uploadIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload);

		lsFileList = (ListView) findViewById(R.id.update_list);
		labTitle = (TextView) findViewById(R.id.title);
		btnUpload = (Button) findViewById(R.id.btn_upload);
		btnClear = (Button) findViewById(R.id.btn_clear);
		
		btnAll = (Button) findViewById(R.id.btn_all);
		btnSuccess = (Button) findViewById(R.id.btn_success);
		btnFail = (Button) findViewById(R.id.btn_fail);
		btnWaiting = (Button) findViewById(R.id.btn_waiting);
		
		ImageView btnBack = (ImageView) this.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UploadActivity.this.finish();
			}
		});

		// Created on the main thread, so handleMessage runs on the UI thread and may touch views.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// With 3 records in autoSend mode, the third message 1 raises uploadIndex to 3,
				// and StartNext then ends the run.
				if (msg.what == 1) {
					adapter.notifyDataSetChanged();
					if (autoSend) {
						uploadIndex++;
						StartNext();
					} else {
						// Single-row mode stops after one item and reloads every record, dropping
						// any active filter.
						SetUploadState(false);
						Toast.makeText(UploadActivity.this, "上传完成", Toast.LENGTH_SHORT).show();
						ListCache("");
					}
				} else if (msg.what == 2) {
					adapter.notifyDataSetChanged();
				}
				// Keeps the item in progress scrolled into view.
				lsFileList.setSelection(uploadIndex);
			}
		};

		btnUpload.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// mService is null until the asynchronous bind completes, so until then only this
				// screen's own flag is checked.
				if(mService!=null && mService.getUploading()){
					Toast.makeText(UploadActivity.this, "后台正在上传中，请稍后再试", Toast.LENGTH_SHORT).show();
				}else if(uploading){
					Toast.makeText(UploadActivity.this, "正在上传中，请稍后再试", Toast.LENGTH_SHORT).show();
				}else{
					autoSend = true;
					uploadIndex = 0;
					Toast.makeText(UploadActivity.this, "开始上传", Toast.LENGTH_SHORT).show();
					StartNext();
				}				
			}
		});

		btnClear.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				ClearCacheFile();
				// This runs as soon as the dialog is shown, not after confirmation; the confirm
				// path refreshes through ListCache.
				StatCache();
			}
		});

		btnAll.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {				
				ListCache("");
			}
		});

		btnSuccess.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Each filter button passes its own condition text to CacheUtil.lstCacheFile
				// through ListCache; an empty string lists every record.
				ListCache(" and state=4");
			}
		});

		btnFail.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				ListCache(" and state=5");
			}
		});

		btnWaiting.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				ListCache(" and ( state=1 or state=2)");				
			}
		});
		// The adapter must exist before ListCache, which calls notifyDataSetChanged.
		setAdapter();
		ListCache("");
		
		//绑定service
		Intent intent=new Intent(this,CoreService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onDestroy() {
		// 关闭service
		this.unbindService(mConnection);
		super.onDestroy();
	}
	
	private void StatCache(){
		// Counts always cover the whole cache, whatever filter the list shows; a state outside the
		// four cases counts only toward "all".
		List<FormFile> lstFiles = CacheUtil.lstCacheFile(this, "");
		int all=lstFiles.size(),success=0,fail=0,waiting=0;
		for (FormFile attach : lstFiles) {
			switch(attach.getState()) {
				case FormFile.StateWaiting:
				case FormFile.StateUploading:
					waiting++;
					break;
				case FormFile.StateSuccess:
					success++;
					break;
				case FormFile.StateFail:
					fail++;
					break;
			}
		}
		btnAll.setText("全部:" + all);
		btnSuccess.setText("成功:" + success);
		btnFail.setText("失败:" + fail);
		btnWaiting.setText("等待:" + waiting);
	}

	/**
	 * Reloads the list under a filter, shows the record count, and refreshes the button totals.
	 */
	private void ListCache(String where) {
		attachFileList.clear();
		attachFileList.addAll(CacheUtil.lstCacheFile(this, where));
		adapter.notifyDataSetChanged();
		Toast.makeText(this, String.format("查询到%d条记录", attachFileList.size()),	Toast.LENGTH_SHORT).show();
		StatCache();
	}

	private void setAdapter() {
		adapter = new UploadAdapter(this, attachFileList);
		lsFileList.setAdapter(adapter);
		lsFileList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(mService!=null && mService.getUploading()){
					Toast.makeText(UploadActivity.this, "后台正在上传中，请稍后再试", Toast.LENGTH_SHORT).show();
				}else if(uploading){
					Toast.makeText(UploadActivity.this, "正在上传中，请稍后再试", Toast.LENGTH_SHORT).show();
				}else{					
					// Resetting to waiting stops AttachThread from skipping a row already marked
					// successful, and autoSend off ends the run after this row.
					uploadIndex = position;
					attachFileList.get(position).setState(FormFile.StateWaiting);
					autoSend = false;
					Toast.makeText(UploadActivity.this, "开始上传", Toast.LENGTH_SHORT).show();
					StartNext();
				}
			}
		});
		adapter.notifyDataSetChanged();
	}

	public void StartNext() {
		// Past the end of the list, this ends the run instead of starting a thread, which is how a
		// full pass finishes.
		if (uploadIndex < attachFileList.size()) {
			SetUploadState(true);
			AttachThread at = new AttachThread();
			at.start();
		} else {
			SetUploadState(false);
			Toast.makeText(UploadActivity.this, "上传完成", Toast.LENGTH_SHORT).show();
			ListCache("");
		}
	}

	private void SetUploadState(boolean isUploading) {
		uploading = isUploading;
		if (isUploading) {
			btnUpload.setVisibility(View.INVISIBLE);
			btnClear.setVisibility(View.INVISIBLE);
		} else {
			btnUpload.setVisibility(View.VISIBLE);
			btnClear.setVisibility(View.VISIBLE);
		}
	}

	public class AttachThread extends Thread {
		@Override
		public void run() {
			// Rechecked here because the thread reads the shared index after StartNext has checked
			// it.
			if(uploadIndex < attachFileList.size()){
				FormFile attach = attachFileList.get(uploadIndex);
				// A null record, a missing file, or a success the server still confirms is skipped
				// straight to message 1, with no upload.
				if(attach == null){
					SendMessage(1, "");
				} else {
					if(!attach.getFile().exists()){
						SendMessage(1, "");
					} else if(attach.getState() == FormFile.StateSuccess && CloudUtil.CheckFile(UploadActivity.this, attach.getFile()).getInt("id") == 200){
						SendMessage(1, "");
					} else {
						attach.setProgress(0);
						attach.setState(FormFile.StateUploading);
						// Sent before the upload so the row shows its uploading state.
						SendMessage(2, "");
						try {
							CloudJsonObject json = CloudUtil.UploadFile(UploadActivity.this, attach);
							// Success needs both the upload reply and a follow-up CheckFile to
							// return id 200; otherwise the cached state becomes fail.
							if(json!=null && json.getInt("id") == 200){
								if(CloudUtil.CheckFile(UploadActivity.this, attach.getFile()).getInt("id") == 200){
									attach.setProgress(100);	
									CacheUtil.setCacheFile(UploadActivity.this, attach, FormFile.StateSuccess);
								}else{
									attach.setProgress(0);	
									CacheUtil.setCacheFile(UploadActivity.this, attach, FormFile.StateFail);
								}
							}else{
								CacheUtil.setCacheFile(UploadActivity.this, attach, FormFile.StateFail);
							}
							SendMessage(2, "");
						} catch (Exception e) {
							// After an exception the record is saved as failed and the refresh
							// message is skipped, but message 1 below still advances the run.
							CacheUtil.setCacheFile(UploadActivity.this, attach, FormFile.StateFail);
						}
						SendMessage(1, "");
					}
				}
			}
		}

		/**
		 * The text goes into the "notice" key, but handleMessage reads only what.
		 */
		private void SendMessage(int i, String str) {
			Bundle bundle = new Bundle();
			bundle.putString("notice", str);
			Message msg = new Message();
			msg.what = i;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	public void ClearCacheFile() {
		// Confirming clears the cached records, reloads the list and clears temp files; cancel
		// does nothing.
		Dialog dialog = new AlertDialog.Builder(UploadActivity.this).setTitle("确认清除缓存图片").setMessage("缓存图片清除后将无法恢复").setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				CacheUtil.clrCacheFile(UploadActivity.this);
				ListCache("");
				SystemUtil.ClearTempFile(true);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).create();// 创建对话框
		dialog.show();
	}
	

	//绑定service
	CoreService mService = null;
	/**
	 * Holds the CoreService instance the upload guards query, and drops it to null when the
	 * service disconnects.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name,IBinder service) {
			CoreService.LocalBinder binder = (CoreService.LocalBinder) service;
			mService = binder.getService();
		}
	};
}
