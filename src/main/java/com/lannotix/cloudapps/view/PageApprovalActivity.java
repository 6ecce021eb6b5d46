/*
 * Reloads the pending-task list with op=Task each time the screen resumes. LoadThread stores the
 * response in result and posts a message; HandleTask then runs on the main thread and either
 * toasts the error remark or refills entityList and refreshes the adapter and MyApplication's
 * badge. The badge count is the current list size.
 */
package com.lannotix.cloudapps.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.uitl.CloudJsonArray;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.view.adapter.HomeAdapter;

import java.util.ArrayList;
import java.util.List;

// 待审批任务列表（主界面的"审批"标签页）
public class PageApprovalActivity extends BaseActivity {

	private MyApplication app;
	private HomeAdapter adapter;
	/**
	 * The adapter's backing list. It is cleared and refilled in place, so the adapter keeps the
	 * same reference.
	 */
	private List<CloudJsonObject> entityList = new ArrayList<CloudJsonObject>();
	/**
	 * Written by LoadThread and read by HandleTask; the handler message is what signals that the
	 * field is ready.
	 */
	private CloudJsonObject result;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page_approval);
		app = (MyApplication) getApplicationContext();
		app.setApprovalView(this);
		// Every message runs HandleTask; the what value is not checked.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				HandleTask();
			}
		};
		ListView taskList = (ListView) findViewById(R.id.taskList);
		taskList.setEmptyView(findViewById(R.id.lab_notask));
		adapter = new HomeAdapter(this, entityList);
		taskList.setAdapter(adapter);
		taskList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(PageApprovalActivity.this, PageFormActivity.class);
				intent.putExtra("cloud", entityList.get(position).getString("cloud"));
				// Passes the tapped row's cloud and id, with op Review, to PageFormActivity.
				intent.putExtra("id", entityList.get(position).getInt("id"));
				intent.putExtra("op", "Review");
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new thread starts on each resume, so the list reloads whenever the tab comes back.
		new LoadThread().start();
	}

	public class LoadThread extends Thread {
		@Override
		public void run() {
			result = CloudUtil.getJSONObject(PageApprovalActivity.this, "op=Task&_type=json");
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	public void HandleTask() {
		// A response that carries an id key is treated as an error: its remark is shown and the
		// list is left unchanged.
		if (result.has("id")) {
			Toast.makeText(this, result.getString("remark"), Toast.LENGTH_SHORT).show();
			return;
		}
		CloudJsonArray rows = result.getJSONArray("rows");
		entityList.clear();
		for (int i = 0; i < rows.length(); i++) {
			entityList.add(rows.getJSONObject(i));
		}
		adapter.notifyDataSetChanged();
		// Called after the refill, so getBadge returns the new size at that point.
		app.notifyBadge();
	}

	public Integer getBadge() {
		return entityList.size();
	}
}
