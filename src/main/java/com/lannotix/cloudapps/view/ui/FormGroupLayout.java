/*
 * Shows one collapsible section of a record form: a title bar whose tap toggles a body holding
 * either field views or a list of related records. loadSubData or loadData picks the table and
 * list adapter, then reload fetches rows on a LoadThread and hands them back through the handler,
 * where handleData binds them and sizes the list. The load flag makes the fetch happen once per
 * successful load when the section is expanded, and count stops a subtable section with no rows
 * from expanding.
 */
package com.lannotix.cloudapps.view.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.bean.CommonEntity;
import com.lannotix.cloudapps.bean.ServerEntity;
import com.lannotix.cloudapps.bean.SubtableEntity;
import com.lannotix.cloudapps.bean.TableEntity;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.uitl.DensityUtil;
import com.lannotix.cloudapps.uitl.FormUtil;
import com.lannotix.cloudapps.view.PageFormActivity;
import com.lannotix.cloudapps.view.adapter.CommonListAdapter;
import com.lannotix.cloudapps.view.adapter.OpRecordAdapter;

import java.util.ArrayList;
import java.util.List;

public class FormGroupLayout extends LinearLayout {

	/**
	 * Set by both load methods; while count is zero it makes a title tap show a toast instead of
	 * expanding.
	 */
	private boolean isSubtableLayout = false;
	public TableEntity table;
	public SubtableEntity subtable;
	private List<CommonEntity> entityList = new ArrayList<CommonEntity>();
	private boolean expand = false;
	/**
	 * True only after a list fetch succeeds, so later expansions in setFocus skip reload.
	 */
	private boolean load = false;
	private Integer tag = 0;
	/**
	 * Row count shown in the title; changed only through setCount.
	 */
	private Integer count = 0;

	private LinearLayout group_layout,field_layout;
	private RelativeLayout group_toolbar;
	private TextView group_title;
	private ImageView icon_state,btn_add,btn_fast_add;
	private ListView recordList;
	private PageFormActivity context;
	private Handler handler;
	private CloudJsonObject listResult;
	private BaseAdapter adapter;
	private boolean readonly;
	private String keyName;
	private String title;

	public FormGroupLayout(final PageFormActivity context,final String keyName,final Integer tag,final String title,boolean expand) { 
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.form_group, this);

		group_layout = (LinearLayout) findViewById(R.id.group_layout);
		group_toolbar = (RelativeLayout) findViewById(R.id.group_toolbar);
		group_title = (TextView) findViewById(R.id.group_title);
		icon_state = (ImageView) findViewById(R.id.icon_state);
		btn_add = (ImageView) findViewById(R.id.btn_add);
		btn_fast_add = (ImageView) findViewById(R.id.btn_fast_add);
		// The add button stays hidden until a load method finds the table editable and addable.
		btn_add.setVisibility(INVISIBLE);
		
		field_layout = (LinearLayout) findViewById(R.id.field_layout);
		recordList = (ListView) findViewById(R.id.page_list);
		// The record list is detached until the first fetch returns, so a section without data
		// shows no empty list.
		field_layout.removeView(recordList);
		this.keyName = keyName;
		this.title = title;
		this.expand = expand;
		this.context = context;
		this.tag = tag;
		// Without a title the toolbar, and with it the toggle and add buttons, is removed, so the
		// section can then be opened only through setFocus.
		if(title == null){
			group_layout.removeView(group_toolbar);
		}
		group_title.setText(title);
		group_title.setOnClickListener(new OnClickListener() { 
		@Override
					public void onClick(View v) {
						if(count == 0 && isSubtableLayout){
							Toast.makeText(context, "无数据记录", Toast.LENGTH_SHORT).show();
						}else{
							if(FormGroupLayout.this.expand){
								FormGroupLayout.this.expand = false;
								group_layout.removeView(field_layout);
							}else{
								setFocus();
							}
							changeIconState();
						}
					}

				});
		btn_add.setOnClickListener(new OnClickListener() { 
			@Override
						public void onClick(View v) {
								addRecord();
						}

					});
		btn_fast_add.setOnClickListener(new OnClickListener() { 
			@Override
						public void onClick(View v) {
							fastAddRecord();
						}

					});
		// Created on the constructing thread, so handleMessage runs there; LoadThread posts what 1
		// so the fetched result is applied to views on that thread.
		handler = new Handler() { 
			@Override
					public void handleMessage(Message msg) { 
						if(msg.what==1){
							handleData();
						}
						
					}
			};
			changeIconState();
	}
	
	private void changeIconState(){
		if(expand){
			icon_state.setImageResource(R.drawable.icon_close);
		}else{
			icon_state.setImageResource(R.drawable.icon_open);
		}
	}
	
	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	/**
	 * Only the one-argument addView is redirected into the body; the inflater and the other
	 * overloads still add to this layout itself.
	 */
	@Override
	public void addView(View child) {
		field_layout.addView(child);
	}
	
	/**
	 * Expanding re-attaches the body if a collapse removed it, and fetches records only when a
	 * table is set and not yet loaded; an already expanded section is left unchanged.
	 */
	public void setFocus(){
		if(!expand){
			expand = true;
			if(field_layout.getParent() == null)
				group_layout.addView(field_layout);
			if(table != null){
				if(!load)
					reload();
			}
		}
	}
	
	public void addRecord(){
		context.ShowSubtableView("Add", table,null);
	}
	
	public void fastAddRecord(){
		context.ShowFastAdd("Fast",subtable);
	}
	
	public void loadSubData(SubtableEntity subtable,boolean readonly){
		isSubtableLayout = true;
		this.subtable = subtable;
		if(subtable.getTable() == null){
			subtable.setTable(CloudUtil.LoadTable(context,subtable.getKeyName()));
		}
		this.table = subtable.getTable();
		this.readonly = readonly;
		// The fast-add button additionally needs a group field on the subtable.
		if(!readonly && this.table.CanAdd()){
			btn_add.setVisibility(VISIBLE);
			if(this.subtable != null && this.subtable.getGroupField() != null)
				btn_fast_add.setVisibility(VISIBLE);
		}
		setAdapter(this.table);
	}
	
	public void loadData(TableEntity table,boolean readonly){
		isSubtableLayout = true;
		this.table = table;
		this.readonly = readonly;
		if(!readonly && this.table.CanAdd()){
			btn_add.setVisibility(VISIBLE);
			if(this.subtable != null && this.subtable.getGroupField() != null)
				btn_fast_add.setVisibility(VISIBLE);
		}
		setAdapter(this.table);
	}
	
	/**
	 * Nothing is fetched while the form has no current object, since every query needs its id.
	 */
	public void reload() {
		if(context.object != null)
			new LoadThread().start();
	}

	private class LoadThread extends Thread {
		public void run() {
			if(table == null)
				return;
			// A table without field definitions is loaded in full first so rows can be bound to
			// its fields.
			if(table.getFieldList().size() == 0)
				table = CloudUtil.LoadTable(context,table.getKeyName());
			// Operation records and attachments are filtered by the parent table name and record
			// id; any other table is filtered by parent id and parent cloud, e.g. record 7 of
			// table order gives "&pid=7&pcloud=order".
			String query = null;
			if(table.getKeyName().equals("op_record")){
				query = String.format("&table_name=%s&record_id=%d", context.table.getKeyName(),context.object.getInt("id")); 
			}else if(table.getKeyName().equals("attachment_record")){
				query = String.format("&table_name=%s&entity_id=%d", context.table.getKeyName(),context.object.getInt("id"));
			}else{
				query = String.format("&pid=%d&pcloud=%s", context.object.getInt("id"),context.table.getKeyName());
			}
			// listResult is shared with handleData: written here off the UI thread and read there
			// only after the message arrives.
			listResult = CloudUtil.getJSONObject(context,"op=List&_right=auto&cloud=" + table.getKeyName() + query);
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}
	
    private void handleData() {
    	if(recordList.getParent() == null)
    		field_layout.addView(recordList);
		if(listResult != null && !listResult.has("id")){
			// 取到列表后才算已加载，失败时下次展开重新加载
			load = true;
			// Rows replace the previous contents, so a reload does not append duplicates.
			entityList.clear(); 
		  	CloudUtil.BindPage(table, listResult.getJSONArray("rows"), entityList); 
		  	adapter.notifyDataSetChanged();

		  	ViewGroup.LayoutParams params = recordList.getLayoutParams(); 
		  	// The list gets a fixed height of 75dp per row, e.g. 4 rows give 300dp converted to
		  	// pixels, so its height grows with the row count.
		  	params.height = DensityUtil.dip2px(context, 75) * entityList.size();
		  	recordList.setLayoutParams(params);
		  	setCount(entityList.size());
		}
		
    }

	public void setCount(Integer count) {
		this.count = count;
		// The title then reads, for example, "Contacts : 3".
		this.group_title.setText(title + " : " + count);
	}
    
	/**
	 * Operation records get their own adapter; both adapters read the shared entityList that
	 * handleData refills.
	 */
	private void setAdapter(TableEntity table){
		if(table.getKeyName().equals("op_record")){
			adapter = new OpRecordAdapter(context, table, entityList);
		}else{
			adapter = new CommonListAdapter(context, table, entityList);
		}
		recordList.setAdapter(adapter);
		recordList.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps on operation-record rows do nothing.
				if(!"op_record".equals(FormGroupLayout.this.table.getKeyName())){
						selectAction(position);
				}
			}
		});
	}
	
    private void selectAction(int pos) {
    	// Attachment rows open the stored file through the FS server's Download URL built from the
    	// row's key_name; other rows open the subtable record by its id.
    	if(table.getKeyName().equals("attachment_record")){
    		ServerEntity fs = CloudUtil.BasePath(context, "FS");
    		String url = fs.toVisitUrl() + "/api.do?op=Download&cloud=" + context.table.getKeyName() + "&filename=" + entityList.get(pos).getJsonObject().getString("key_name");
			FormUtil.ShowImage(context, table, url);
    	}else{
    		context.ShowSubtableView("Show", table,entityList.get(pos).getId());
    	}
    }
}
