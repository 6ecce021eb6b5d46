/*
 * Displays one record of a server-defined table as an editable form, to add, modify, show or
 * review it, and saves the result to the server or to a local cache. onCreate reads the intent
 * extras and starts LoadThread, which fetches the record off the UI thread and posts message 1 so
 * HandleForm builds the page. Worker threads each store a result in a shared field and post a code
 * to the handler, which runs the matching Handle method on the UI thread. Typed values live in the
 * entity map and field views in viewMap, and SubmitForm reads both. Child pages, attachment
 * pickers and the camera report back through onActivityResult, and the location listener fills
 * address fields.
 */
package com.lannotix.cloudapps.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.bean.ActionEntity;
import com.lannotix.cloudapps.bean.EventEntity;
import com.lannotix.cloudapps.bean.FieldEntity;
import com.lannotix.cloudapps.bean.SubtableEntity;
import com.lannotix.cloudapps.bean.TableEntity;
import com.lannotix.cloudapps.uitl.AttachUtil;
import com.lannotix.cloudapps.uitl.CacheUtil;
import com.lannotix.cloudapps.uitl.CloudJsonArray;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.uitl.ConvertUtil;
import com.lannotix.cloudapps.uitl.DensityUtil;
import com.lannotix.cloudapps.uitl.FileUtil;
import com.lannotix.cloudapps.uitl.FormFile;
import com.lannotix.cloudapps.uitl.FormUtil;
import com.lannotix.cloudapps.uitl.MapUtil;
import com.lannotix.cloudapps.uitl.SystemUtil;
import com.lannotix.cloudapps.view.adapter.ImageFileAdapter;
import com.lannotix.cloudapps.view.dialog.EntitySelectDialog;
import com.lannotix.cloudapps.view.ui.FormFieldLayout;
import com.lannotix.cloudapps.view.ui.FormGroupLayout;
import com.lannotix.cloudapps.view.ui.FormToolbarItem;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PageFormActivity extends BaseActivity {
	/**
	 * Record id from the intent, where 0 means a new record. After a successful Add it takes the
	 * id the server returns, and it is passed as "pid" to child pages.
	 */
	public Integer id;
	/**
	 * Parent record id, 0 when the form was not opened from a parent. It is copied into entity as
	 * "pid" on submit only when it is non-zero.
	 */
	private Integer pid;
	/**
	 * Event whose toolbar button was pressed last; FinishSubmit reads its reload flag.
	 */
	private EventEntity activeEvent;
	/**
	 * Last event needing a handler that AddToolbarItem processed. SelectEntity appends its id as
	 * "_event" to selection queries.
	 */
	private EventEntity handlerEvent;
	private String pname;
	private String pcloud;
	private Boolean need_handler;
	/**
	 * Table key used for loading and submitting. LoadData may replace it with a view table chosen
	 * by the record's view field.
	 */
	private String cloud;
	private ActionEntity action;
	/**
	 * Overwritten in onCreate from the "readonly" extra, which defaults to false, and passed
	 * unchanged to child form pages.
	 */
	private Boolean readonly = true;
	private RelativeLayout bottomBar;
	private ImageView btnDelete;
	/**
	 * Operation name ("Add", "Modify", "Show", "Review"), read from the intent in LoadData.
	 * InitAction may turn "Show" into "Modify" or "Review", and an auto-submit switches it to
	 * "Modify".
	 */
	private String op;
	/**
	 * When "select", FinishSubmit returns the saved record's id and key_name to the caller instead
	 * of continuing.
	 */
	private String mode;
	/**
	 * Loaded record, or null for a record not yet saved. Many branches test for null to decide
	 * whether the parent must be submitted first.
	 */
	public CloudJsonObject object;

	public TableEntity table;
	/**
	 * Subtable whose child page is open; onResume reloads its group and then clears it.
	 */
	public TableEntity active_subtable = null;
	/**
	 * True when the parent was submitted only so that a subtable page could open; HandleSubmit
	 * then stays on the page and resumes that action.
	 */
	public boolean auto_submit = false;
	/**
	 * Values to send, keyed by field key name. For select-like fields it holds the id rather than
	 * the shown text, and it also carries "id", "pid", "_event", "op_remark" and, when offline,
	 * "op".
	 */
	private Map<String, String> entity = new HashMap<String, String>();
	private Map<String, FormFieldLayout> viewMap = new HashMap<String, FormFieldLayout>();
	/**
	 * Toolbar items by subtable key, so a returning child page can update the record count shown
	 * on its button.
	 */
	private Map<String, FormToolbarItem> subtableBarItemMap = new HashMap<String, FormToolbarItem>();
	/**
	 * Copy-on-write because the UI thread adds picked files while UploadThread copies and removes
	 * them.
	 */
	private List<FormFile> attachFileList = new CopyOnWriteArrayList<FormFile>();
	private List<FormFile> fileList = new ArrayList<FormFile>();
	/**
	 * Group layouts by key. ShowFields puts title groups here, then InitSubtable clears the map
	 * and adds subtable, attachment and op_record groups.
	 */
	public Map<String, FormGroupLayout> subLayoutList = new HashMap<String, FormGroupLayout>();
	/**
	 * Action to resume after an auto-submit: "op" and, for fast add, "subtable".
	 */
	private Map<String, Object> tmpEvent = new HashMap<String, Object>();
	private ImageFileAdapter attachAdapter;
	private LinearLayout layout_bottombar;
	private ListView attachListView;
	private HorizontalScrollView scroll_toolbar;
	private TextView txt_title;
	private LinearLayout layout_form;
	private LinearLayout layout_toolbar;
	private RelativeLayout layout_main_page;
	private ProgressBar prgWaiting;
	private Handler handler;
	private EntitySelectDialog selectDialog;
	/**
	 * Hidden next-handler field made by AddNextHandler; AddToolbarItem shows it when an event
	 * needs a handler.
	 */
	private FormFieldLayout handlerLayout;
	/**
	 * Preferences read for the "show_default_handler" switch.
	 */
	SharedPreferences userpwd;
	private MyApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page_form);
		app = (MyApplication) getApplicationContext();
		userpwd = getSharedPreferences("userpwd", MODE_PRIVATE);
		layout_main_page = (RelativeLayout) findViewById(R.id.main_page);
		scroll_toolbar = (HorizontalScrollView) findViewById(R.id.scroll_toolbar);
		txt_title = (TextView) findViewById(R.id.topbar_title);
		layout_form = (LinearLayout) findViewById(R.id.layout_form);
		layout_toolbar = (LinearLayout) findViewById(R.id.layout_toolbar);
		layout_bottombar = (LinearLayout) findViewById(R.id.layout_bottombar);
		bottomBar = (RelativeLayout) findViewById(R.id.bottombar);
		btnDelete = (ImageView) findViewById(R.id.btn_delete);
		prgWaiting = (ProgressBar) findViewById(R.id.prg_waiting);
		// Hidden until InitToolbar decides, through ShowDeleteButton, whether the record may be
		// deleted.
		btnDelete.setVisibility(View.INVISIBLE);
		// Missing int extras default to 0, which later code reads as "no parent" and "new record".
		pid = getIntent().getIntExtra("pid", 0);
		pname = getIntent().getStringExtra("pname");
		pcloud = getIntent().getStringExtra("pcloud");
		readonly = getIntent().getBooleanExtra("readonly", false);
		cloud = getIntent().getStringExtra("cloud");
		id = getIntent().getIntExtra("id", 0);
		mode = getIntent().getStringExtra("mode");
		ImageView btnBack = (ImageView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FinishActivity();
			}
		});
		// Built on the UI thread, so every handleMessage call runs there. Codes are 1 for form
		// loaded, 2 for submit done, 3 for auto-load, 4 for attachments uploaded and 5 for hints.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1)
					HandleForm();
				else if (msg.what == 2)
					HandleSubmit();
				else if (msg.what == 3)
					HandleAutoLoad();
				else if (msg.what == 4)
					RefreshGroupLayout("attachment_record");
				else if (msg.what == 5)
					HandleAutoHint();
			}
		};
		// Registered now but started only from InitForm, and only when the table needs GPS.
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(myListener);
		MapUtil.InitBaiduLocation(mLocationClient);
		new LoadThread().start();
	}

	// 退出写表页面
	public void FinishActivity() {
		// Show and Add pages close without caching. Any other op caches the current form so edits
		// made in Modify or Review are kept for a later upload.
		if ("Show".equals(op) || "Add".equals(op)) {
			setResult(RESULT_OK);
			finish();
		} else {
			// 缓存数据，等待提交
			boolean result = CacheUtil.SaveCacheEntity(this, table, object,
					viewMap, entity);
			if (result) {
				setResult(RESULT_OK);
				finish();
			} else {
				// The first button keeps the page open with nothing cached; the second closes it
				// and drops the edits.
				Dialog dialog = new AlertDialog.Builder(this)
						.setTitle("缓存失败")
						.setMessage("页面数据无法缓存")
						.setPositiveButton("暂不退出",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								})
						.setNegativeButton("直接退出",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										setResult(RESULT_OK);
										finish();
									}
								}).create();
				dialog.show();
			}
		}
		// Runs even when the dialog keeps the page open, so location updates stop either way.
		StopLocation();
	}

	// 页面结束时停止定位
	@Override
	protected void onDestroy() {
		StopLocation();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// The back key goes through the same cache-or-close logic as the back button and is
		// consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			FinishActivity();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Non-null means the page is returning from a child page. onActivityResult runs before
		// onResume and clears active_subtable when the child returns RESULT_OK with data, so this
		// reload runs only when the child came back without data. Auto-load is rerun with no
		// trigger field so parent values can change.
		if (active_subtable != null) {
			FormGroupLayout layout = subLayoutList.get(active_subtable
					.getKeyName());
			// 显示工具栏时子表没有分组布局
			if (layout != null)
				layout.reload();
			active_subtable = null;
			if (table.getAutoLoad()) {
				auto_load_field = null;
				new AutoLoadThread().start();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		System.out.println("onSaveInstanceState");
		// Follows the same rule as FinishActivity: only pages that are not Show or Add are cached.
		if ("Show".equals(op) || "Add".equals(op)) {

		} else {
			// 缓存数据，等待提交
			CacheUtil.SaveCacheEntity(this, table, object, viewMap, entity);
		}
	}

	/**
	 * Loads the record off the UI thread, then posts message 1 so HandleForm builds the views on
	 * the UI thread.
	 */
	public class LoadThread extends Thread {
		public void run() {
			LoadEntity();
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	private void LoadEntity() {
		// With id 0 nothing is loaded and object stays null, which the form treats as a new
		// record.
		if (id != 0) {
			object = CacheUtil.getCacheRecord(this, cloud, id);
			int dirty = 0;
			if (object != null)
				dirty = object.getInteger("_dirty", 0);
			// The cached copy is kept when the app is offline or when it has a non-zero _dirty
			// flag, so unsent local edits are not replaced by the server copy. Otherwise the
			// server response replaces it.
			if (app.getOffLine() || (dirty != 0))
				;
			else {
				object = CloudUtil.getJSONObject(this, "op=Get&cloud=" + cloud
						+ "&id=" + id);
			}
			// Putting the id into entity is what makes SubmitForm choose Modify instead of Add.
			entity.put("id", id.toString());
		}
	}

	private void HandleForm() {
		// Order matters: LoadData sets op and table, InitAction may change op, and the later steps
		// read both to build fields, subtables and buttons.
		LoadData();
		InitAction();
		InitForm();
		InitSubtable();
		InitToolbar();
		prgWaiting.setVisibility(View.INVISIBLE);
	}

	/**
	 * Rebuilds all views for another op from the same table and record; entity is emptied except
	 * for the id.
	 */
	private void ReForm(String op) {
		this.op = op;
		entity.clear();
		viewMap.clear();
		layout_form.removeAllViews();
		entity.put("id", id.toString());
		InitAction();
		InitForm();
		InitSubtable();
		InitToolbar();
	}

	private String GetReviewState() {
		// A record not yet loaded counts as review state "1"; otherwise the record's
		// review_state_id is used.
		String review_state = "1";
		if (object != null)
			review_state = object.getString("review_state_id");
		return review_state;
	}

	private FieldEntity auto_load_field;
	CloudJsonObject auto_load_result;

	/**
	 * auto_load_field is read when the thread runs. It is null when triggered by page load, reset
	 * or a returning subtable, and holds the changed field when set from SetFieldValue.
	 */
	public class AutoLoadThread extends Thread {
		// 界面线程上取的字段值副本，后台线程不读写正在编辑的 entity
		private Map<String, String> values = new HashMap<String, String>(entity);
		public void run() {
			auto_load_result = CloudUtil.AutoLoad(PageFormActivity.this, table,
					op, auto_load_field, values);
			Message msg = new Message();
			msg.what = 3;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Works like AutoLoadThread: it sends a copy of entity taken on the UI thread and posts code 5
	 * with the result in auto_hint_result.
	 */
	public class AutoHintThread extends Thread {
		private Map<String, String> values = new HashMap<String, String>(entity);
		public void run() {
			auto_hint_result = CloudUtil.AutoHint(PageFormActivity.this, table,
					values);
			Message msg = new Message();
			msg.what = 5;
			handler.sendMessage(msg);
		}
	}

	private void HandleAutoLoad() {
		// A null result is ignored silently, and a non-200 status shows the server's remark.
		if (auto_load_result == null)
			return;
		if (auto_load_result.getInt("id") != 200) {
			Toast.makeText(PageFormActivity.this,
					auto_load_result.getString("remark"), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		CloudJsonObject params = auto_load_result.getJSONObject("params");
		Iterator<String> iter = params.keys();
		// Each key that names a form field is applied with its "<name>_id" companion. For example
		// "customer":"X" with "customer_id":"12" sets text X and stores 12. Keys with no field of
		// that name, such as the "_id" entries themselves, are skipped.
		while (iter.hasNext()) {
			String field_name = iter.next();
			FieldEntity field = table.getFieldByName(field_name);
			if (field != null) {
				String value_id = params.getString(field_name + "_id");
				// auto_load false stops these writes from starting another auto-load, which could
				// otherwise chain without end.
				SetFieldValue(field, params.getString(field_name), value_id,
						false);
			}
		}
	}

	CloudJsonObject auto_hint_result;

	private void HandleAutoHint() {
		// Each hint row names its target in "field"; rows for fields with no view are skipped.
		if (auto_hint_result != null) {
			CloudJsonArray rows = auto_hint_result.getJSONArray("rows");
			if (rows != null) {
				for (int i = 0; i < rows.length(); i++) {
					CloudJsonObject hint = rows.getJSONObject(i);
					String field_name = hint.getString("field");
					FormFieldLayout layout = viewMap.get(field_name);
					if(layout != null)
						layout.setFieldHint(hint);
				}
			}
		}
	}

	CloudJsonObject submit_result;

	private void HandleSubmit() {
		// Undoes what SubmitForm did before starting PostThread.
		prgWaiting.setVisibility(View.INVISIBLE);
		layout_bottombar.setVisibility(View.VISIBLE);
		if (submit_result != null
				&& submit_result.getInt("id") == 200) {
			// For an Add, the server's "value" is the new record id.
			if (op.equals("Add"))
				id = submit_result.getInt("value");
			// After a save triggered by opening a subtable, the page stays open and becomes a
			// Modify page for the saved record. Because object is now non-null, the resumed
			// ShowSubtableView or ShowFastAdd takes its branch that opens the child page.
			if (auto_submit) {
				id = submit_result.getInt("value");
				CloudJsonObject params = submit_result.getJSONObject("params");
				for (FieldEntity field : table.getFieldList()) {
					// Only visible fields present in params are written back. An entity field with
					// no "_id" in params gets a null id, which starts a key-word lookup in
					// SetFieldValue.
					if (!field.getHidden() && params.has(field.getKeyName()))
						SetFieldValue(field,
								params.getString(field.getKeyName()),
								params.getString(field.getKeyName() + "_id"));
				}
				object = params;
				op = "Modify";
				entity.put("id", id.toString());
				btnDelete.setVisibility(View.VISIBLE);
				String tmp_op = (String) tmpEvent.get("op");
				if ("Fast".equals(tmp_op)) {
					ShowFastAdd(tmp_op, (SubtableEntity) tmpEvent.get("subtable"));
				} else {
					// Any pending op other than "Fast" resumes as an Add on the subtable, whatever
					// op was requested.
					if (tmp_op != null) {
						ShowSubtableView("Add", active_subtable, null);
					}
				}
			} else
				FinishSubmit();
		} else {
			// The pending subtable action is dropped so a later plain submit does not open a child
			// page.
			tmpEvent.clear();
			Toast.makeText(PageFormActivity.this,
					submit_result.getString("remark"), Toast.LENGTH_SHORT)
					.show();
		}
	}

	public void FinishSubmit() {
		Toast.makeText(PageFormActivity.this,
				submit_result.getString("remark"), Toast.LENGTH_SHORT).show();
		// In select mode the caller receives "?id=..&key_name=..". When params carries no
		// key_name, the key_name typed on the form is used.
		if (("select".equals(mode))) {
			String key_name = submit_result.getJSONObject("params").getString(
					"key_name");
			if (key_name == null)
				key_name = entity.get("key_name");
			Uri uri = Uri.parse(String.format("?id=%s&key_name=%s", submit_result.getJSONObject("params")
							.getInt("id"), key_name));
			Intent result = new Intent(null, uri);
			setResult(RESULT_OK, result);
			finish();
		} else if (op.equals("Add") && table.getContinuous()) {
			// 连续增加
			ResetForm();
		} else {
			// The server now has the record, so the cached copy is removed and the upload of
			// queued cache data is started.
			CacheUtil.rmvCacheRecord(PageFormActivity.this, table.getKeyName(),
					id);
			// 触发缓存上传
			CacheUtil.startUploadCache(PageFormActivity.this);
			if (activeEvent != null && activeEvent.getReload()) {
				// 重新查询数据，再跳转Show界面
				Intent intent = new Intent(PageFormActivity.this,
						PageFormActivity.class);
				intent.putExtra("cloud", cloud);
				intent.putExtra("id", id);
				intent.putExtra("op", "Show");
				startActivity(intent);
				// 正常结束写表界面
				finish();
			} else
				finish();
		}
	}

	/**
	 * Bottom buttons cycle through these by position: the first is green, the second red, the
	 * third yellow and the fourth green again.
	 */
	int[] colors = { R.color.button_green, R.color.button_red,
			R.color.button_yellow };

	private void AddToolbarItem(final EventEntity event) {
		// A button linked to a field shows only when that field's numeric value lies in (min,
		// max]. With min 1000 and max 5000, a value of 1000 hides it and 5000 shows it. Bounds are
		// cut to int first, so min 10.7 acts as 10 and 10.5 shows. A missing view, null value or
		// non-number never hides the button.
		if (event.getFieldName() != null) {
			FormFieldLayout layout = viewMap.get(event.getFieldName());
			if (layout != null && layout.getValue() != null) {
				Double value = ConvertUtil.StringToDouble(layout.getValue());
				// 值不是数字时不按条件筛选
				if (value != null && ((event.getMinValue() != null && value <= event.getMinValue()
						.intValue())
						|| (event.getMaxValue() != null && value > event
								.getMaxValue().intValue())))
					return;
			}
		}
		// 如果需要处理人
		if (event.getNeedHandler()) {
			// The handler field is revealed as soon as any such event is added, before a button is
			// pressed.
			handlerEvent = event;
			handlerLayout.show();
		}
		// Zero width with weight 1 makes all buttons share the bar width equally.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		param.setMargins(10, 10, 10, 10);
		Button btnSubmit = new Button(this);
		btnSubmit.setTag(event);
		btnSubmit.setLayoutParams(param);
		btnSubmit.setText(event.getKeyName());
		btnSubmit.setTextSize(16);
		btnSubmit.setTextColor(getResources().getColor(R.color.white));
		btnSubmit.setBackgroundColor(getResources().getColor(
				colors[layout_bottombar.getChildCount() % colors.length]));
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pid != 0)
					entity.put("pid", pid.toString());
				// A handler is required here. The choice is stored through CloudUtil.SaveReviewer
				// under the table and current review state, the same pair ShowFields passes to
				// CloudUtil.GetReviewer.
				if (event.getNeedHandler()) {
					String review_entity = entity.get("review_entity");
					if(review_entity == null){
						Toast.makeText(PageFormActivity.this, "‘处理人’必填", Toast.LENGTH_SHORT).show();
						return;
					}
					String review_state = "1";
					if(object != null)
						review_state = object.getString("review_state_id");
					FormFieldLayout input = viewMap.get("review_entity");
					CloudUtil.SaveReviewer(PageFormActivity.this, table.getKeyName(), review_state, review_entity, input.getText());
				}
				// The remark is copied only when non-empty, so the need-remark check below sees
				// the key only when something was typed.
				FormFieldLayout input = viewMap.get("op_remark");
				if (input != null && input.getText() != null
						&& !input.getText().equals(""))
					entity.put("op_remark", input.getText());
				if (event.getNeedRemark()
						&& !entity.containsKey("op_remark"))
					Toast.makeText(PageFormActivity.this, "请输入备注信息",
							Toast.LENGTH_SHORT).show();
				else {
					// "_event" tells the server which event was chosen, and activeEvent lets
					// FinishSubmit check the reload flag afterwards.
					entity.put("_event", event.getId());
					activeEvent = event;
					SubmitForm();
				}
			}
		});
		layout_bottombar.addView(btnSubmit);
	}

	// 添加审核意见
	private void AddReviewRemark() {
		// A text field built here, not taken from the table definition; the toolbar buttons copy
		// its text into entity as op_remark.
		FieldEntity field_remark = new FieldEntity(table,
				"op_remark", "审核意见", "text");
		FormFieldLayout input = FormUtil.AddFormView(viewMap, this, table,
				field_remark, object, entity, false, "");
		layout_form.addView(input.getLayout());
	}

	// 添加下一个处理人
	private void AddNextHandler() {
		// Only tables with a review_entity field get the next-handler input, built as an entity
		// picker over reviewers with the real field's id copied onto it.
		FieldEntity reviewer_field = table.getFieldByName("review_entity");
		if(reviewer_field != null){
			FieldEntity field_handler = new FieldEntity(table, "review_entity", "下一步处理人", "entity");
			field_handler.setForeigner("sys_user[review]");
			field_handler.setId(reviewer_field.getId());
			handlerLayout = FormUtil.AddFormView(viewMap, this, table,
					field_handler, object, entity, false, "");
			handlerLayout.hide();
			layout_form.addView(handlerLayout.getLayout());
		}
	}

	private void InitToolbar() {
		// Rebuilt from scratch. Add and Modify get event buttons and the delete check, Show gets
		// only the delete check, and Review gets the remark field and event buttons with delete
		// hidden.
		layout_bottombar.removeAllViews();
		String review_state = GetReviewState();
		if (op.equals("Add") || op.equals("Modify")) {
			if (action != null) {
				if(action.getHaveHandler())
					AddNextHandler();
				for (EventEntity event : action.getEventList()) {
					AddToolbarItem(event);
				}
			}
			ShowDeleteButton(review_state);
		} else if (op.equals("Show")) {
			ShowDeleteButton(review_state);
		} else if (op.equals("Review")) {
			btnDelete.setVisibility(View.INVISIBLE);
			AddReviewRemark();
			if (action != null) {
				if(action.getHaveHandler())
					AddNextHandler();
				for (EventEntity event : action.getEventList()) {
					AddToolbarItem(event);
				}
			}
		} else {
			
		}
		// The bar is 50 dp tall when it has buttons and collapses to 0 otherwise.
		if (layout_bottombar.getChildCount() > 0) {
			layout_bottombar.setVisibility(View.VISIBLE);
			layout_bottombar.getLayoutParams().height = DensityUtil.dip2px(
					this, 50);
		} else
			layout_bottombar.getLayoutParams().height = 0;
	}

	private void LoadData() {
		// Read here rather than in onCreate, after the record has been loaded.
		op = getIntent().getStringExtra("op");
		table = CloudUtil.LoadTable(this, cloud);
		txt_title.setText(table.getTableName());
		// 根据view_field的值切换到对应的表
		if(table.getViewField() != null && object != null){
			FieldEntity field = table.getFieldByName(table.getViewField());
			if(field != null){
				String value;
				if(field.getDataType().equals("entity") || field.getDataType().equals("select"))
					value = object.getString(table.getViewField() + "_id");
				else
					value = object.getString(table.getViewField());
				if(value != null && table.getViewList().containsKey(value)){
					cloud = table.getViewList().get(value);
					table = CloudUtil.LoadTable(this, cloud);
					txt_title.setText(table.getTableName());
				}
			}
		}
	}

	private void InitAction() {
		// need_handler is computed from the op as it stands before any promotion below.
		String review_state = GetReviewState();
		need_handler = table.NeedHandler(op, review_state);
		// A record with _action_right true opens editable: as Modify when its state allows
		// changes, otherwise as Review when it allows review. The action is then taken for the
		// resulting op.
		if (op.equals("Show")
				&& object.has("_action_right")
				&& object.getBoolean("_action_right")) {
			if(table.CanModify(review_state))
				op = "Modify";
			else if(table.CanReview(review_state))
				op = "Review";
			action = table.getAction(op, review_state);
		} else
			action = table.getAction(op, review_state);
	}

	private void InitForm() {
		// Location runs only for tables that need GPS; the listener then fills address fields and
		// watermarks.
		if (table.getNeedGps())
			StartLocation();
		// Views are created before AutoLoad, so the parent field already has a view when its value
		// is set.
		ShowFields();
		AutoLoad();
		if (table.getAutoHint() && (!"Show".equals(op)))
			new AutoHintThread().start();
		if(!"Show".equals(op))
			bottomBar.getLayoutParams().height = DensityUtil.dip2px(this, 50);
	}

	private void AutoLoad() {
		// The field pointing at the parent table shows pname and stores pid. For example, a child
		// opened from parent record 42 gets "42" in entity for that field.
		FieldEntity parentField = table.getParentField(pcloud);
		if (parentField != null)
			SetFieldValue(parentField, pname, pid.toString());
		if (table.getAutoLoad()) {
			auto_load_field = null;
			new AutoLoadThread().start();
		}
	}

	private void ShowFields() {
		// Fields are grouped in order, starting with a "total" group. Each "title" field closes
		// the current group and opens a new one under its name, and every other field is appended
		// with a divider line.
		FormGroupLayout group_form = new FormGroupLayout(this, "total", 0, null, true);
		List<FieldEntity> fieldList = table.getFieldList();
		for (int i = 0; i < fieldList.size(); i++) {
			final FieldEntity field = fieldList.get(i);
			// 新增/修改状态下，关闭记录创建人和时间等记录
			if ((op.equals("Add") || op.equals("Modify"))
					&& (field.getKeyName().equals("create_time") 
						|| field.getKeyName().equals("create_entity") 
						|| field.getKeyName().equals("modify_time") 
						|| field.getKeyName().equals("modify_entity"))) {
				// In Add and Modify the audit fields get no view and are marked optional, so
				// SubmitForm never demands them.
				field.setNotnull(false);
				continue;
			}
			else if((op.equals("Show") || op.equals("Review")) && 
						(field.getKeyName().equals("create_time") || 
								field.getKeyName().equals("create_entity"))){
				field.setHidden(false);
			}
			if (field.getHidden()) // 隐藏字段不需要处理
				field.setNotnull(false);
			else if (field.isValidState(object)) {
				String value = "";
				// In Add a default value fills the text, and its id goes into entity when both the
				// value and an id are present.
				if(field.getDefvalue() != null && op.equals("Add")){
					value = field.getDefvalue().getString("value");
					if(value != null && !value.equals("") && field.getDefvalue().has("id"))
						entity.put(field.getKeyName(), field.getDefvalue().getString("id"));
				}
				// A loaded record always overrides the default. For a new record, an intent extra
				// named after the field key can preset the value.
				if (object != null)
					value = object.getString(field.getKeyName());
				else {
					String init_value = getIntent().getStringExtra(
							field.getKeyName());
					if (init_value != null)
						value = init_value;
				}
				Boolean readonly = field.getReadonly();
				if (!field.CanEdit(op, object))
					readonly = true;
				// 需要设置下一个处理人
				if (need_handler && field.getKeyName().equals("review_entity")){
					readonly = false;
					Boolean show_default_handler = userpwd.getBoolean("show_default_handler", true);
					if(show_default_handler){
						String[] reviewer = CloudUtil.GetReviewer(this, table.getKeyName(), GetReviewState());
						if(reviewer != null && reviewer.length > 1){
							entity.put("review_entity", reviewer[0]);
							value = reviewer[1];
						}
					}
				}
				if (field.getDataType().equals("title")) {
					layout_form.addView(group_form);
					FormGroupLayout new_group_form = new FormGroupLayout(this, field.getKeyName(), 0, field.getFieldName(), true);
					subLayoutList.put(field.getKeyName(), new_group_form);
					group_form = new_group_form;
				} else {
					FormFieldLayout input = FormUtil.AddFormView(viewMap, this, table, field, object, entity, readonly, value);
					group_form.addView(input.getLayout());
					group_form.addView(
							FormUtil.AddHorizontalLine(this, R.color.page_bg));
				}
			}
		}
		// Closed groups were added in the title branch, so only the last open group may still need
		// adding.
		if(group_form.getParent() == null)
			layout_form.addView(group_form);
	}

	private boolean ValidateInput(FieldEntity field, String value) {
		// Empty input passes here; required fields are checked separately in SubmitForm.
		if (value == null || value.trim().equals(""))
			return true;
		// Only int, numeric, email, telephone and mobile types are checked; other types always
		// pass.
		if (field.getDataType().equals("int")) {
			Integer val = ConvertUtil.StringToInteger(value);
			if (val == null) {
				Toast.makeText(this,
						String.format("“%s”不是整数格式", field.getFieldName()),
						Toast.LENGTH_SHORT).show();
				return false;
			}
		} else if (field.getDataType().equals("numeric")) {
			Double val = ConvertUtil.StringToDouble(value);
			if (val == null) {
				Toast.makeText(this,
						String.format("“%s”不是数字格式", field.getFieldName()),
						Toast.LENGTH_SHORT).show();
				return false;
			}
		} else if (field.getDataType().equals("email")) {
			if (ConvertUtil.isEmail(value) == false) {
				Toast.makeText(this,
						String.format("“%s”不是Email格式", field.getFieldName()),
						Toast.LENGTH_SHORT).show();
				return false;
			}
		} else if (field.getDataType().equals("telephone")
				|| field.getDataType().equals("mobile")) {
			if (ConvertUtil.isPhone(value) == false) {
				Toast.makeText(
						this,
						String.format("“%s”不是电话格式",
								field.getFieldName()),
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return true;
	}

	private boolean SubmitForm() {
		// This local op only drives the CanEdit checks and the offline "op" entry. PostThread
		// sends the activity's op field instead.
		String op = "Add";
		if (entity.get("id") != null)
			op = "Modify";
		for (int i = 0; i < table.getFieldList().size(); i++) {
			FieldEntity field = table.getFieldList().get(i);
			// Hidden, read-only, view-less, title and non-editable fields are skipped, so they are
			// neither validated nor sent.
			if (field.getHidden() || field.getReadonly())
				continue;
			FormFieldLayout input = viewMap.get(field.getKeyName());
			if (input == null)
				continue;
			String value = "";
			if(field.getDataType().equals("title")){
				continue;
			}
			Boolean readonly = field.getReadonly();
			if (!field.CanEdit(op, object))
				readonly = true;
			if(readonly)
				continue;
			// Where the value comes from depends on the type: date and address views give their
			// value, select-like types use the id already in entity, html and text give typed
			// text, and only text types are format-checked.
			if (field.getDataType().equals("datetime") || field.getDataType().equals("date")) {
				FormFieldLayout btn = viewMap.get(field.getKeyName());
				if (btn != null && btn.getValue() != null)
					value = btn.getValue();
			} else if (field.getDataType().equals("select") || field.getDataType().equals("radio")
					|| field.getDataType().equals("entity") || field.getDataType().equals("entities")
					|| field.getDataType().equals("link") || field.getDataType().equals("checkbox")) {
				value = entity.get(field.getKeyName());
			} else if (field.getDataType().equals("address")) {
				FormFieldLayout btn = viewMap.get(field.getKeyName());
				if (btn != null && btn.getValue() != null)
					value = btn.getValue();
			} else if (field.getDataType().equals("image")) {
				// Image fields check only the picture count and keep an empty value. With min 2
				// and one picture the submit stops with a toast.
				if(field.getMin() != null && input.getValues().size() < field.getMin()){
					Toast.makeText(this, String.format("“%s”图片数量不能小于"+field.getMin(), field.getFieldName()), Toast.LENGTH_SHORT).show();
					return false;
				}
				if(field.getMax() != null && input.getValues().size() > field.getMax()){
					Toast.makeText(this, String.format("“%s”图片数量不能大于"+field.getMax(), field.getFieldName()), Toast.LENGTH_SHORT).show();
					return false;
				}
			} else if(field.getDataType().equals("html")){
				if(input != null)
					value = input.getText();
			} else {
				FormFieldLayout btn = viewMap.get(field.getKeyName());
				if (btn != null)
					value = btn.getText();
				if (value != null && !value.equals("")) {
					if (!ValidateInput(field, value))
						return false;
				}
			}
			if (field.getNotnull()) {
				// A required field fails only when its value is empty, its view holds no values
				// and ValueIsNeed agrees for this record.
				if ((value == null || value.equals("")) && input.getValues().size() == 0
						&& field.ValueIsNeed(object)) {
					Toast.makeText(this,
							String.format("“%s”不能为空", field.getFieldName()), Toast.LENGTH_SHORT)
							.show();
					return false;
				}
			}
			// Empty values are not written into entity.
			if (value != null && !value.equals(""))
				entity.put(field.getKeyName(), value);
		}
		// The offline flag is refreshed on every submit from the current connectivity.
		boolean net_valid = SystemUtil.IsHaveInternet(this);
		if (net_valid == false)
			app.setOffLine(true);
		else
			app.setOffLine(false);
		// Offline, the form is cached with its op and the page closes; the failure dialog can
		// retry the whole submit.
		if (app.getOffLine()) {
			entity.put("op", op);
			// 缓存数据，等待提交
			boolean result = CacheUtil.SaveCacheEntity(this, table, object,
					viewMap, entity);
			if (result) {
				Toast.makeText(this, "数据已缓存到本地", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Dialog dialog = new AlertDialog.Builder(this)
						.setTitle("缓存失败")
						.setMessage("页面数据无法缓存")
						.setPositiveButton("重新提交",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										SubmitForm();
									}
								})
						.setNegativeButton("直接退出",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										finish();
									}
								}).create();
				dialog.show();
			}
		} else {
			prgWaiting.setVisibility(View.VISIBLE);
			layout_bottombar.setVisibility(View.INVISIBLE);
			new PostThread().start();
		}
		// True means cached or posting started, not that the server accepted it. Only validation
		// failures return false, which ShowSubtableView uses to decide on auto_submit.
		return true;
	}

	public class PostThread extends Thread {
		@Override
		public void run() {
			// Attachments are submitted first and the form only if that returns 200. Files
			// collected by AttachUtil are queued in the upload cache only after the form also
			// returns 200.
			List<FormFile> files = new ArrayList<FormFile>();
			submit_result = AttachUtil.SubmitAttach(PageFormActivity.this,
					table, object, entity, viewMap, files);
			if (submit_result.getInt("id") == 200) {
				submit_result = CloudUtil.SubmitForm(
						PageFormActivity.this, op, table, entity);
				if (submit_result.getInt("id") == 200) {
					for (FormFile file : files)
						CacheUtil.addCacheFile(PageFormActivity.this, file);
				}
			}
			Message msg = new Message();
			msg.what = 2;
			handler.sendMessage(msg);
		}
	}

	// 增加附件
	private void AddAttachement() {
		// Opens the system picker for any openable file with request code 2000.
		Intent intent = new Intent();
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, 2000);
	}

	// 删除当前页数据
	private void Del() {
		String key_name = "";
		// A missing record or key_name leaves the name empty in the dialog.
		try {
			key_name = object.getString("key_name");
		} catch (Exception e) {

		}
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle("确认删除该记录")
				.setMessage(table.getTableName() + " : " + key_name)
				.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The Delete request runs directly in the dialog callback; success
								// closes the page.
								CloudJsonObject result = CloudUtil.SubmitForm(
										PageFormActivity.this,
										"Delete", table, entity);
								Toast.makeText(PageFormActivity.this,
										result.getString("remark"), Toast.LENGTH_SHORT)
										.show();
								if (result.getInt("id") == 200) {
									finish();
								}
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
		dialog.show();
	}

	public void FreshAttachFile() {
		attachAdapter.notifyDataSetChanged();
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) attachListView
				.getLayoutParams();
		// Each file row is given 150 px, so three files make the list 450 px tall.
		params.height = attachFileList.size() * 150;
		attachListView.setLayoutParams(params);
	}

	public void InitSubtable() {
		// The subtable toolbar collapses when the table hides it or has no subtables.
		if (table.showToolbar() == false
				|| table.getSubtableList().size() == 0)
			scroll_toolbar.getLayoutParams().height = 0;
		layout_toolbar.removeAllViews();
		// 加载子表工具栏按钮
		subtableBarItemMap.clear();
		subLayoutList.clear();
		int tag = 0;
		CloudJsonObject _subcounts = new CloudJsonObject();
		if (object != null)
			_subcounts = object.getJSONObject("_subcounts");
		Boolean subtable_readonly = true;
		// The attachment group is editable while the record is unsaved or its review state still
		// allows changes.
		if (object == null || table.CanModify(object.getString("review_state_id")))
			subtable_readonly = false;
		// 可视子表
		for (int i = 0; i < table.getSubtableList().size(); i++) {
			SubtableEntity sub = table.getSubtableList().get(i);
			// Subtables the record gives no view right to get neither a toolbar button nor a
			// group.
			if (!sub.canView(object)) // 没有拥有子表的查看权限，跳过
				continue;
			Boolean readonly = true;
			if(sub.canEdit(object))
				readonly = false;
			TableEntity subtable = CloudUtil.LoadTable(this,
					sub.getKeyName());
			LinearLayout line = FormUtil.AddHorizontalLine(this, R.color.light_gray);
			layout_toolbar.addView(line);
			Integer sub_count = TableEntity.getSubtableCount(object, subtable.getKeyName());
			FormToolbarItem panel = new FormToolbarItem(this, subtable,
					sub_count);
			layout_toolbar.addView(panel);
			subtableBarItemMap.put(subtable.getKeyName(), panel);
			// Without a toolbar, each subtable is shown inline as its own group.
			if (table.showToolbar() == false) {
				FormGroupLayout sub_group = new FormGroupLayout(this,
						sub.getKeyName(), tag, sub.getTableName(), false);
				// A subtable with a "before" key is inserted at the index of that group, pushing
				// it down. If the group has index 2 the new one takes 2 and the other moves to 3.
				// When the group is not found it is appended.
				if(sub.getBefore() != null){
					int index = -1;
					FormGroupLayout before = subLayoutList.get(sub.getBefore());
					if(before != null){
						for(int k=0;k<layout_form.getChildCount();k++){
							// Each child is cast to FormGroupLayout, which holds because
							// ShowFields and this method add only group layouts here.
							FormGroupLayout group = (FormGroupLayout)layout_form.getChildAt(k);
							if(before.getKeyName().equals(group.getKeyName()))
								index = k;
						}
					}
					if(index != -1)
						layout_form.addView(sub_group, index);
					else
						layout_form.addView(sub_group);
				}else
					layout_form.addView(sub_group);
				sub_group.loadSubData(sub, readonly);
				sub_group.setCount(sub_count);
				subLayoutList.put(subtable.getKeyName(), sub_group);
				// tag numbers the groups in creation order.
				tag++;
			}
		}
		// 附件
		if (table.getShowAttach()) {
			TableEntity subtable = CloudUtil.LoadTable(this, "attachment_record");
			Integer sub_count = TableEntity.getSubtableCount(object, subtable.getKeyName());
			FormGroupLayout attach_group = new FormGroupLayout(this, subtable.getKeyName(), tag, subtable.getTableName(), false);
			layout_form.addView(attach_group);
			attach_group.loadData(subtable, subtable_readonly);
			attach_group.setCount(sub_count);
			subLayoutList.put(subtable.getKeyName(), attach_group);
			tag++;
		}
		// 处理记录
		if ((table.getShowOpRecord()) && (!"Add".equals(op))) {
			TableEntity subtable = CloudUtil.LoadTable(this, "op_record");
			Integer sub_count = TableEntity.getSubtableCount(object, subtable.getKeyName());
			FormGroupLayout op_log_group = new FormGroupLayout(this, subtable.getKeyName(), tag, subtable.getTableName(), false);
			layout_form.addView(op_log_group);
			op_log_group.loadData(subtable, true);
			op_log_group.setCount(sub_count);
			subLayoutList.put(subtable.getKeyName(), op_log_group);
			tag++;
			op_log_group.setFocus();
		}
	}

	private void SelectAttachFile() {
		String[] items = new String[] { "文件上传", "图片上传", "拍照上传" };
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle("请选择<附件类型>")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The three choices map to request codes 3001 for a file, 3002 for several
						// images from the image list and 3003 for a camera shot.
						if (which == 0) {
							Intent intent = new Intent();
							intent.setType("*/*");
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(intent,
									3001);
						} else if (which == 1) {
							Intent intent = new Intent();
							intent.setClass(PageFormActivity.this,
									ImgFileListActivity.class);
							startActivityForResult(intent,
									3002);
						} else if (which == 2) {
							// The shot is written to the temp folder under a name made of the time
							// formatted as MMddHHmmss, six random digits and ".jpg".
							// onActivityResult reads the same field back.
							capture_file_name = SystemUtil.BaseDir()
									+ "/temp/"
									+ ConvertUtil.DataToString(new Date(),
											"MMddHHmmss")
									+ SystemUtil.RandomNumber(6) + ".jpg";
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(
											PageFormActivity.this.capture_file_name)));
							startActivityForResult(intent,
									3003);
						}
					}
				}).show();
	}

	public void SetFieldValue(final FieldEntity field, String value, String id) {
		// A null field is only logged, and nothing else changes.
		if (field == null)
			System.out.println("SetFieldValue null field");
		else if (field.getDataType().equals("entity") && id == null) {
			// An entity field with text but no id is resolved by searching the foreign table's key
			// names; blank text does nothing.
			if (value == null || value.trim().equals(""))
				return;
			// 查询在后台线程中执行，结果回到界面线程处理
			final String key_word = value;
			new Thread() {
				public void run() {
					final CloudJsonObject pages = CloudUtil.getJSONObject(PageFormActivity.this, "&op=Page&cloud=" + field.getForeignerCloud() + "&fields=id,key_name&key_word=" + Uri.encode(key_word));
					handler.post(new Runnable() {
						public void run() {
							// More than 10 matches asks for more input, 2 to 10 open a picker,
							// exactly 1 is applied at once and 0 shows a not-found toast. The
							// chosen row is applied with auto-load enabled.
							int total = pages.getInt("total");
							if (total > 10)
								Toast.makeText(PageFormActivity.this, String.format("共查到%d条记录，请输入跟多信息", total), Toast.LENGTH_SHORT).show();
							else if (total > 1) {
								CharSequence items[] = new CharSequence[total];
								for (int i = 0; i < total; i++)
									items[i] = pages.getJSONArray("rows").getJSONObject(i).getString("key_name");
								Dialog dialog = new AlertDialog.Builder(PageFormActivity.this)
										.setTitle("请选择<" + field.getFieldName() + ">")
										.setItems(items, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												CloudJsonObject jobject = pages.getJSONArray("rows").getJSONObject(which);
												SetFieldValue(field, jobject.getString("key_name"), jobject.getString("id"), true);
											}
										}).show();
							} else if (total == 1) {
								CloudJsonObject jobject = pages.getJSONArray("rows").getJSONObject(0);
								SetFieldValue(field, jobject.getString("key_name"), jobject.getString("id"), true);
							} else if (total <= 0)
								Toast.makeText(PageFormActivity.this, "未查到记录，请输入正确的信息", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}.start();
		} else {
			// Any other type, or an entity with a known id, is set directly with auto-load
			// enabled.
			SetFieldValue(field, value, id, true);
		}
	}

	public void SetFieldValue(final FieldEntity field, final String value, String id, boolean auto_load) {
		FormFieldLayout input = viewMap.get(field.getKeyName());
		if (input != null) {
			// Invalid input returns before entity changes, so the old stored value stays. A field
			// without a view skips validation and is stored anyway.
			if (ValidateInput(field, value) == false)
				return;
			input.setFieldValue(value, id);
		}
		// The id is stored when given, otherwise the text, so select-like fields submit ids.
		if (id == null)
			entity.put(field.getKeyName(), value);
		else
			entity.put(field.getKeyName(), id);
		// 需要自动获取
		if (field.getAutoLoad() && auto_load) {
			// Only fields flagged for auto-load start it, and only when the caller allows it.
			auto_load_field = field;
			new AutoLoadThread().start();
		}
	}

	public void SelectNextFocus(FieldEntity active_field) {
		// Focus moves to the first visible, editable field with a view that comes after the active
		// one in table order. When none follows, focus does not change.
		boolean valid = false;
		for (FieldEntity field : table.getFieldList()) {
			if (valid && !field.getHidden() && !field.getReadonly()) {
				FormFieldLayout input = viewMap.get(field.getKeyName());
				if (input != null) {
					input.setFieldFocus();
					return;
				}
			}
			if (field.equals(active_field))
				valid = true;
		}
	}

	public void ShowSubtableView(String op, TableEntity subtable, Integer subid) {
		// While the parent record is unsaved it is submitted first, and HandleSubmit opens the
		// subtable after the save. Otherwise an attachment Add goes to the file chooser and other
		// ops open a list or form page.
		tmpEvent.put("op", op);
		active_subtable = subtable;
		if (object == null) {
			Boolean result = SubmitForm();
			if(result)
				auto_submit = true;
			else {
				auto_submit = false;
				tmpEvent.clear();
			}
		} else {
			auto_submit = false;
			if (subtable.getKeyName().equals("attachment_record") && op.equals("Add"))
				SelectAttachFile();
			else {
				Intent intent;
				if (op.equals("List")){
					intent = new Intent(PageFormActivity.this, PageListActivity.class);
					intent.putExtra("mode", "sublist");
				}else{
					intent = new Intent(PageFormActivity.this,
							PageFormActivity.class);
				}
				intent.putExtra("cloud", subtable.getKeyName());
				intent.putExtra("op", op);
				if (subid != null)
					intent.putExtra("id", subid);
				intent.putExtra("readonly", readonly);
				// The child gets the parent id, name and table, so its own AutoLoad can fill its
				// parent field.
				intent.putExtra("pid", id);
				intent.putExtra("pname", object.getString("key_name"));
				intent.putExtra("pcloud", table.getKeyName());
				startActivityForResult(intent, 1000);
			}
		}
	}

	/**
	 * Same save-first pattern as ShowSubtableView. The subtable is kept in tmpEvent so
	 * HandleSubmit can call this method again with "Fast" once the parent exists.
	 */
	public void ShowFastAdd(String op, SubtableEntity subtable) {
		active_subtable = subtable.getTable();
		if (object == null) {
			tmpEvent.put("op", op);
			tmpEvent.put("subtable", subtable);
			auto_submit = true;
			SubmitForm();
		} else {
			auto_submit = false;
			Intent intent = new Intent(this, PageGroupActivity.class);
			intent.putExtra("cloud", subtable.getKeyName());
			intent.putExtra("pid", id);
			intent.putExtra("pname", object.getString("key_name"));
			intent.putExtra("pcloud", table.getKeyName());
			intent.putExtra("group_field", subtable.getGroupField());
			intent.putExtra("group_name", subtable.getGroupName());
			intent.putExtra("group_value", subtable.getGroupValue());
			startActivityForResult(intent, 1000);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results that are not RESULT_OK are ignored.
		if (resultCode == RESULT_OK) {
			// Code 10000 passes a returned "code" to the selection dialog as its key word.
			if (requestCode == 10000) {
				if (data != null) {
					Uri uriData = data.getData();
					String code = uriData.getQueryParameter("code");
					selectDialog.SetKeyword(code);
				}
			} else if (requestCode >= 1000 && requestCode < 1999) {
				// 子表页面返回后更新子表按钮数字
				if (data != null) {
					Uri uriData = data.getData();
					String subcloud = uriData.getQueryParameter("subcloud");
					FormToolbarItem bar_item = subtableBarItemMap
							.get(subcloud);
					if (bar_item != null) {
						bar_item.setCount(ConvertUtil
								.StringToInteger(uriData
										.getQueryParameter("count")));
					}
					active_subtable = null;
				}
			} else if (requestCode == 3001) {
				if (data != null) {
					String filename = FileUtil.getPath(this, data.getData());
					File file = new File(filename);
					attachFileList.add(new FormFile(file));
					UploadAttachFile();
				}
			} else if (requestCode == 3002) {
				if (data != null) {
					String[] files = data
							.getStringArrayExtra("files");
					for (int i = 0; i < files.length; i++) {
						File file = new File(files[i]);
						attachFileList.add(new FormFile(file));
					}
					UploadAttachFile();
				}
			} else if (requestCode == 3003) {
				// The photo is stamped with the current time and the last located address, which
				// stays empty until a location with an address arrives.
				String watermark = ConvertUtil.DataToString(new Date(),
						"yyyy-MM-dd HH:mm");
				String[] marks = new String[] {watermark, mark_address };
				File file = new File(capture_file_name);
				if (SystemUtil.AddWaterMark(this, file, marks) == false) {
					Toast.makeText(this, "内存不足，图片处理失败", Toast.LENGTH_SHORT)
							.show();
				} else {
					attachFileList.add(new FormFile(file));
					UploadAttachFile();
				}
			} else {
				// Any other code is treated as the id of the form field that opened the picker.
				Uri uriData = null;
				String id = null;
				String key_name = null;
				if (data != null) {
					uriData = data.getData();
					if (uriData != null) {
						id = uriData.getQueryParameter("id");
						key_name = uriData.getQueryParameter("key_name");
					}
				}
				if (table == null)
					Toast.makeText(this, "手机内存不足，无法完成操作",
							Toast.LENGTH_SHORT).show();
				else {
					FieldEntity field = table.getFieldById(requestCode);
					if (field.getDataType().equals("image")) {
						FormFieldLayout input = viewMap.get(field.getKeyName());
						if (uriData != null) {
							String event = uriData.getQueryParameter("image_event");
							// An image picker that returns "delete" removes that picture and
							// stores nothing.
							if("delete".equals(event)){
								String filename = uriData.getQueryParameter("url");
								input.rmvImageView(filename);
								return;
							}
						}
						String s = entity.get(field.getKeyName());
						// In photo mode the camera file is watermarked; otherwise the picked URI
						// is resolved to a path. The returned id is then stored for the field.
						if ("photo".equals(field.getSelectParam())) {
							String watermark = ConvertUtil.DataToString(
									new Date(), "yyyy-MM-dd HH:mm");
							String[] marks = new String[] { watermark, mark_address };
							File file = new File(capture_file_name);
							if (SystemUtil.AddWaterMark(this, file, marks) == false) {
								Toast.makeText(PageFormActivity.this,
										"内存不足，图片处理失败", Toast.LENGTH_SHORT)
										.show();
								return;
							}
						} else {
							capture_file_name = FileUtil.getPath(this, uriData);
						}
						input.addImageView(capture_file_name);
						entity.put(field.getKeyName(), id);
					} else if (field.getDataType().equals("address")) {
						// An address result fills the GPS field and the text field named by its
						// select parameter, "address" by default.
						String gps = uriData.getQueryParameter("gps");
						SetFieldValue(field, gps, null);
						String address = uriData.getQueryParameter("address");
						String address_field = field.getSelectParam();
						if(address_field == null)
							address_field = "address";
						SetFieldValue(table.getFieldByName(address_field), 
								address, null);
					} else {
						SetFieldValue(field, key_name, id);
					}
				}
			}
		}
	}

	public void UploadAttachFile() {
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle("请确认")
				.setMessage("共有" + attachFileList.size() + "个附件等待上传")
				.setPositiveButton("是",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new UploadThread().start();
							}
						})
				.setNegativeButton("否",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Declining empties the pending list, so these files are not
								// offered again.
								attachFileList.clear();
							}
						}).show();
	}

	// 登记附件（attachment_record），文件进入上传队列
	public class UploadThread extends Thread {
		public void run() {
			// 只上传、移除开始时的附件，上传中添加的留在列表里
			List<FormFile> files = new ArrayList<FormFile>(attachFileList);
			for (FormFile file : files) {
				// Each file is registered as an attachment_record of this table and record; only
				// registrations returning 200 queue the file for upload.
				CloudJsonObject result = CloudUtil.getJSONObject(PageFormActivity.this, String.format(
						"op=Add&_type=json&cloud=attachment_record&table_name=%s&entity_id=%d&file_name=%s",
						table.getKeyName(), id, Uri.encode(file.getFile().getName())));
				if (result.getInt("id") == 200)
					CacheUtil.addCacheFile(PageFormActivity.this, file);
			}
			// Failed files are removed too, and message 4 reloads the attachment group.
			attachFileList.removeAll(files);
			CacheUtil.startUploadCache(PageFormActivity.this);
			Message msg = new Message();
			msg.what = 4;
			handler.sendMessage(msg);
		}
	}

	public void SelectEntity(String cloud, FieldEntity field, String query) {
		// When the action names a filter field it must be filled first, and its value narrows the
		// query. For example, dept "Sales A" adds "&dept=Sales%20A".
		if (action.getActionField() != null) {
			FormFieldLayout layout = viewMap.get(action.getActionField());
			if(layout.getValue() == null || layout.getValue().equals("")){
				FieldEntity afield = table.getFieldByName(action.getActionField());
				Toast.makeText(this, "请填写<"+afield.getFieldName()+">", Toast.LENGTH_SHORT).show();
				return;
			}
			query = query + "&" + action.getActionField() + "="
					+ Uri.encode(layout.getValue());
		}
		if(handlerEvent != null)
			query = query + "&_event=" + handlerEvent.getId();
		// The dialog is created once and reused; both branches build the same type.
		if (selectDialog == null)
			if (field.getDataType().equals("entity"))
				selectDialog = new EntitySelectDialog(this);
			else
				selectDialog = new EntitySelectDialog(this);
		selectDialog.Query(field, cloud, query);
		selectDialog.showAtLocation((View) findViewById(R.id.main_page), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	public void RefreshGroupLayout(String table_name) {
		FormGroupLayout sublayout = subLayoutList.get(table_name);
		sublayout.reload();
	}

	public void ResetForm() {
		// Fields flagged continuous keep their values for the next record. All others are cleared
		// from entity and their view, and image fields also lose their pictures.
		for (Map.Entry<String, FormFieldLayout> input : viewMap.entrySet()) {
			FieldEntity field = input.getValue().getField();
			if (field.getContinuous() == false) {
				entity.remove(field.getKeyName());
				input.getValue().setFieldValue("");
				if(field.getDataType().equals("image")){
					LinearLayout valueView = (LinearLayout) input.getValue().getValueView();
					valueView.removeAllViews();
					input.getValue().getValues().clear();
				}
			}
		}
		// Restores the parent field and reruns table auto-load for the fresh record.
		AutoLoad();
	}

	// 百度地址定位服务
	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener();
	/**
	 * Latest fix; mark_address is its address plus the accuracy note and is used for watermarks
	 * and address fields.
	 */
	public BDLocation mark_gps;
	public String mark_address = "";
	/**
	 * Shared between launching the camera and handling its result, since the camera writes to this
	 * path.
	 */
	public String capture_file_name;
	/**
	 * Counts fixes that carried an address.
	 */
	int loctimes = 0;

	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				mark_gps = location;
				mark_address = location.getAddrStr();
				// Fixes without an address are ignored and do not count.
				if(mark_address == null || mark_address.equals(""))
					return;
				if (mark_address != null){
					// Location stops after the sixth fix with an address.
					loctimes++;
					if(loctimes >5)
						StopLocation();
					Float radius = location.getRadius();
					// Accuracy is appended in whole meters; a radius of 35.7 adds 35.
					mark_address += String.format("(精度：%s米)", radius.intValue());
				}
				for (Map.Entry<String, FormFieldLayout> entity : viewMap.entrySet()) {
					FieldEntity field = entity.getValue().getField();
					// Every editable address field gets "longitude,latitude" to four decimals, for
					// example 116.40739 and 39.90419 give "116.4074,39.9042". The paired text
					// field gets the address.
					if (field.getDataType().equals("address") && (!entity.getValue().getReadonly())){
						DecimalFormat df = new DecimalFormat("#.0000");
						String gps_params = String.format("%s,%s", df.format(location.getLongitude()), df.format(location.getLatitude()));
						SetFieldValue(field, gps_params, null);
						String address_field = field.getSelectParam();
						if(address_field == null)
							address_field = "address";
						SetFieldValue(table.getFieldByName(address_field), 
								mark_address, null);
					}
				}
			}
		}
	}
	public void StartLocation(){
		if (mLocationClient != null) {
			mLocationClient.start();
		}
	}
	public void StopLocation(){
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
	}
	
	private void ShowDeleteButton(String state){
		// The button shows only when the table allows deleting in the given review state.
		if(table.CanDelete(state) == false)
			btnDelete.setVisibility(View.INVISIBLE);
		else {
			btnDelete.setBackgroundResource(R.drawable.btn_delete);
			btnDelete.setVisibility(View.VISIBLE);
			btnDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					String key_name = "";
					// A missing record or key_name leaves the name empty in the confirmation.
					try {
						key_name = object.getString("key_name");
					} catch (Exception e) {

					}
					Dialog dialog = new AlertDialog.Builder(PageFormActivity.this)
							.setTitle("确认删除该记录")
							.setMessage(table.getTableName() + " : " + key_name)
							.setPositiveButton("确认",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// 删除请求在后台线程中执行，结果回到界面线程处理
											new Thread() {
												public void run() {
													final CloudJsonObject result = CloudUtil
															.SubmitForm(
																	PageFormActivity.this,
																	"Delete",
																	table, entity);
													handler.post(new Runnable() {
														public void run() {
															Toast.makeText(PageFormActivity.this,
																	result.getString("remark"),
																	Toast.LENGTH_SHORT).show();
															// On success the page closes; the server's remark is
															// shown either way.
															if (result.getInt("id") == 200)
																finish();
														}
													});
												}
											}.start();
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).create();
					dialog.show();
				}
			});
		}
	}
}
