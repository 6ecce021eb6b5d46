/*
 * Shows a paged, searchable list of mail records fetched from the cloud service and lets the user
 * switch folders or open a message. onCreate wires up the views and posts a Runnable to the
 * main-thread Handler. That Runnable loads the table definition named by the "cloud" extra,
 * installs the adapter and requests page 1. Page builds the request from the table key, the
 * default query, the search text and the page number, then appends the returned rows and shows or
 * hides the "more" footer. Returning from EmailEditActivity reloads page 1.
 */
package com.lannotix.cloudapps.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.bean.CommonEntity;
import com.lannotix.cloudapps.bean.TableEntity;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.view.adapter.CommonListAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class EmailActivity extends BaseActivity {

	private String cloud;
	private String pid;
	private String pcloud;
	@SuppressWarnings("unused")
	private Boolean readonly;

	private String mode = "list";
	/**
	 * Extra query text placed into every Page request between the cloud key and the search text;
	 * it is empty unless the "query" extra is given.
	 */
	String default_query = "";

	private MyApplication app;
	private ListView recordList;
	View moreView;
	View pager;
	ProgressBar progress;
	private Button btn_search;
	EditText txt_search;
	ImageView btnAdd;
	TextView txt_title;
	private TableEntity table;
	private CommonListAdapter adapter;
	private Handler handler;

	/**
	 * 1-based number of the last page loaded; Page sets it to 1 on reload and steps it back when a
	 * request fails.
	 */
	private Integer pageIndex = 0;
	/**
	 * Row count reported by the server, compared with entityList.size() to decide whether the
	 * footer stays.
	 */
	private Integer total = 0;
	/**
	 * The adapter holds this same list, so Page and AddSubItems change it in place and then notify
	 * rather than replacing it.
	 */
	private List<CommonEntity> entityList = new ArrayList<CommonEntity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email);
		cloud = getIntent().getStringExtra("cloud");
		pid = getIntent().getStringExtra("pid");
		pcloud = getIntent().getStringExtra("pcloud");
		readonly = getIntent().getBooleanExtra("readonly", false);
		if (getIntent().hasExtra("mode")) {
			mode = getIntent().getStringExtra("mode");
		}
		if (getIntent().hasExtra("query")) {
			default_query = getIntent().getStringExtra("query");
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		app = (MyApplication) getApplicationContext();

		btnAdd = (ImageView) findViewById(R.id.btn_add);
		txt_title = (TextView) findViewById(R.id.topbar_title);
		recordList = (ListView) findViewById(R.id.page_list);
		// Footer row inflated without a parent; it is both moreView and pager, and tapping it
		// loads the next page.
		moreView = getLayoutInflater().inflate(R.layout.page_more, null);
		progress = (ProgressBar) moreView.findViewById(R.id.progress);
		pager = moreView;

		pager.setVisibility(View.VISIBLE);
		progress.setVisibility(View.GONE);

		ImageView btnBack = (ImageView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		txt_search = (EditText) findViewById(R.id.txt_search);
		txt_search.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter starts a new search from page 1; returning false lets the EditText handle
				// the key as well.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					Page("&key_word="
							+ URLEncoder.encode(txt_search.getText().toString()
									.trim()), true);
				}
				return false;
			}
		});

		btn_search = (Button) findViewById(R.id.btn_search);
		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Page("&key_word="
						+ URLEncoder.encode(txt_search.getText().toString()
								.trim()), true);
			}
		});

		pager.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// reload false appends the next page to the current list, using the same key word.
				Page("&key_word=" + URLEncoder.encode(txt_search.getText().toString().trim()),
						false);
				adapter.notifyDataSetChanged();
			}
		});

		// With a parent id the list is limited to that parent, so search and the footer are
		// hidden.
		if (pid != null) {
			txt_search.setVisibility(View.INVISIBLE);
			btn_search.setVisibility(View.INVISIBLE);
			pager.setVisibility(View.INVISIBLE);
		}

		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					final String[] items = { "写邮件", "收件箱", "草稿箱", "已发件",
							"已删除" };
					new AlertDialog.Builder(EmailActivity.this)
							.setTitle("请选择")
							.setItems(items,
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// which indexes items: 0 opens an empty compose screen with no
									// "id" extra, and 1 to 4 switch the folder table.
									switch(which) {
									case 0:
										Intent intent = new Intent(EmailActivity.this, EmailEditActivity.class);
										startActivity(intent);
										break;
									case 1:
										ChangeTable("mail_record[inbox]");
										Page("", true);
										break;
									case 2:
										ChangeTable("mail_record[draft]");
										Page("", true);
										break;
									case 3:
										ChangeTable("mail_record[send]");
										break;
									case 4:
										ChangeTable("mail_record[delete]");
										break;
									}
									
								}
							}).show();
				} catch (Exception e) {
			        
				}
			}
		});

		handler = new Handler();
		new Thread() {
			public void run() {
				handler.post(runnable);
			};
		}.start();
	}
	
	/**
	 * The parameter shadows the cloud field, which keeps the value from the intent; only table and
	 * the title change.
	 */
	private void ChangeTable(String cloud) {
		TableEntity define = CloudUtil.LoadTable(EmailActivity.this, cloud);
		if (define == null) // 表定义取不到时留在当前文件夹
			return;
		table = define;
		txt_title.setText(table.getTableName());
		Page("", true);
	}

	Runnable runnable = new Runnable() {
		public void run() {
			// Runs on the main thread because the Handler was created in onCreate; if the
			// definition is null, no adapter is installed and no page is requested.
			table = CloudUtil.LoadTable(EmailActivity.this, cloud);
			if (table != null) {
				txt_title.setText(table.getTableName());
				setAdapter();
				Page("", true);
			}
		};
	};

	private void setAdapter() {
		adapter = new CommonListAdapter(this, table, entityList);
		// The footer is added before setAdapter, which older ListView versions require.
		recordList.addFooterView(moreView);
		recordList.setAdapter(adapter);
		recordList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						Intent intent = new Intent(EmailActivity.this,
								EmailEditActivity.class);
						intent.putExtra("cloud", table.getKeyName());
						// position indexes entityList directly, since the list has no header
						// views.
						intent.putExtra("id", String.valueOf(entityList.get(position).getId()));
						startActivityForResult(intent, 1);
					}
				});
	}

	public void Page(String query, Boolean reload) {
		// Example: after a reload pageIndex is 1; tapping the footer makes it 2, and if that
		// request returns null it drops back to 1 so the same page is asked for next time.
		if (reload) {
			pageIndex = 1;
			entityList.clear();
		} else {
			pageIndex++;
		}
		// Parts are joined with "&" even when default_query or query is empty, leaving empty
		// segments in the query string.
		String url = "op=Page&_right=auto&cloud=" + table.getKeyName() + "&" + default_query+"&"
				+ query + "&page=" + pageIndex;
		if (pid != null) {
			url += "&pid=" + pid;
		}
		CloudJsonObject obj = CloudUtil.getJSONObject(this, url);
		if (obj == null) {
			pageIndex--;
		} else {
			total = obj.getInt("total");
			CloudUtil.BindPage(table, obj.getJSONArray("rows"), entityList);
			adapter.notifyDataSetChanged();
			// Example: with total 25 and 20 rows loaded, the footer stays; the next page brings
			// the list to 25 and the footer is removed.
			if (total == entityList.size()) {
				recordList.removeFooterView(moreView);
			} else if (recordList.getFooterViewsCount() == 0) { // 上次全部载入时去掉了“更多”
				recordList.addFooterView(moreView);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code triggers this; it drops the search text and reloads from page 1.
		Page("", true);
	}

	/**
	 * Replaces the entry whose id matches, keeping its position, or appends the entity when none
	 * matches; the adapter is not notified here.
	 */
	public void AddSubItems(CommonEntity entity) {
		for (int i = 0; i < entityList.size(); i++) {
			if (entityList.get(i).getId().equals(entity.getId())) {
				entityList.remove(i);
				entityList.add(i, entity);
				return;
			}
		}
		entityList.add(entity);
	}
}
