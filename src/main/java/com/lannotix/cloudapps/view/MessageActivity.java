package com.lannotix.cloudapps.view;

import android.os.Bundle;
import android.os.Handler;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.application.MyApplication;

// 会话列表（主界面的"消息"标签页）
public class MessageActivity extends BaseActivity {

	private MyApplication app;
	public Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		handler = new Handler();
		app = (MyApplication) getApplicationContext();
		app.setMessageView(this);
		// gap: Chat: conversation list, chat window, message service and pushes
	}

	public Integer getBadge() {
		// gap: Chat: conversation list, chat window, message service and pushes
		return app.getBadgeChat();
	}
}
