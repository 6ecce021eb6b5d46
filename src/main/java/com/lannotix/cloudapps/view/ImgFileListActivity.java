package com.lannotix.cloudapps.view;

import android.os.Bundle;

import com.lannotix.cloudapps.R;

// 选择多张图片（返回 RESULT_OK 和 String[] extra "files"，图片的绝对路径）
public class ImgFileListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imgfilelist);
		// gap: Record form: show, add, modify, review, delete, with every field type, subtables and attachments
	}
}
