package com.lannotix.cloudapps.view;

import android.os.Bundle;

import com.lannotix.cloudapps.R;

// 批量添加：列出 group_field 所指表的记录并选数量（PageFormActivity.ShowFastAdd 以请求码 1000 打开，
// extras cloud, pid, pname, pcloud, group_field, group_name, group_value）
public class PageGroupActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page_group);
		// gap: Batch add with group review, and the pending-approvals tab
	}
}
