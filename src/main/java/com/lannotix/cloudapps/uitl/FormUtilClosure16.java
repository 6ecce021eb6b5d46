package com.lannotix.cloudapps.uitl;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

// FormUtil.AddFileShow 的下载按钮：确认后下载文件
class FormUtilClosure16 implements View.OnClickListener {
	private final Activity ctx;
	private final String url;

	FormUtilClosure16(Activity ctx, String url) {
		this.ctx = ctx;
		this.url = url;
	}

	@Override
	public void onClick(View v) {
		new AlertDialog.Builder(ctx)
				.setMessage("是否下载该文件？")
				.setPositiveButton("确认", new FormUtilClosure16x1(this, ctx, url))
				.setNegativeButton("取消", null)
				.show();
	}
}
