package com.lannotix.cloudapps.view;

import android.os.Bundle;

import com.lannotix.cloudapps.R;

// 拍照（extra MediaStore.EXTRA_OUTPUT 是保存路径的字符串，照片存为该路径的 JPEG）
public class CaptureActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		// gap: Record form: show, add, modify, review, delete, with every field type, subtables and attachments
	}
}
