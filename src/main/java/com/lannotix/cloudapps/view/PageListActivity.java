/*
 * Shows a paged, searchable list of records for one cloud table. The table definition and each
 * page are fetched on background threads and handed back to the UI thread through a Handler: what
 * 1 carries the table, and what 2 carries a page. Page builds a query string from either the
 * keyword box or the advanced search box, and HandlePage binds the returned rows into entityList,
 * advances pageIndex and updates the footer that loads the next page. A reply id above 500
 * switches the app to offline mode and serves pages from the local cache, while tables flagged
 * offline are downloaded into that cache. CallAjax runs a row action, first waiting for a location
 * fix when the action needs GPS.
 */
package com.lannotix.cloudapps.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.bean.ActionEntity;
import com.lannotix.cloudapps.bean.CommonEntity;
import com.lannotix.cloudapps.bean.EventBean;
import com.lannotix.cloudapps.bean.TableEntity;
import com.lannotix.cloudapps.uitl.CacheUtil;
import com.lannotix.cloudapps.uitl.CloudJsonArray;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.uitl.LocaleUtil;
import com.lannotix.cloudapps.uitl.MapUtil;
import com.lannotix.cloudapps.uitl.PagerUtil;
import com.lannotix.cloudapps.uitl.SystemUtil;
import com.lannotix.cloudapps.view.adapter.CommonListAdapter;
import com.lannotix.cloudapps.view.dialog.SearchBoxDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageListActivity extends BaseActivity {
	
	ImageView btnAdd;
	private ImageView btnSearchBox;
	private ImageView btnSearch;
	private EditText  txtKeyword;
	private String 						cloud;
	private String 						title;
	/**
	 * Parent record id from the intent, 0 when absent; a nonzero value adds pid and pcloud to
	 * queries and forms, and makes PageListReturn report the record count back.
	 */
	private Integer						pid;
	private String						pname;
	private String						pcloud;
	private Boolean						readonly;
	/**
	 * Defaults to "list"; "select", "action" and "attach" change how rows are tapped, which
	 * buttons show and which parameters Page sends.
	 */
	private String 						mode = "list";
	ProgressBar 				prgWaiting;
	TextView						              txt_title;
	/**
	 * Inserted raw into every Page url between two "&" separators, so it must already be in
	 * query-string form.
	 */
	String 								     default_query = "";
	private List<CommonEntity>  entityList = new ArrayList<CommonEntity>();
	private CommonListAdapter			   adapter;
	private SearchBoxDialog             searchbox;
	private Map<String, String>  queryParams  = new HashMap<String, String>();
	/**
	 * Page number of the next request, 1-based; Page(true) resets it to 1 and HandlePage
	 * increments it after each bound page.
	 */
	private Integer pageIndex = 0;
	private Integer pageSize  = 10;
	/**
	 * Record count reported by the last page; Page compares it with entityList.size() to know when
	 * no more pages remain.
	 */
	private Integer   total	  = 0;
	        /**
	         * Stays null until TableThread finishes, and Page and onResume do nothing while it is
	         * null.
	         */
	        private TableEntity table;
	/**
	 * Written by Page on the UI thread and read by PageThread on its own thread.
	 */
	String url;
	private MyApplication app;
	private View footer;
	private ListView recordList;
	/**
	 * True when the last search came from the search box (its keywords plus queryParams), false
	 * when it came from the keyword field.
	 */
	private boolean search_pro = false;
	private LinearLayout viewToolbar;
	private Handler    handler;
	/**
	 * Blocks overlapping page loads; set in Page and cleared by HandlePage or by Page's early
	 * return.
	 */
	private boolean loading=false;
    public LocationClient mLocationClient = null;
    public BDLocationListener myListener = new MyLocationListener();
    
    /**
     * Hold the action and row waiting for a location fix; MyLocationListener replays the action
     * and then clears them.
     */
    private ActionEntity tmpAction;
    private CommonEntity tmpEntity;
    
    private String PAGE = "页";
    private String TOTAL = "共";
    private String NO_RECORD = "查询不到记录";    
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_list);
        
        Intent intent = getIntent();
        cloud      = intent.getStringExtra("cloud");
        title      = intent.getStringExtra("title");
        // Missing pid becomes 0, which the rest of the class treats as "no parent".
        pid        = intent.getIntExtra("pid", 0);
        pname      = intent.getStringExtra("pname");
        pcloud     = intent.getStringExtra("pcloud");
        readonly   = intent.getBooleanExtra("readonly", false);
        if(intent.hasExtra("mode")){
        	mode   = intent.getStringExtra("mode");
        }
        if(intent.hasExtra("query")){
        	default_query = intent.getStringExtra("query");
        }
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		app = (MyApplication) this.getApplicationContext();
		
		btnAdd       = (ImageView) findViewById(R.id.btn_add);
		btnSearchBox = (ImageView) findViewById(R.id.btn_searchbox);
		btnSearch    = (ImageView) findViewById(R.id.btn_search);
		txtKeyword   = (EditText)  findViewById(R.id.txt_keyword);
		
        txt_title    = (TextView)  findViewById(R.id.topbar_title);
        txt_title.setText(title);
        recordList   = (ListView)    findViewById(R.id.page_list);
		prgWaiting   = (ProgressBar) findViewById(R.id.prg_loading);
		viewToolbar  = (LinearLayout) findViewById(R.id.view_toolbar);
		
		// The client is only registered and configured here; StartLocation runs it when a GPS
		// action needs a fix.
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener( myListener );
		MapUtil.InitBaiduLocation(mLocationClient);

		//init
		InitLocale();
	
		ImageView btnBack = (ImageView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View view){
        		PageListReturn();
        	}
		});
		
		btnSearchBox = (ImageView) findViewById(R.id.btn_searchbox);
		btnSearchBox.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View view){
        		// The dialog is built once on first tap around the shared queryParams map, so
        		// later taps reopen it with its entered values intact.
        		if(searchbox == null){
        			searchbox = new SearchBoxDialog(
        					PageListActivity.this, table, 
        					searchBoxOnClick, searchBoxOnClear, 
        					queryParams);
        			searchbox.showAtLocation((View) findViewById(R.id.page_list), 
        				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        		}else{
        			searchbox.showAtLocation((View) findViewById(R.id.page_list), 
        				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        		}
        	}
		});
		
		btnSearch.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View view){
        		// Clearing search_pro makes Page read only the keyword field and ignore
        		// queryParams.
        		SystemUtil.CloseBoard(PageListActivity.this, txtKeyword);
        		search_pro = false;
        		Page(true);
        	}
		});
		
		txtKeyword.setOnKeyListener(new View.OnKeyListener(){
        	public boolean onKey(View view, int keyCode, KeyEvent event){
        		if(keyCode==KeyEvent.KEYCODE_ENTER){
        			SystemUtil.CloseBoard(PageListActivity.this, txtKeyword);
        			search_pro = false;
            		Page(true);        		
        		}
        		// Returning false lets the EditText still handle the key after the search starts.
        		return false;
        	}
		});
		
		// Tapping the footer loads the next page, which is appended rather than replacing the
		// list.
		footer = getLayoutInflater().inflate(R.layout.page_more, null);
		footer.setOnClickListener(new OnClickListener() {
			public void onClick(View view) 
			{
				Page(false);
			}
		});
		recordList.addFooterView(footer);
		PagerUtil.setFooter(footer, total, entityList);
		
		// Attach mode has no advanced search, so its button is removed from the toolbar.
		if("attach".equals(mode)){
			viewToolbar.removeView(btnSearchBox);
		}
		
		btnAdd.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View view){
        		Intent intent = new Intent(PageListActivity.this, PageFormActivity.class);
        		intent.putExtra("cloud", table.getKeyName());
        		intent.putExtra("op", "Add");
        		if(pid != 0){
        			intent.putExtra("pid",    pid);
        			intent.putExtra("pname",  pname);
        			intent.putExtra("pcloud", pcloud);
        		}
        		startActivityForResult(intent, 0);
        	}
        });
		// Hidden until HandleTable can check the table's add permission.
		btnAdd.setVisibility(View.INVISIBLE);
        
		// Created on the UI thread so worker threads can hand results back: 1 follows TableThread,
		// 2 follows PageThread and also starts the offline download, 4 hides the spinner and
		// reloads.
		handler = new Handler(){  
			@Override  
			public void handleMessage(Message msg) {  
				if(msg.what == 1){
					HandleTable();
				} else if(msg.what == 2){
					HandlePage();
					DownloadOffLineData();
				} else if(msg.what == 3){
				} else if(msg.what == 4){
					prgWaiting.setVisibility(View.INVISIBLE);
					Page(true);
				}
			}  
		};
		
        // Starts the chain: TableThread loads the table, HandleTable sets up the adapter, and
        // Page(true) fetches the first page.
        new TableThread().start();
        
        SystemUtil.CloseBoard(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){  
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Sends back through PageListReturn so a parent screen receives the count; returning
			// true consumes the key.
			PageListReturn();
			return true;  
		}
		else{
			return super.onKeyDown(keyCode, event);  
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Reloads on every return from a form once the table is known; the first onResume after
		// onCreate is skipped because the table is still null.
		if(table != null){
			Page(true);
		}
	}
	
	public void PageListReturn(){
		if(pid != 0){
			// Example: key name "task" with 3 records gives the result URI
			// "?subcloud=task&count=3".
			Uri uri = Uri.parse(String.format("?subcloud=%s&count=%s", 
				table.getKeyName(), total			));
			Intent data = new Intent(null, uri);
			setResult(Activity.RESULT_OK, data);
		}
		finish();
	}
	
	public void HandleTable(){
		if(table != null){
			// Falls back to the table's own name when the intent gave no title.
			if((title == null)||(title.equals(""))){
				title = table.getTableName();
			}
			txt_title.setText(title);
			// Add is offered only when the table allows it, the screen is not readonly, and rows
			// are not being picked in select mode.
			if((table.CanAdd())&&(!readonly)&&(!"select".equals(mode))){
				btnAdd.setVisibility(View.VISIBLE);
			}else{
				btnAdd.setVisibility(View.INVISIBLE);
			}
			
			setAdapter();
			
			Page(true);
		}
	}
	
	public void SetSearchParam(String key, String value){
		// Stored values are sent only when search_pro is true.
		queryParams.put(key, value);
	}
	
	/**
	 * Rebuilt for each tapped row in action mode; the contact dialog indexes into it by the chosen
	 * item.
	 */
	private List<EventBean> actionList = new ArrayList<EventBean>();
	private void setAdapter(){
		adapter = new CommonListAdapter(this, table, entityList, mode);
		
		recordList.setAdapter(adapter);
		
		recordList.setOnItemClickListener(new OnItemClickListener() {   // 为ListView绑定一个监听器  
            public void onItemClick(AdapterView<?> parent, View view, 
				final int position, long id) {
            	
            	if(mode.equals("select")){
            		// Select mode returns the row's id and title in the result URI and its full
            		// JSON in the "data" extra, then closes.
            		Uri uri = Uri.parse(String.format("?id=%s&key_name=%s", 
            			entityList.get(position).getId(), 
            			entityList.get(position).getTitle()));
        			Intent data = new Intent(null, uri);
        			data.putExtra("data", entityList.get(position).getJsonString());
        			setResult(Activity.RESULT_OK, data);
            		finish();
                }else if(mode.equals("action")){
                	// Actions are added in a fixed order: chat only for user[contact], then call
                	// and SMS for the mobile number, then call for the fixed and short numbers.
                	// Example: a contact with a mobile and a short number gives MSG, CALL, SMS,
                	// CALL.
                	actionList.clear();
    				CloudJsonObject json = entityList.get(position).getJsonObject();
    				if(cloud.equals("user[contact]")){
    					// 4: chat
    					actionList.add(new EventBean(EventBean.MSG, json.getString("key_name")));
    				}
    				String mobile = json.getString("mobile");
    				if((mobile != null)&&(!mobile.equals(""))){
    					// 1: call, 2: sms
    					actionList.add(new EventBean(EventBean.CALL, mobile));
    					actionList.add(new EventBean(EventBean.SMS, mobile));
    				}
    				String telephone = json.getString("fix_num");
    				if((telephone != null)&&(!telephone.equals(""))){
    					actionList.add(new EventBean(EventBean.CALL, telephone));
    				}
    				String short_num = json.getString("short_num");
    				if((short_num != null)&&(!short_num.equals(""))){
    					actionList.add(new EventBean(EventBean.CALL, short_num));
    				}
    				showContactDialog(actionList, json, position); 
                }else{
                	// A dirty row has a cached draft. Confirm opens it as is; cancel removes the
                	// cache record first and then opens the form.
                	if(entityList.get(position).getIsDirty()){
                		Dialog dialog = new AlertDialog.Builder(PageListActivity.this)
                			.setTitle("您有草稿记录未提交")
                			.setMessage("选择“确认”继续编辑草稿，“取消”删除草稿")
                			.setPositiveButton("确认",new DialogInterface.OnClickListener() {
                				public void onClick(DialogInterface dialog, int which) {
                					showPageForm(entityList.get(position));
                				}
                			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                				public void onClick(DialogInterface dialog, int whichButton){
                					CacheUtil.rmvCacheRecord(PageListActivity.this, cloud, entityList.get(position).getId());
                					showPageForm(entityList.get(position));
                				}
                			}).create();
                		dialog.show();
                	}else{
                		showPageForm(entityList.get(position));
                	}
                }
            }
        });
	}
	
	/**
	 * Opens the record in Show mode with request code 0; readonly is passed only when there is a
	 * parent.
	 */
	private void showPageForm(CommonEntity entity){
		Intent intent = new Intent(PageListActivity.this, PageFormActivity.class);
		intent.putExtra("cloud", table.getKeyName());
		intent.putExtra("id", entity.getId());
		intent.putExtra("op", "Show");
		if(pid != 0){
			intent.putExtra("pid",     pid);
			intent.putExtra("pname",   pname);
			intent.putExtra("pcloud",  pcloud);
			intent.putExtra("readonly", readonly);
		}
		startActivityForResult(intent, 0);
	}
	
	/**
	 * Item titles come from the actions list, and the click handler maps the chosen index back
	 * through actionList. Calls dial directly, SMS opens with an empty body, and chat starts
	 * ChatActivity with request code 1.
	 */
	private void showContactDialog(final List<EventBean> actions, final CloudJsonObject json, final int position){
		AlertDialog dialog = new AlertDialog.Builder(PageListActivity.this)
				.setTitle(json.getString("key_name"))
				.setItems(EventBean.getTitles(actions), new DialogInterface.OnClickListener() {
					MyApplication app = (MyApplication) getApplicationContext();
					public void onClick(DialogInterface dialog, int which){
						EventBean action = actionList.get(which);
						if(action.getType() == EventBean.CALL) {				
							Uri uri = Uri.parse("tel:" + action.getValue()); 
		                	Intent it = new Intent(Intent.ACTION_CALL, uri); 
		                	startActivity(it);
		                }else if(action.getType() == EventBean.SMS) {
		                	Uri smsToUri = Uri.parse("smsto:" + action.getValue());
		                	Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		                	intent.putExtra("sms_body", "");
		                	startActivity(intent);
		                }else if(action.getType() == EventBean.EMAIL) {
		                	Intent intent = new Intent(PageListActivity.this, EmailEditActivity.class);
		                	intent.putExtra("send_to", String.format("%s <%s>;", json.getString("key_name"), action.getValue()));
		                	startActivity(intent);
		                }else if(action.getType() == EventBean.MSG) {
		                	Intent intent = new Intent(PageListActivity.this, ChatActivity.class);
		        			intent.putExtra("id", json.getInt("id"));
		        			intent.putExtra("title", json.getString("key_name"));
		        			startActivityForResult(intent, 1);
		                }
					}
				}).show();
	}
	
	public void Page(Boolean reload){
		// 表定义还未取到时无从查询
		if(table == null)
			return;
		
		//防止重复加载
		if( loading==false){
		    loading=true;}else {return;}	
		
		
		// A reload starts over at page 1 with an empty list. Otherwise loading stops once every
		// record is loaded, for example when total is 23 and 23 rows are shown. A total of 0 never
		// stops it.
		if(reload) {
			pageIndex = 1;
			entityList.clear();
		} else if((total>0)&&(total == entityList.size())){
			loading = false;
			return;
		}
		String key_words = "";
		StringBuffer query = new StringBuffer();
		// Search-box pairs are appended without encoding, while the keyword below is URL-encoded
		// with the platform default charset.
		if(search_pro){
			if(searchbox != null){
				key_words = searchbox.GetKeyWords();
			}
			for(Map.Entry<String, String> param : queryParams.entrySet()){
				query.append("&" + param.getKey() + "=" + param.getValue());
			}
		}else{
			key_words = txtKeyword.getText().toString();
		}
		if (key_words != null) {
		    query.append("&key_word=" + URLEncoder.encode(key_words));
		}
		if("select".equals(mode)){
			query.append("&mode=select");
		}
		
		// Example: key name "task", page 2, empty keyword and no default query gives
		// "op=Page&_right=auto&cloud=task&&&key_word=&page=2&rows=10".
		url = "op=Page&_right=auto&cloud=" + table.getKeyName() +
				"&" + default_query + "&" + query.toString() +
				"&page=" + pageIndex + "&rows=" + pageSize;
		// Attach mode lists records without the parent filter.
		if((pid != 0)&&(!mode.equals("attach"))){
			url += "&pid=" + pid + "&pcloud=" + pcloud;
		}
		
		prgWaiting.setVisibility(View.VISIBLE);
		SystemUtil.CloseBoard(this);
		// An offline reload reads the cache synchronously; every other request goes to the server
		// on PageThread.
		if((app.getOffLine())&&(reload)){
			page = LoadOffLineRecord();
			HandlePage();
		}else{
			new PageThread().start();
		}
	}
	
	public void SetOffLine(){
		// Only a real change of state shows the toast and retitles; offline titles are wrapped in
		// brackets.
		if(!app.getOffLine()){
			Toast.makeText(this, "当前处于离线模式", Toast.LENGTH_SHORT).show();
			app.setOffLine(true);
			txt_title.setText("[" + table.getTableName() + "]");
		}
	}
	
	public void SetOnLine(){
		if(app.getOffLine()){
			Toast.makeText(this, "当前处于在线模式", Toast.LENGTH_SHORT).show();
			app.setOffLine(false);
			txt_title.setText(table.getTableName());
		}
	}
	
	public CloudJsonObject LoadOffLineRecord(){
		// Reads the page at the current pageIndex and pageSize from the cache for this table.
		CloudJsonObject page = CacheUtil.pageCacheRecord(PageListActivity.this, 
				    table.getKeyName(), pageIndex, pageSize, "");
		return page;
	}
	
	/**
	 * Last page result, written by PageThread or the offline path and consumed by HandlePage.
	 */
	CloudJsonObject page = null;
	public void HandlePage(){
		loading=false;
		if(page != null){
			// An id above 500 is treated as a failed request: the app goes offline and the same
			// page, since pageIndex has not advanced yet, is reread from the cache.
			if((page.has("id"))&&(page.getInt("id") > 500)){
				SetOffLine();
				page = LoadOffLineRecord();
			}else{
				SetOnLine();
			}
		    total = page.getInt("total");	
		    // Rows are bound into entityList, which Page already cleared on a reload.
		    CloudUtil.BindPage(table, page.getJSONArray("rows"), entityList);
		    if(entityList.size() == 0){
		    	Toast.makeText(this, NO_RECORD, Toast.LENGTH_SHORT).show();
		    }

		    adapter.notifyDataSetChanged();
		    // Advanced only after a page is bound, so the next footer tap asks for the following
		    // page.
		    pageIndex ++;
		    // The loaded rows are passed to CacheUtil.chkCacheRecord only while online.
		    if(!app.getOffLine()){
		        CacheUtil.chkCacheRecord(this, table.getKeyName(), entityList);
		    }
		    PagerUtil.setFooter(footer, total, entityList);
		    prgWaiting.setVisibility(View.INVISIBLE);
		}
	}
	
	public void DownloadOffLineData(){
		// Runs after every server page, but only while online and only for tables flagged offline.
		if((!app.getOffLine())&&(table.getOffLine())){
			new DownloadOffLineThread().start();
		}
	}
	
	private void DownloadOffLineRecord(){
		// The locals below shadow the paging fields. The loop starts with a total of 1000 so that
		// the first request runs, then uses the server's total. Example: total 250 fetches pages 1
		// to 3 and stops because (4-1)*100 is not below 250; a total of 0 stops after page 1.
		CacheUtil.clrCacheRecord(PageListActivity.this, cloud);
		Integer pageSize = 100;
		Integer pageIndex = 1;
		Integer total = 1000;
		// 逐页下载，直到取完服务器所说的全部记录
		for(; (pageIndex - 1) * pageSize < total; pageIndex ++){
			String url = "op=Page&_off_line=true&cloud=" + cloud + 
				"&page=" + pageIndex + 
				"&rows=" + pageSize;
			CloudJsonObject page = CloudUtil.getJSONObject(this, url);
			Integer count = page.getInteger("total", 0);
			total = count;
			if(count != 0){
				CloudJsonArray rows = page.getJSONArray("rows");
				for(int i=0; i<rows.length(); i++){
					CloudJsonObject obj = rows.getJSONObject(i);
					CacheUtil.setCacheRecord(PageListActivity.this, cloud, obj, 0);
				}
			}
		}
	}
	
	
	/**
	 * The request url joins the table key, the row id and the action's own url fragment.
	 */
	public void CallAjax(ActionEntity action, CommonEntity entity, BDLocation loc) {
		prgWaiting.setVisibility(View.VISIBLE);
		String url = "op=Ajax&_type=json&cloud=" + table.getKeyName()
			+ "&id=" + entity.getId() + action.getActionUrl()
;
		// Without a fix, a GPS action is parked and the location listener calls back here with
		// one, taking the else branch.
		if((action.getNeedGps())&&(loc == null)){
			StartLocation();
			tmpAction = action;
			tmpEntity = entity;
		}else{
			String address = "";

			if((loc != null)&&(loc.getAddrStr() != null)){
				address = URLEncoder.encode(loc.getAddrStr());
			}
			if(loc != null){
				// Longitude comes before latitude, and the address is encoded or left empty.
				url += "&gps_params=" + loc.getLongitude() + "," + loc.getLatitude()
					+ "&address=" + address
				;
			}
			// 请求在后台线程中执行，结果回到界面线程处理
			final String ajax_url = url;
			// The request runs off the UI thread and its result is posted back through handler; a
			// reply id of 200 reloads the list.
			new Thread(){
				public void run(){
					final CloudJsonObject result = CloudUtil.getJSONObject(PageListActivity.this, ajax_url);
					handler.post(new Runnable(){
						public void run(){
							prgWaiting.setVisibility(View.INVISIBLE);
							Toast.makeText(PageListActivity.this, result.getString("remark"), Toast.LENGTH_SHORT).show();
							if(result.getInt("id") == 200){
								Page(true);
							}
						}
					});
				}
			}.start();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){   
        super.onActivityResult(requestCode, resultCode, data);
        // Only results whose request code is one of the search box's field keys are forwarded,
        // with their data URI, to fill that field.
        if((searchbox != null)&&(data != null)&&(resultCode == Activity.RESULT_OK)&&(searchbox.queryValue.containsKey(requestCode))){
        	searchbox.SetSearchBox(requestCode, data.getData());
        }
	}
	
	/**
	 * Replaces the entry with the same id in place, or appends it if none matches; the adapter is
	 * not notified here.
	 */
	public void AddSubItems(CommonEntity entity){
		for(int i = 0; i < entityList.size(); i ++){
			if(entityList.get(i).getId().equals(entity.getId())){
				entityList.remove(i);
				entityList.add(i, entity);
				return;
			}
		}
		entityList.add(entity);
	}
	
	/**
	 * Switches to advanced search and reloads from page 1.
	 */
	private OnClickListener searchBoxOnClick = new OnClickListener(){
		public void onClick(View view){
			searchbox.dismiss();
			search_pro = true;
			Page(true);
		}
	};
	
	/**
	 * Empties queryParams and the box's fields without reloading the list.
	 */
	private OnClickListener searchBoxOnClear = new OnClickListener(){
		public void onClick(View view){
			queryParams.clear();
			for(TextView txt : searchbox.queryValue.values()){
				txt.setText("");
			}
			searchbox.txtKeyWords.setText("");
		}
	};
	
	public class MyLocationListener implements BDLocationListener {
        
        /**
         * Null fixes are ignored; the first real fix stops the client and replays the parked
         * action.
         */
        public void onReceiveLocation(BDLocation location) {
            if (location != null){
            	StopLocation();
            	CallAjax(tmpAction, tmpEntity, location);
            	tmpAction = null;
            	tmpEntity = null;
            }
        }
        
	}
	
	public void StartLocation(){
		mLocationClient.start();
	}
	
	public void StopLocation(){
		mLocationClient.stop();
	}
	
	public class TableThread extends Thread{
		public void run(){
			// The field is written before message 1 is sent, so HandleTable sees the loaded table.
			table = CloudUtil.LoadTable(PageListActivity.this, cloud);
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}
	
	public class PageThread extends Thread{
		public void run(){
			// Reads the url that Page set before starting this thread, and stores the reply in
			// page for HandlePage.
			page = CloudUtil.getJSONObject(PageListActivity.this, url);
			Message msg = new Message();
			msg.what = 2;
			handler.sendMessage(msg);
		}
	}
	
	public class DownloadOffLineThread extends Thread{
		public void run(){
			DownloadOffLineRecord();
		}
	}

	/**
	 * Sets the title to the translated "LOADING" text until the table definition arrives.
	 */
	public void InitLocale(){
		LocaleUtil.TransTextView(this, R.id.topbar_title, "LOADING");
	}
}
