/*
 * Loads the definition of the target table, follows group_field to the foreign table and fetches
 * all of that table's records with op=List. It shows the distinct values of the group_name column
 * in one list and the records of the chosen value in another. Selections go into MyApplication's
 * shared select map. LoadThread fills table, group_cloud, gTable and result before it messages the
 * handler, and HandleLoad and ShowGroup only read them after that. The review button forwards this
 * activity's extras to PageGroupReviewActivity, and an OK from there finishes this screen with OK
 * as well.
 */
package com.lannotix.cloudapps.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.bean.CommonEntity;
import com.lannotix.cloudapps.bean.TableEntity;
import com.lannotix.cloudapps.uitl.CacheUtil;
import com.lannotix.cloudapps.uitl.CloudJsonArray;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.view.adapter.GroupItemAdapter;

import java.util.ArrayList;
import java.util.List;

// 批量添加：列出 group_field 所指表的记录并选数量（PageFormActivity.ShowFastAdd 以请求码 1000 打开，
// extras cloud, pid, pname, pcloud, group_field, group_name, group_value）
public class PageGroupActivity extends BaseActivity {

	private MyApplication app;
	private ProgressBar prgWaiting;
	/**
	 * The definition of the table named by the cloud extra; it is used only to find group_field's
	 * foreign table.
	 */
	private TableEntity table;
	/**
	 * The definition of the foreign table. It supplies the title and drives how the item rows are
	 * bound and shown.
	 */
	private TableEntity gTable;
	private String group_cloud;
	/**
	 * The column whose values split records into groups. When it is null every record lands in one
	 * group keyed by the empty string, and ShowGroup then lets every row through.
	 */
	private String groupName;
	private CloudJsonObject result;
	private Handler handler;
	/**
	 * Distinct group names, in first-seen order.
	 */
	private List<String> groupList = new ArrayList<String>();
	private List<CommonEntity> itemList = new ArrayList<CommonEntity>();
	private ArrayAdapter<String> groupAdapter;
	private GroupItemAdapter itemAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page_group);
		app = (MyApplication) getApplicationContext();
		app.getGroupSelectMap().clear(); // 上次未提交的选择不带到本次
		prgWaiting = (ProgressBar) findViewById(R.id.prg_loading);
		groupName = getIntent().getStringExtra("group_name");

		ListView groupView = (ListView) findViewById(R.id.group_list);
		// groupList backs this adapter directly, so names added in HandleLoad appear after
		// notifyDataSetChanged.
		groupAdapter = new ArrayAdapter<String>(this, R.layout.adapter_group_name, groupList);
		groupView.setAdapter(groupAdapter);
		groupView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				ShowGroup(groupList.get(index));
			}
		});

		findViewById(R.id.btn_review).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PageGroupActivity.this, PageGroupReviewActivity.class);
				// Copies every extra from this activity's intent, so the review screen gets the
				// same cloud, group and parent values.
				intent.putExtras(getIntent());
				// onActivityResult does not check the request code; 1 is the only request started
				// here.
				startActivityForResult(intent, 1);
			}
		});
		((ImageView) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		handler = new Handler() {
			public void handleMessage(Message msg) {
				// The progress bar is hidden before handling, including when the response is an
				// error.
				prgWaiting.setVisibility(ProgressBar.INVISIBLE);
				HandleLoad();
			}
		};
		new LoadThread().start();
	}

	public class LoadThread extends Thread {
		@Override
		public void run() {
			// The calls must run in this order: the field lookup needs table, and both the second
			// LoadTable and the List query need group_cloud.
			table = CloudUtil.LoadTable(PageGroupActivity.this, getIntent().getStringExtra("cloud"));
			group_cloud = table.getFieldByName(getIntent().getStringExtra("group_field")).getForeignerCloud();
			gTable = CloudUtil.LoadTable(PageGroupActivity.this, group_cloud);
			result = CloudUtil.getJSONObject(PageGroupActivity.this, "op=List&cloud=" + group_cloud);
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	// 缓存组表记录（确认页从缓存读取），按 group_name 分组
	public void HandleLoad() {
		// An error response stops here, so itemAdapter stays null and the null check in
		// onActivityResult skips the redraw.
		if (result.has("id")) {
			Toast.makeText(this, result.getString("remark"), Toast.LENGTH_SHORT).show();
			return;
		}
		((TextView) findViewById(R.id.topbar_title)).setText(gTable.getTableName());
		// The adapter is handed app.getGroupSelectMap(), so picks are recorded in the map that
		// MyApplication holds rather than in this activity.
		itemAdapter = new GroupItemAdapter(this, gTable, itemList, app.getGroupSelectMap());
		((ListView) findViewById(R.id.item_list)).setAdapter(itemAdapter);
		CloudJsonArray rows = result.getJSONArray("rows");
		for (int i = 0; i < rows.length(); i++) {
			CacheUtil.setCacheRecord(this, group_cloud, rows.getJSONObject(i), 0);
			// Example: rows whose group values are A, B and A give groupList [A, B]; a row whose
			// value is null is left out.
			String name = groupName == null ? "" : rows.getJSONObject(i).getString(groupName);
			if (name != null && !groupList.contains(name))
				groupList.add(name);
		}
		groupAdapter.notifyDataSetChanged();
		// The first group is shown at once; with no rows both lists stay empty.
		if (groupList.size() > 0)
			ShowGroup(groupList.get(0));
	}

	public void ShowGroup(String name) {
		// Filters the full stored result each time, so switching between groups never drops
		// records.
		CloudJsonArray rows = result.getJSONArray("rows");
		CloudJsonArray array = new CloudJsonArray();
		for (int i = 0; i < rows.length(); i++) {
			// name comes from groupList, which never holds null, so calling equals on it is sound;
			// with groupName null every row passes.
			if (groupName == null || name.equals(rows.getJSONObject(i).getString(groupName)))
				array.put(rows.getJSONObject(i));
		}
		// itemList is emptied and then filled by BindPage from the filtered rows, so the adapter
		// keeps the same list reference.
		itemList.clear();
		CloudUtil.BindPage(gTable, array, itemList);
		itemAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		} else if (itemAdapter != null) {
			itemAdapter.notifyDataSetChanged();
		}
	}
}
