package com.lannotix.cloudapps.uitl;

import android.app.Activity;
import android.content.DialogInterface;

class FormUtilClosure16x1 implements
		DialogInterface.OnClickListener {
	final FormUtilClosure16 outer;
	private final Activity ctx;
	private final String url;

	FormUtilClosure16x1(FormUtilClosure16 outer,Activity ctx,String url) {
		this.outer=outer;
		this.ctx=ctx;
		this.url = url;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		WebUtil.DownloadFile(ctx, url);
	
	}

}
