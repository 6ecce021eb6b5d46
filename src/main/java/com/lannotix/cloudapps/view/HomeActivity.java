/*
 * Shows a one-week calendar strip above a list of entries loaded from the server. LoadThread
 * fetches the "op=Home" JSON off the main thread, stores it in result and messages the handler,
 * which hides the spinner and calls HandleHomeData to refill entityList, the list the adapter
 * shows, and to mark days that have schedules. onResume rebuilds the strip and starts another
 * load, so a newly created activity loads twice.
 */
package com.lannotix.cloudapps.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.uitl.CloudJsonArray;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.uitl.ConvertUtil;
import com.lannotix.cloudapps.view.adapter.HomeAdapter;
import com.lannotix.cloudapps.view.ui.CalendarCell;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeActivity extends BaseActivity {

	private MyApplication app;
	private ListView itemList;
	private HomeAdapter adapter;
	private ImageView btnSetting;
	private LinearLayout calendarView;
	private String today;
	private ProgressBar prgLoading;
	
	private CloudJsonObject result;
	private List<CloudJsonObject> entityList = new ArrayList<CloudJsonObject>();
	private Integer badge = 0;
	private Handler handler;
	private String url;
	/**
	 * Keys are ConvertUtil.DataToString dates; schedule dates are looked up here, so both must use
	 * the same format.
	 */
	private Map<String, CalendarCell> cellMap = new HashMap<String, CalendarCell>(); 
	
	View.OnClickListener settingClick = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(HomeActivity.this, SettingActivity.class);
			startActivity(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		app = (MyApplication) getApplicationContext();
		app.setHomeView(this);

		itemList = (ListView) findViewById(R.id.item_list);
		calendarView = (LinearLayout) findViewById(R.id.calendar);
		btnSetting = (ImageView) findViewById(R.id.btn_setting);
		prgLoading = (ProgressBar) findViewById(R.id.prgLoading);
		
		btnSetting.setOnClickListener(settingClick);

		today = ConvertUtil.DataToString(new Date());
		InitCalendar();
		SetAdapter();
		
		// The handler has to exist before LoadThread starts, since run sends to it; it is built on
		// the main thread, so handleMessage can touch the views.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				prgLoading.setVisibility(View.INVISIBLE);
				HandleHomeData();
			}
		};
		new LoadThread().start();
	}
	
	public class LoadThread extends Thread {
		@Override
		public void run() {
			String param = "op=Home&_type=json";
			// This runs on the worker thread; HandleHomeData reads result once the message
			// arrives.
			result = CloudUtil.getJSONObject(HomeActivity.this, param);
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		InitCalendar();
		new LoadThread().start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back sends the task of app.mainView to the background instead of finishing this
			// screen, and returns true so the key counts as handled.
			app.mainView.moveTaskToBack(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void setBadge(Integer badge) {
		this.badge = badge;
		app.notifyBadge();
	}
	
	public Integer getBadge() {
		return badge;
	}
	
	public void InitCalendar() {
		calendarView.removeAllViews();
		Date date = new Date();
		// getDay is 0 for Sunday, so this steps back to the Sunday of the current week; on
		// Wednesday the 10th, getDay is 3 and the date becomes the 7th.
		date.setDate(date.getDate() - date.getDay());
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		CalendarCell cell;
		for(int i=0; i<7; i++) {
			// Each cell gets a copy because the loop keeps moving date forward with setDate.
			cell = new CalendarCell(this, new Date(date.getTime()));
			cell.setLayoutParams(lp);
			calendarView.addView(cell);
			
			cellMap.put(ConvertUtil.DataToString(date), cell);
			// Date rolls overflow into the next month, so day 30 plus one in a 30-day month
			// becomes the 1st.
			date.setDate(date.getDate() + 1);
		}
		// An eighth cell with a null date ends the row and gets no map entry.
		cell = new CalendarCell(this, null);
		cell.setLayoutParams(lp);
		calendarView.addView(cell);
	}

	public void HandleHomeData() {
		// A missing id yields 0, which takes the error branch and shows the "remark" text.
		Integer id = result.getInteger("id", 0);
		if (id == 200) {
			CloudJsonArray rows = result.getJSONArray("cells");
			entityList.clear();
			for (int i = 0; i < rows.length(); i++) {
				entityList.add(rows.getJSONObject(i));
			}
			// The adapter holds this same list, so refilling it in place and notifying refreshes
			// the rows.
			adapter.notifyDataSetChanged();
			
			CloudJsonArray schedules = result.getJSONArray("schedules");
			for(int i=0; i<schedules.length(); i++) {
				String date = schedules.getJSONObject(i).getString("expire_date");
				SetCalendarTodo(date);
			}
		} else {
			Toast.makeText(HomeActivity.this, result.getString("remark"), Toast.LENGTH_SHORT).show();
		}
	}
	
	public void SetCalendarTodo(String date) {
		// Dates outside the displayed week have no cell and are ignored.
		CalendarCell cell = cellMap.get(date);
		if(cell != null) {
			cell.setTodo(1);
		}		
	}

	private void SetAdapter() {
		adapter = new HomeAdapter(this, entityList);
		itemList.setAdapter(adapter);
		itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Only rows with an "href" open WebviewActivity, passing the row's title and link
				// under request code 1.
				if(entityList.get(position).getString("href") != null) {
					Intent intent = new Intent(HomeActivity.this, WebviewActivity.class);
					intent.putExtra("title", entityList.get(position).getString("title"));
					intent.putExtra("url", entityList.get(position).getString("href"));
					startActivityForResult(intent, 1);
				}
			}
		});
	}
	
}
