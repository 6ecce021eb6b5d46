package com.lannotix.cloudapps.view;

import android.os.Bundle;

import com.lannotix.cloudapps.R;

// 查看图片（extras title, url, readonly；未只读时删除返回 RESULT_OK 和 Uri "?image_event=delete&url=<url>"）
public class ImageViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_view);
		// gap: Record form: show, add, modify, review, delete, with every field type, subtables and attachments
	}
}
