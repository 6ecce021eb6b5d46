/*
 * Lists the records the user picked from a grouping table, then saves each pick as a new row of
 * the current table linked to a parent record. onCreate loads both table definitions from intent
 * extras, reads the selection map held by the application object, fetches each selected record
 * from cache and binds them into itemList for the adapter. Submit starts a background thread that
 * posts one Add form per selected entry. That thread stops at the first failure, drops the saved
 * keys from the shared map and signals the main thread through a Handler.
 */
package com.lannotix.cloudapps.view;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.bean.CommonEntity;
import com.lannotix.cloudapps.bean.FieldEntity;
import com.lannotix.cloudapps.bean.TableEntity;
import com.lannotix.cloudapps.uitl.CacheUtil;
import com.lannotix.cloudapps.uitl.CloudJsonArray;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.view.adapter.GroupItemAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class PageGroupReviewActivity extends BaseActivity {

	private MyApplication app;
	ProgressBar prgWaiting;
	private TableEntity table;
	private TableEntity gTable;
	private TextView txt_title;
	private ListView groupItemView;
	private String cloud;
	private String pcloud;
	private Integer pid;
	private Handler handler;
	private Button btnSubmit;

	private List<CommonEntity> itemList = new ArrayList<CommonEntity>();

	private GroupItemAdapter itemAdapter;
	private CloudJsonObject submit_result;
	private String groupField;
	private String groupName;
	private String groupValue;
	private CommonEntity activeGroup;
	private String group_cloud;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_page_group_review);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		app = (MyApplication) getApplicationContext();
		groupItemView = (ListView) findViewById(R.id.item_list);
		prgWaiting = (ProgressBar) findViewById(R.id.prg_loading);
		txt_title = (TextView) findViewById(R.id.topbar_title);
		btnSubmit = (Button) findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(submitOnClick);

		cloud = getIntent().getStringExtra("cloud");
		table = CloudUtil.LoadTable(this, cloud);
		pid = getIntent().getIntExtra("pid", 0);
		pcloud = getIntent().getStringExtra("pcloud");
		groupField = getIntent().getStringExtra("group_field");
		groupName = getIntent().getStringExtra("group_name");
		groupValue = getIntent().getStringExtra("group_value");

		// The group field's foreign cloud names the table the selection map's keys refer to;
		// gTable is its definition and supplies the list layout and the toast text.
		FieldEntity gField = table.getFieldByName(groupField);
		group_cloud = gField.getForeignerCloud();
		gTable = CloudUtil.LoadTable(this, group_cloud);

		txt_title.setText(table.getTableName());
		setItemAdapter();

		// The Handler is created on the main thread in onCreate, so handleMessage runs there;
		// SubmitThread sends what = 1 once every submission attempt is done.
		handler = new Handler() {
			public void handleMessage(Message msg) {

				prgWaiting.setVisibility(ProgressBar.INVISIBLE);

				if (msg.what == 1) {
					HandleSubmit();
				}
			}
		};

		// Keys of the selection map are record ids in group_cloud and values are the chosen group
		// values; a key with no cached record is skipped, so the list can show fewer rows than the
		// map holds.
		CloudJsonArray array = new CloudJsonArray();
		Iterator<Entry<Integer, Integer>> iterator = app.getGroupSelectMap()
				.entrySet().iterator();

		while (iterator.hasNext()) {
			Entry<Integer, Integer> entity = iterator.next();
			CloudJsonObject object=CacheUtil.getCacheRecord(this, group_cloud, entity.getKey());
			if (object != null) {
				array.put(object);
			}
		}

		ImageView btnBack = (ImageView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(backOnClick);

		CloudUtil.BindPage(gTable, array, itemList);

		prgWaiting.setVisibility(ProgressBar.INVISIBLE);
	}

	View.OnClickListener submitOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// With an empty selection no thread is started and the button stays visible.
			if (app.getGroupSelectMap().size() == 0) {
				Toast.makeText(PageGroupReviewActivity.this,
						"至少选择一个" + gTable.getTableName(), Toast.LENGTH_SHORT)
						.show();
			} else {
				// Hiding the button keeps a second SubmitThread from starting while one runs;
				// HandleSubmit shows it again only on failure.
				btnSubmit.setVisibility(View.INVISIBLE);
				prgWaiting.setVisibility(ProgressBar.VISIBLE);
				SubmitThread thread = new SubmitThread();
				thread.start();
			}
		}
	};

	public void HandleSubmit() {
		// submit_result is the last response the thread stored, which is the failing one when the
		// loop broke early.
		if (submit_result.getInt("id") == 200) {
			setResult(RESULT_OK);
			finish();
		} else {
			Toast.makeText(PageGroupReviewActivity.this,
					submit_result.getString("remark"), Toast.LENGTH_SHORT)
					.show();
			// Keys already saved were removed from the map, so pressing submit again resends only
			// the remaining entries.
			btnSubmit.setVisibility(View.VISIBLE);
		}
	}

	private void setItemAdapter() {

		// The adapter gets the same itemList instance that BindPage fills later in onCreate, and
		// the shared selection map.
		itemAdapter = new GroupItemAdapter(PageGroupReviewActivity.this, table,
				itemList, app.getGroupSelectMap());
		groupItemView.setAdapter(itemAdapter);

		groupItemView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {

			}
		});
	}

	View.OnClickListener backOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
			setResult(RESULT_CANCELED);
		}
	};

	public class SubmitThread extends Thread {
		@Override
		public void run() {
			FieldEntity parentField = table.getParentField(pcloud);
			Iterator<Entry<Integer, Integer>> iterator;
			List<Integer> ids = new ArrayList<Integer>();

			iterator = app.getGroupSelectMap().entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<Integer, Integer> item = iterator.next();
				// Each row maps the parent key column to pid, groupField to the selected record id
				// and the column named by groupValue to the map value; for key 7 with value 3 that
				// sends groupField "7" and groupValue "3".
				Map<String, String> entity = new HashMap<String, String>();
				entity.put(parentField.getKeyName(), pid.toString());
				entity.put(groupField, item.getKey().toString());
				entity.put(groupValue, item.getValue().toString());

				submit_result = CloudUtil.SubmitForm(
						PageGroupReviewActivity.this, "Add", table, entity);

				// stop at the first failed record; only the saved ones leave the selection
				if (submit_result.getInt("id") != 200) {
					break;
				} else {
					ids.add(item.getKey());
				}
			}

			// Removal happens after the loop rather than through the live entry-set iterator,
			// which would throw ConcurrentModificationException.
			for (Integer id : ids) {
				app.getGroupSelectMap().remove(id);
			}

			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	};
}
