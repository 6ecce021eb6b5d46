/*
 * A popup that lets the user pick one or several records from a cloud table and writes the choice
 * back into a field of the hosting PageFormActivity. Query stores the field and base query, sizes
 * the multi-select bottom bar and starts TableThread to load the table definition. The handler
 * then runs HandleTable on the UI thread, which binds the adapter and asks for page one. Page
 * builds a request string and starts PageThread, and HandlePage appends the returned rows and
 * refreshes the list and footer. The loading flag, url, page and pageIndex are shared between the
 * UI thread and these worker threads, and Page needs table to be loaded first.
 */
package com.lannotix.cloudapps.view.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.bean.CommonEntity;
import com.lannotix.cloudapps.bean.FieldEntity;
import com.lannotix.cloudapps.bean.TableEntity;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.uitl.DensityUtil;
import com.lannotix.cloudapps.uitl.PagerUtil;
import com.lannotix.cloudapps.uitl.SystemUtil;
import com.lannotix.cloudapps.view.BarCodeActivity;
import com.lannotix.cloudapps.view.PageFormActivity;
import com.lannotix.cloudapps.view.adapter.CommonListAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntitySelectDialog extends PopupWindow {
    private View SelectView;  
    private ListView recordList;
    private LinearLayout viewToolbar;
    private TextView txt_title;
    private EditText txt_search;
    private View footer;  
    private ImageView btnSearch;
    private PageFormActivity context;
    private TableEntity table;
    private String cloud;
    private ImageView btnAdd;
    private FieldEntity field;
    private String url;
    /**
     * Set in Page and cleared only in HandlePage, so any Page call made while a request is in
     * flight is ignored.
     */
    private Boolean loading = false;
    private String mode= "list";
    private Boolean multi=false;
    private View viewBottom;
    private EditText txtEntities;
    private SearchBoxDialog searchbox;
    private Button btnSelect;
    /**
     * Maps entity id to title for multi-select; because it is a HashMap, a repeated tap on the
     * same record adds nothing, and the output order is not the tap order.
     */
    private Map<Integer,String> selectEntities = new HashMap<Integer,String>();
    String default_query ="";
    private MyApplication app;

    private List<CommonEntity> entityList= new ArrayList<CommonEntity>();
    private Map<String, String> queryParams = new HashMap<String,String>();     
    /**
     * One-based page number sent to the server; Page(true) resets it to 1 and HandlePage adds one
     * after each response, so it always holds the next page to fetch.
     */
    private Integer pageIndex = 0;
    private Integer pageSize = 10;
    private Integer total =0;
    private Integer totalPage = 0;
    
    /**
     * Message 1 means the table has loaded and message 2 means a page has loaded; both are handled
     * on the thread that built the dialog, so the views can be touched there.
     */
    @SuppressLint("HandlerLeak")
	private Handler handler;
	ProgressBar prgWaiting;
	CloudJsonObject page = null;
    
    private CommonListAdapter adapter;   
    OnClickListener btnScanOnClick=new OnClickListener() {  
        @Override  
        public void onClick(View v) {  
        	Intent it = new Intent(context, BarCodeActivity.class);// 新窗口名称
        	// Request code 10000 marks a scan; the result goes to the hosting activity, not to
        	// this dialog.
        	context.startActivityForResult(it,10000);
        }  
    }; 
    
    
    OnClickListener btnAddOnClick=new OnClickListener() {  
        @Override  
        public void onClick(View v) {  
        	Intent it = new Intent(context, PageFormActivity.class);// 新窗口名称
        	it.putExtra("op", "Add");
        	it.putExtra("cloud", cloud);
        	it.putExtra("mode","select");
        	// The field id is used as the request code, so the new record's result reaches the
        	// activity tagged with this field; the popup closes right away.
        	context.startActivityForResult(it,field.getId());
        	dismiss();
        }  
    }; 
    
    public EntitySelectDialog(PageFormActivity context) {
        super(context);
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SelectView = inflater.inflate(R.layout.dialog_select_entity, null); 
        setContentView(SelectView);
      //设置窗口的大小  
        this.setWidth(LayoutParams.FILL_PARENT);  
        this.setHeight(LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        // 设置窗体消失动画
        this.setAnimationStyle(R.style.dialogWindowAnim);
        // 实例化一个ColorDrawable
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        viewBottom = (RelativeLayout) SelectView.findViewById(R.id.bottombar);
        btnSelect= (Button) SelectView.findViewById(R.id.btn_select);
        txtEntities= (EditText) SelectView.findViewById(R.id.txt_entities);
        txt_title=(TextView) SelectView.findViewById(R.id.topbar_title);
        txt_search = (EditText)SelectView.findViewById(R.id.txt_search);
        btnSearch = (ImageView) SelectView.findViewById(R.id.btn_search);
        recordList = (ListView) SelectView.findViewById(R.id.page_list);
        prgWaiting = (ProgressBar) SelectView.findViewById(R.id.prg_loading);
        viewToolbar = (LinearLayout) SelectView.findViewById(R.id.view_toolbar);
        btnScan = (ImageView) SelectView.findViewById(R.id.btn_scan);
        btnScan.setOnClickListener(btnScanOnClick); 
        btnAdd= (ImageView) SelectView.findViewById(R.id.btn_add);
        btnAdd.setOnClickListener(btnAddOnClick);
        // Handler() binds to the Looper of the constructing thread, so the dialog must be built on
        // the UI thread for the worker messages to land there.
        handler = new Handler() {  
            @Override  
            public void handleMessage(Message msg) {  
                if (msg.what == 1) {  
                	HandleTable();
                }  
                if (msg.what == 2) { 
                	HandlePage();
                }

            }  
        };  
        btnSearch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SystemUtil.CloseBoard(context, txt_search);
				Page(true); 
			}
		});
        txt_search.setOnKeyListener(new OnKeyListener() {  
            @Override  
            public boolean onKey(View v, int keyCode, KeyEvent event) {  
                // onKey fires for both key down and key up of Enter, so Page(true) can be called
                // twice; the loading flag drops the second call while the first is running.
                // Returning false lets the EditText handle the key as well.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {  
                	SystemUtil.CloseBoard(context, txt_search);
                	Page(true);    
                }  
                return false;  
            }  
        });
        btnSelect.setOnClickListener(MultiSelectListener); 
        footer = context.getLayoutInflater().inflate(R.layout.page_more, null);  
        footer.setOnClickListener(new OnClickListener() {  
            @Override  
            public void onClick(View v) {    
                // 增加页数  
            	Page(false);
            }  
        });  
        recordList.addFooterView(footer); 
        // Sets the footer's first state while total is 0 and the list is empty.
        PagerUtil.setFooter(footer,total,entityList);
        
    }
    
    /**
     * Must be called after construction and before paging: an "entities" field turns on
     * multi-select and shows the 56dp bottom bar, and any other type collapses the bar to height
     * 0.
     */
    public void Query(FieldEntity field,String cloud, String query){
    	this.cloud = cloud;
    	default_query=query;
    	this.field=field;
    	if (field.getDataType().equals("entities")){
    		multi=true;
    		viewBottom.getLayoutParams().height = DensityUtil.dip2px(context, 56);
    	}else{
    		multi=false;
    		viewBottom.getLayoutParams().height = 0;
    	}
    	(new TableThread()).start();
    }
    
    public class TableThread extends Thread { 
        /**
         * Loads the table definition off the UI thread and hands control back through message 1.
         */
        public void run() {  
            table = CloudUtil.LoadTable(context,cloud);
            Message msg = new Message();  
            msg.what = 1;  
            handler.sendMessage(msg);  
        }  
    }
    
    public void HandleTable(){
    	// Without a table only the add button is hidden; no adapter is set and no page is
    	// requested.
    	if (table ==null){
    		btnAdd.setVisibility(View.INVISIBLE);
    	}else{
    		if (!table.CanAdd()){
        		btnAdd.setVisibility(View.INVISIBLE);
        	}
			txt_title.setText(table.getTableName());
			setAdapter();
			Page(true);
    	}
    }
    
    private void setAdapter(){
    	adapter = new CommonListAdapter(context,table,entityList);
    	recordList.setAdapter(adapter);
    	recordList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CommonEntity entity = entityList.get(position);
				// "entity" and "link" fields take the record's title and id and then close.
				// "entities" fields collect the record and keep the popup open. Any other type
				// closes without setting a value.
				if (field.getDataType().equals("entity") || field.getDataType().equals("link")){
					context.SetFieldValue(field,entity.getTitle(),entity.getId().toString());
				}else if (field.getDataType().equals("entities")){
					if (!selectEntities.containsKey(entity.getId())){
						selectEntities.put(entity.getId(), entity.getTitle());
						// Titles are joined with ", ", so picking A then B shows "A, B, ".
						txtEntities.setText(txtEntities.getText()+entity.getTitle()+", ");
					}
					return;
				}
				dismiss();
			}
		});
    }
    
    public void Page(Boolean reload){
    	if (!loading){
    		loading = true;
    		if (reload){
    			// A reload clears the shared entityList at once, but the adapter is only notified
    			// in HandlePage.
    			pageIndex =1;
    			entityList.clear();
    		}
    		StringBuffer query = new StringBuffer();
			String key_words= txt_search.getText().toString();
			if (key_words!=null){
				// The one-argument encode uses the platform default charset; the queryParams
				// values below are appended as they are.
				query.append( "&key_word=" + URLEncoder.encode(key_words) ) ;
			}
	    	for (Map.Entry<String, String> param: queryParams.entrySet()) {
	    		query.append( "&" +param.getKey() + "=" + param.getValue()) ;
			}
	    	if ("select".equals(mode)){
	    		query.append( "&mode=select" ) ;
        	}
	        
            // For example, key name "orders", default_query "a=1", keyword "x" and page 1 give
            // "op=Page&_right=auto&cloud=orders&a=1&&key_word=x&page=1&rows=10", since query
            // already starts with "&".
            url = "op=Page&_right=auto&cloud="+table.getKeyName()
    				+"&"+default_query
    				+"&"+query.toString()
    				+ "&page=" + pageIndex + "&rows=" + pageSize ;
            prgWaiting.setVisibility(View.VISIBLE);
            (new PageThread()).start();
    	}
    }

    public void SetKeyword(String keyword){
        // Setting the text and reloading goes through the same loading guard as a manual search.
        txt_search.setText(keyword);
        Page(true);
    }

    public class PageThread extends Thread { 
        public void run() {  
        	// Writes the shared page field, which HandlePage reads only after message 2 arrives.
        	page = CloudUtil.getJSONObject(context,url);
        	Message msg = new Message();  
            msg.what = 2;  
            handler.sendMessage(msg); 
        }  
    }
    
    public void HandlePage(){
    	loading = false;
    	if (page!=null){
			// total feeds PagerUtil.setFooter with the list size to decide how the "more" footer
			// shows; rows are appended, not replaced, so the list grows page by page.
			total = page.getInt("total");
			pageIndex+=1;
			CloudUtil.BindPage(table,page.getJSONArray( "rows"),entityList);
			// Checked after appending, so the toast only shows when the whole list is empty, not
			// when a later page adds nothing.
			if (entityList.size()==0){
				Toast.makeText(context, "查询不到记录", Toast.LENGTH_SHORT).show();
			}
			adapter.notifyDataSetChanged();
			PagerUtil.setFooter(footer,total,entityList);
			prgWaiting.setVisibility(View.INVISIBLE);
    	}
    }
    private ImageView btnScan;

    OnClickListener MultiSelectListener = new OnClickListener() {

		public void onClick(View view) {
			// ids starts and ends with a comma: ids 3 and 7 with titles A and B give ",3,7," and
			// "A, B, " (in map order). The selection is then cleared so the next opening starts
			// empty.
			String ids = ",";
			String names = "";
			for(Map.Entry<Integer, String> item : selectEntities.entrySet()){
				ids += item.getKey()+",";
				names +=item.getValue() +", ";
			}
			context.SetFieldValue(field,names,ids);
			txtEntities.setText("");
			selectEntities.clear();
			dismiss();
		}
    };
    
}
