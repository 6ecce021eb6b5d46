/*
 * Builds a sign-in record from a remark, the address and GPS data passed in by the caller, an
 * optional customer picked from a list and an optional watermarked photo, then submits it off the
 * UI thread. Photo and customer choices return through onActivityResult, which fills file_name and
 * the entity map. file_name is saved across recreation because the activity can be rebuilt while
 * the camera is open. Submitting starts PostThread, which runs uploadFile; the result comes back
 * through a Handler message that shows the server's remark and closes the screen on id 200.
 */
package com.lannotix.cloudapps.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.bean.TableEntity;
import com.lannotix.cloudapps.uitl.AttachUtil;
import com.lannotix.cloudapps.uitl.CacheUtil;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.uitl.ConvertUtil;
import com.lannotix.cloudapps.uitl.FormFile;
import com.lannotix.cloudapps.uitl.SystemUtil;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SignInPictureActivity extends BaseActivity {
	Button btnPhotograph, btnSelectCustomer, btnSignIn, btnClear;
	ImageView picture;
	private ProgressBar prgWaiting;
	TextView txtAddress, txtCustomerName;
	EditText txtRemark;
	// startActivityForResult 的请求码
	final int DIALOG_PHOTO = 1;
	final int DIALOG_CUSTOMER = 2;
	final int DIALOG_CHOOSE_PHOTO = 3;

	Button btnSignType;
	/**
	 * Written by the worker thread in uploadFile and read by the handler after its message
	 * arrives.
	 */
	private CloudJsonObject submit_result;

	private String file_name = null;
	private File file;

	private Handler handler;
	/**
	 * Field values for the follow_up record; customer_entity is put here when a customer is chosen
	 * and stays for later submissions.
	 */
	private Map<String, String> entity = new HashMap<String, String>();
	String cloud;
	String gps_params;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in_picture);
		btnSelectCustomer = (Button) findViewById(R.id.btn_select);
		btnPhotograph = (Button) findViewById(R.id.btn_photograph);
		btnSignIn = (Button) findViewById(R.id.btn_sign_in);
		btnClear = (Button) findViewById(R.id.btn_clear);
		btnClear.setVisibility(View.INVISIBLE);
		prgWaiting = (ProgressBar) findViewById(R.id.prg_waiting);
		prgWaiting.setVisibility(View.INVISIBLE);
		picture = (ImageView) findViewById(R.id.picture);
		txtAddress = (TextView) findViewById(R.id.txt_address);
		txtCustomerName = (TextView) findViewById(R.id.txt_customer_name);
		txtRemark = (EditText) findViewById(R.id.txt_remark);
		txtAddress.setText(getIntent().getStringExtra("address"));
		gps_params = getIntent().getStringExtra("gps_params");
		if (savedInstanceState != null) // 相机打开时界面被系统重建过
			file_name = savedInstanceState.getString("file_name");

		ImageView btnBack = (ImageView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 拍照
		btnPhotograph.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// CallCamera returns the path the photo is to be written to, kept so
				// onActivityResult can find the file.
				file_name = SystemUtil.CallCamera(SignInPictureActivity.this, DIALOG_PHOTO);
			}
		});

		// 选择客户
		btnSelectCustomer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SignInPictureActivity.this,
						PageListActivity.class);
				intent.putExtra("cloud", "customer");
				intent.putExtra("mode", "select");
				startActivityForResult(intent, DIALOG_CUSTOMER);
			}
		});

		// 提交
		btnSignIn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The progress bar doubles as a busy flag, so repeated taps during a submission
				// start no second thread.
				if (prgWaiting.getVisibility() == View.VISIBLE) // 正在提交
					return;
				// file is replaced only for a non-empty name; after Clear both are null and no
				// attachment is sent.
				if (file_name != null)
					if (!file_name.equals(""))
						file = new File(file_name);
				prgWaiting.setVisibility(View.VISIBLE);
				new PostThread().start();
			}
		});

		// Created on the main thread so handleMessage can touch views; msg.what is not inspected,
		// and with a null result only the progress bar is hidden.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (submit_result != null) {
					Toast.makeText(SignInPictureActivity.this,
							submit_result.getString("remark"), Toast.LENGTH_LONG)
							.show();
					if (submit_result.getInt("id") == 200)
						finish();
				}
				prgWaiting.setVisibility(View.INVISIBLE);
			}
		};

		btnClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				picture.setImageURI(null);
				file_name = null; // 清除的照片不再随签到上传
				file = null;
				btnClear.setVisibility(View.INVISIBLE);
			}
		});
	}

	public void uploadFile(File file) {
		try {
			TableEntity table = CloudUtil.LoadTable(this, "follow_up");
			String requestUrl = "op=Add&_type=json&cloud=follow_up";
			entity.put("remark", txtRemark.getText().toString());
			entity.put("gps_params", gps_params);
			entity.put("address", txtAddress.getText().toString());
			FormFile file_new = null;
			// The attachment record is added first so its key_name can go into the sign-in as
			// picture. If that call does not return 200, the sign-in is still posted without a
			// picture.
			if (file != null && file.exists()) {
				file_new = new FormFile(file);
				// 上传附件
				submit_result = AttachUtil.AddAttachmentRecord(this, table,
						file_new.getFile());
				if (submit_result.getInt("id") == 200) {
					entity.put("picture", submit_result.getJSONObject("params")
							.getString("key_name"));
				}
			}
			// This reply replaces the attachment reply, so the user sees only the sign-in result.
			submit_result = CloudUtil.PostFile(this, requestUrl, entity, null);
			// The photo is queued in the cache, and the cache upload started, only when the
			// sign-in was saved and a photo was attached.
			if (submit_result.getInt("id") == 200 && file_new != null) {
				CacheUtil.addCacheFile(this, file_new);
				CacheUtil.startUploadCache(SignInPictureActivity.this);
			}
		} catch (Exception e) {
			e.printStackTrace();
			submit_result = CloudJsonObject.JsonError(new Integer[] { 501 }); // 签到没有保存：不显示附件上传的结果
		}
		// Sent after both success and a caught exception, so the progress bar is hidden again in
		// either case.
		Message msg = new Message();
		msg.what = 1;
		handler.sendMessage(msg);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("file_name", file_name); // 拍照的文件名，重建后 onActivityResult 要用
	}

	public class PostThread extends Thread {
		@Override
		public void run() {
			uploadFile(file);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String id;
		String name;
		Uri uriData;
		switch (requestCode) {
		case DIALOG_PHOTO:
			// The result code is not checked here; the watermark is added only if the photo file
			// exists.
			File file = new File(file_name);
			if (file.exists()) {
				String watermark = ConvertUtil.DataToString(new Date(),
						"yyyy-MM-dd HH:mm");
				// The watermark lines are the current time to the minute and the address shown on
				// screen; on failure the preview is left unchanged.
				boolean flag = SystemUtil.AddWaterMark(this, file, new String[] {
						watermark, txtAddress.getText().toString() });
				if (!flag)
					Toast.makeText(this, "图片处理失败，请重拍", Toast.LENGTH_SHORT).show();
				else {
					System.out.println("pic:" + file_name);
					picture.setImageURI(Uri.fromFile(file));
					btnPhotograph.setText("重新拍照");
					btnClear.setVisibility(View.VISIBLE);
				}
			}
			break;
		case DIALOG_CUSTOMER:
			// The chosen customer comes back as a URI whose id and key_name query parameters give
			// the record id and the display name.
			if (resultCode == RESULT_OK) {
				uriData = data.getData();
				id = uriData.getQueryParameter("id");
				name = uriData.getQueryParameter("key_name");
				txtCustomerName.setText(name);
				entity.put("customer_entity", id);
			}
			break;
		case DIALOG_CHOOSE_PHOTO:
			if (data != null) {
				uriData = data.getData();
				// The URI path is used as the file name, so uploadFile later opens it as a local
				// file path.
				file_name = uriData.getPath();
				System.out.println("pic:" + file_name);
				picture.setImageURI(uriData);
				btnClear.setVisibility(View.VISIBLE);
			}
			break;
		}
	}
}
