/*
 * Shows the modules returned by CloudUtil.LoadNavMenu as a row of ModuleMenuItem views, and shows
 * the active module's features in an ExpandableListView whose groups are all expanded. Selecting a
 * module stores it in activeModule and starts a MenuThread. That thread fetches the menu off the
 * UI thread into jmenu, then posts message 1, and the handler rebuilds groupArray and childArray
 * in ShowFeatures. Tapping a feature opens a web view, a list page or a form page, depending on
 * its url. The refresh button repeats the same load for the current module.
 */
package com.lannotix.cloudapps.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.bean.CommonEntity;
import com.lannotix.cloudapps.uitl.CloudJsonArray;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.view.adapter.MenuItemAdapter;
import com.lannotix.cloudapps.view.dialog.NavMenuDialog;
import com.lannotix.cloudapps.view.ui.ModuleMenuItem;
import com.lannotix.cloudapps.view.ui.NavMenuItem;

import java.util.ArrayList;
import java.util.List;

public class PageMainActivity extends BaseActivity {
	private MyApplication app;
	
	private TextView activeModuleView=null;
	private CloudJsonObject activeModule;//当前模块的json
	private Handler handler=null;
	private ProgressBar prgWaiting = null;
	private NavMenuDialog navmenu = null;
	/**
	 * Number of cells per row, used by AppendNull to pad a partial row.
	 */
	private Integer MemuRows = 4;
	
	private ImageView btnFresh;
	private TextView labTitle;
	private LinearLayout moduleView =null;
	private LinearLayout pageView = null;
	private HorizontalScrollView toolbar = null;
	private ExpandableListView features;
	
	private MenuItemAdapter adapter=null;
	/**
	 * groupArray and childArray are index-aligned: group i's title is groupArray[i] and its
	 * features are childArray[i].
	 */
	private List<String> groupArray = new ArrayList<String>();
	private List<List<CommonEntity>> childArray = new ArrayList<List<CommonEntity>>();

	private CloudJsonArray jmenu; //模块菜单的json

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page_main);

		app = (MyApplication)getApplicationContext();
		features = (ExpandableListView)findViewById(R.id.features);
		features.setGroupIndicator(null);
		pageView = (LinearLayout)findViewById(R.id.page);
		moduleView = (LinearLayout)findViewById(R.id.module_view);
		toolbar = (HorizontalScrollView)findViewById(R.id.toolbar);
		prgWaiting = (ProgressBar)findViewById(R.id.prg_waiting);
		labTitle = (TextView)findViewById(R.id.lab_title);
		btnFresh = (ImageView)findViewById(R.id.btn_fresh);
		btnFresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 没有模块时无菜单可刷新
				if (activeModule == null)
					return;
				prgWaiting.setVisibility(View.VISIBLE);
				new MenuThread().start();
			}
		});

		// Created in onCreate on the UI thread, so handleMessage runs there and ShowFeatures can
		// update views; MenuThread only posts to it.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1){
					ShowFeatures();
				}
			}
		};

		// ShowModuleList already starts the first menu load, but setAdapter still runs before
		// ShowFeatures, because the posted message is only handled after onCreate returns to the
		// main looper.
		ShowModuleList();
		setAdapter();
	}

	private void setAdapter() {
		adapter = new MenuItemAdapter(this, groupArray, childArray);
		features.setAdapter(adapter);
		features.setDividerHeight(0);
		features.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){

			@Override
			public boolean onChildClick(ExpandableListView parent, View view,
					int groupPosition, int childPosition, long id) {
				// Relies on childArray matching the adapter's group and child positions, which
				// ShowFeatures keeps by adding a group title and its child list together.
				CloudJsonObject jfeature = childArray.get(groupPosition).get(childPosition).getJsonObject();
				String url = jfeature.getString("url");
				if (url.startsWith("web://")){
					url = url.substring(6);
					Intent intent = new Intent(PageMainActivity.this ,WebviewActivity.class);
					intent.putExtra("url", url);
					intent.putExtra("title", jfeature.getString("key_name"));
					startActivity(intent);
				}
				else{
					String cloud = CloudUtil.getCloudByUrl(jfeature.getString("url"));
					String op = CloudUtil.getCloudOpByUrl(jfeature.getString("url"));
					// Operation "List" opens PageListActivity and passes defquery and mode only
					// when the feature has them; every other operation opens PageFormActivity with
					// cloud and op.
					if("List".equals(op)){
						Intent intent = new Intent(PageMainActivity.this ,PageListActivity.class);
						intent.putExtra("cloud", cloud);
						intent.putExtra("title", jfeature.getString("key_name"));
						if(jfeature.getString("defquery") != null)
							intent.putExtra("query", jfeature.getString("defquery"));
						if(jfeature.getString("mode") != null)
							intent.putExtra("mode", jfeature.getString("mode"));
						startActivity(intent);
					}
					else{
						Intent intent = new Intent(PageMainActivity.this,PageFormActivity.class);
						intent.putExtra("cloud", cloud);
						intent.putExtra("op", op);
						startActivity(intent);
					}
				}
				
				return false;
			}
			
		});
	}
	
	public class MenuThread extends Thread{
		public void run() {
			// Reads activeModule when the thread runs, so it must be set first, as ShowModule does
			// before starting the thread and as the refresh button checks.
			CloudJsonObject jReturn = CloudUtil.LoadModuleMenu(PageMainActivity.this,activeModule.getString("module_code"));
			if (jReturn!=null){
				jmenu = jReturn.getJSONArray("rows");
			}
			
			// The message is sent even when the load returns null; jmenu then keeps its previous
			// value, and ShowFeatures still hides the progress bar.
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	private View.OnClickListener navMenuOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dismisses the dialog, then restarts this activity with the tagged module's code and
			// name as extras and finishes the current instance rather than switching modules in
			// place.
			navmenu.dismiss();
			
			CloudJsonObject module = (CloudJsonObject)v.getTag();
			
			Intent intent = new Intent(PageMainActivity.this , PageMainActivity.class);
			intent.putExtra("module_code", module.getString("module_code"));
			intent.putExtra("module_name", module.getString("key_name"));
			startActivity(intent);
			finish();
		}
	};

	/**
	 * The list only changes once MenuThread's message arrives; until then the progress bar stays
	 * visible.
	 */
	public void ShowModule(CloudJsonObject module){
		activeModule = module;
		
		labTitle.setText(module.getString("key_name"));
		prgWaiting.setVisibility(View.VISIBLE);
		new MenuThread().start();
	}

	private void ShowFeatures(){
		prgWaiting.setVisibility(View.INVISIBLE);

		// When jmenu is null, only the progress bar changes and the previous list stays.
		if (jmenu!=null){
			childArray.clear();
			groupArray.clear();
			for(int k=0;k<jmenu.length();k++){
				CloudJsonObject jgroup = jmenu.getJSONObject(k);
				// Groups without a featureList are skipped entirely, so no empty group and no
				// misaligned child list appears.
				if(jgroup.getJSONArray("featureList")==null){
					continue;
				}
				
				groupArray.add(jgroup.getString("key_name"));
				
				List<CommonEntity> group = new ArrayList<CommonEntity>();
				childArray.add(group);
				for (int sn=0; sn<jgroup.getJSONArray("featureList").length(); sn++){
					CloudJsonObject jfeature = jgroup.getJSONArray("featureList").getJSONObject(sn);
					
					CommonEntity item = new CommonEntity();
					item.setNotice("item");
					item.setTitle(jfeature.getString("key_name"));
					// The icon is keyed by the cloud name parsed from the feature url.
					String cloud = CloudUtil.getCloudByUrl(jfeature.getString("url"));
					item.setIcon(cloud);
					item.setJsonObject(jfeature);
					group.add(item);
					
				}
			}
			
			adapter.notifyDataSetChanged();
			// Every group is expanded after each rebuild; the group indicator was hidden in
			// onCreate.
			for(int i=0;i<groupArray.size();i++){  
				features.expandGroup(i);
			}
		}
	}
	
	/**
	 * Zero width with weight 1 makes the items in a row share its width equally.
	 */
	public void AppendFeature(CloudJsonObject jfeature,LinearLayout parent){
		NavMenuItem item = new NavMenuItem(this,jfeature);
		item.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		parent.addView(item);
	}
	
	/**
	 * Pads line with empty equal-weight cells so the last row keeps MemuRows columns. With 4
	 * columns and sn = 6, 6 % 4 = 2, so 4 - 2 = 2 blanks are added; when sn is a multiple of 4,
	 * nothing is added.
	 */
	public void AppendNull(int sn,LinearLayout line){
		if (sn%MemuRows!=0){
			for(int i=MemuRows-sn%MemuRows; i>0; i--){
				RelativeLayout featureview = new RelativeLayout(this);
				line.addView(featureview);
				featureview.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			}
		}
	}
	
	public void ShowModuleList(){
		CloudJsonArray moduleList = CloudUtil.LoadNavMenu(this).getJSONArray("rows");

		if(moduleList!=null){
			// With a single module, the module toolbar is removed from the page, leaving only that
			// module's menu.
			if (moduleList.length()==1) pageView.removeView(toolbar);
			
			for (int i=0; i<moduleList.length();i++){
				CloudJsonObject module = moduleList.getJSONObject(i);
				
				ModuleMenuItem item = new ModuleMenuItem(this,module);
				moduleView.addView(item);
			}
			// The first module becomes active automatically; with an empty list, no menu is
			// loaded.
			if (moduleList.length()>0){
				ShowModule(moduleList.getJSONObject(0));
			}
		}
	}
	
	/**
	 * Back does not finish this activity: it moves app.mainView's task to the background and
	 * consumes the key; other keys get the default handling.
	 */
	public boolean onKeyDown(int key, KeyEvent event) {
		boolean res = true;
		if (key == KeyEvent.KEYCODE_BACK){
			app.mainView.moveTaskToBack(true);
		} else {
			res = super.onKeyDown(key, event);
		}
		return res;
	}
}
