/*
 * Shows the conversation list backed by the static MessageUtil.chatList. It registers itself with
 * MyApplication, refreshes the adapter on a what=2 message and on every resume, and sums the
 * unread counts for the tab badge.
 */
package com.lannotix.cloudapps.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.bean.ChatEntity;
import com.lannotix.cloudapps.uitl.MessageUtil;
import com.lannotix.cloudapps.view.adapter.SessionAdapter;

// 会话列表（主界面的"消息"标签页）
public class MessageActivity extends BaseActivity {

	private MyApplication app;
	private SessionAdapter adapter;
	public Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		// Built on the main thread, so the refresh runs there even when another thread sends the
		// message.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// 收到新消息，刷新会话列表
				if (msg.what == 2) {
					adapter.notifyDataSetChanged();
				}
			}
		};
		app = (MyApplication) getApplicationContext();
		app.setMessageView(this);
		ListView listView = (ListView) findViewById(R.id.acbuwa_list);
		// The placeholder view shows whenever chatList has no entries.
		listView.setEmptyView(findViewById(R.id.lab_nochat));
		// The adapter is given MessageUtil.chatList itself, so changes to that list show only
		// after notifyDataSetChanged.
		adapter = new SessionAdapter(this, MessageUtil.chatList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opens ChatActivity with the tapped session's sender id and sender name.
				ChatEntity chat = (ChatEntity) adapter.getItem(position);
				Intent intent = new Intent(MessageActivity.this, ChatActivity.class);
				intent.putExtra("id", chat.getFromId());
				intent.putExtra("title", chat.getFromName());
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on resume picks up changes made while another screen was in front.
		adapter.notifyDataSetChanged();
	}

	// 未读消息总数
	public Integer getBadge() {
		// Sums the unread counts over all sessions: 2, 0 and 5 give 7, and an empty list gives 0.
		int total = 0;
		for (int i = 0; i < MessageUtil.chatList.size(); i++) {
			total += MessageUtil.chatList.get(i).getUnread();
		}
		return total;
	}
}
