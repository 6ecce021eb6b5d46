package com.lannotix.cloudapps.view;

import android.os.Bundle;

import com.lannotix.cloudapps.R;

// 扫描条码（返回 RESULT_OK 和 Uri "?code=<条码文字>"）
public class BarCodeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bar_code);
		// gap: Record form: show, add, modify, review, delete, with every field type, subtables and attachments
	}
}
