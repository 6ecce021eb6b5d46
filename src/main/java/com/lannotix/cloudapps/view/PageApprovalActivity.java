package com.lannotix.cloudapps.view;

import android.os.Bundle;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.application.MyApplication;

// 待审批任务列表（主界面的"审批"标签页）
public class PageApprovalActivity extends BaseActivity {

	private MyApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page_approval);
		app = (MyApplication) getApplicationContext();
		app.setApprovalView(this);
		// gap: Batch add with group review, and the pending-approvals tab
	}

	public Integer getBadge() {
		// gap: Batch add with group review, and the pending-approvals tab
		return app.getBadgeTask();
	}
}
