/*
 * Builds a full-width search popup from a table's field list and collects the user's search
 * choices into a map owned by the caller. For each search-enabled field, select, radio, date,
 * datetime and most entity fields get a title plus a tappable panel. Entity fields pointing at
 * department or dirs get nothing, and every other type falls back to the shared keyword box, which
 * is removed when no field needs it. AddFieldAction records each panel's value view in queryValue
 * by field id, so SetSearchBox can fill in a record returned from PageListActivity later. The
 * search and clear buttons simply run the listeners the caller passed in.
 */
package com.lannotix.cloudapps.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tool.DateTimePickDialogUtil;
import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.bean.FieldEntity;
import com.lannotix.cloudapps.bean.TableEntity;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.uitl.DensityUtil;
import com.lannotix.cloudapps.view.PageListActivity;

import java.util.HashMap;
import java.util.Map;

public class SearchBoxDialog extends PopupWindow {

	/**
	 * Kept as an Activity rather than a plain Context because entity panels call
	 * startActivityForResult on it and the panel width is read from its window manager.
	 */
	private Activity context;// activity
	private TableEntity table;// table info

	private View mMenuView;
	
	private LinearLayout layoutSearchbox;
	private LinearLayout layoutKeywords;

	public EditText txtKeyWords;
	private Button btnSearch;
	private Button btnClear;
	private View.OnClickListener searchBoxOnClick;//search event listener
	private View.OnClickListener searchBoxOnClear;//clear event listener

	// search query params and value
	public Map<Integer, TextView> queryValue = new HashMap<Integer, TextView>();
	/**
	 * Supplied by the caller and written in place: option picks and SetSearchBox store values
	 * under the field's key name, so the caller's own map sees them.
	 */
	private Map<String, String> queryParams;

	private Handler handler;

	// constructor
	public SearchBoxDialog(Activity context, TableEntity table,
			View.OnClickListener searchBoxOnClick,
			View.OnClickListener searchBoxOnClear,
			Map<String, String> queryParams) {
		super(context);
		this.context = context;
		this.table = table;
		this.searchBoxOnClick = searchBoxOnClick;
		this.searchBoxOnClear = searchBoxOnClear;
		this.queryParams = queryParams;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.dialog_searchbox, null);

		layoutSearchbox=(LinearLayout) mMenuView.findViewById(R.id.layout_searchbox);
		layoutKeywords = (LinearLayout) mMenuView.findViewById(R.id.layout_keywords);
		txtKeyWords = (EditText) mMenuView.findViewById(R.id.txt_key_words);
		btnSearch = (Button) mMenuView.findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(searchBoxOnClick);
		btnClear = (Button) mMenuView.findViewById(R.id.btn_clear);
		// set the view
		this.setContentView(mMenuView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A focusable popup is needed for the keyword EditText to receive keyboard input.
		this.setFocusable(true);
		// ARGB colour with alpha 0x30 over black, giving a dim translucent backdrop behind the
		// search panel.
		ColorDrawable dw = new ColorDrawable(0x30000000);
		this.setBackgroundDrawable(dw);
		// 触摸点不是菜单,则退出
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// On a finger lift, the popup closes only if the touch x is less than pop_layout's
				// left position. Returning true consumes every touch on the root view.
				int width = mMenuView.findViewById(R.id.pop_layout).getLeft();
				int x = (int) event.getX();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (x < width) {
						dismiss();
					}
				}
				return true;
			}
		});
		btnClear.setOnClickListener(searchBoxOnClear);

		// 显示搜索项
		ShowSearchField();
	}

	// 显示搜索项
	private void ShowSearchField() {
		// Becomes true once any searchable field falls through to the keyword case.
		boolean have_keywords=false;
		// 根据字段数量创建输入框
		for (FieldEntity field : table.getFieldList()) {
			// Fields with search disabled produce no input and do not count toward the keyword
			// box.
			if (field.getSearchEnable() == true) {
				if (field.getDataType().equals("entity")) {
					if (field.getForeignerCloud().equals("department")
							|| field.getForeignerCloud().equals("dirs")) {
						// 部门,目录使用左栏树形选择
					} else {	
						// The title is added before the panel so each label sits directly above
						// its box in layoutSearchbox.
						AddTitle(field);
						AddSelectSearchBox(field);
					}
				} else if (field.getDataType().equals("select")||field.getDataType().equals("radio")) {
					AddTitle(field);
					AddSelectSearchBox(field);
				}else if(field.getDataType().equals("date")||field.getDataType().equals("datetime")){
					AddTitle(field);
					AddDateTimeSearchBox(field);
				} else{
					//有keywords
					have_keywords=true;
				}
			}
		}
		//如果没有关键字,去掉关键字搜索框
		if(!have_keywords)
			layoutSearchbox.removeView(layoutKeywords);
	}
	//显示标题
	public void AddTitle(FieldEntity field){
		LinearLayout.LayoutParams title_lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		title_lp.bottomMargin=10;
		title_lp.topMargin=10;
		TextView title = new TextView(context);
		title.setText(field.getFieldName());
		title.setTextSize(14);
		title.setLayoutParams(title_lp);
		title.setTextColor(context.getResources().getColor(
		R.color.dark_gray));
		layoutSearchbox.addView(title);
	}
	//查询框面板
	public LinearLayout AddFieldPanel(){
		LinearLayout.LayoutParams panel_lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout panel = new LinearLayout(context);
		panel.setLayoutParams(panel_lp);
		panel.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.edit_text));
		return panel;
	}
	
	//查询框值
	public TextView AddFieldValue(){
		// Panel text width is the screen width minus 50 (the arrow's fixed width) minus 160 dp
		// converted to pixels. For example, on a 720-pixel-wide screen that is 670 minus
		// DensityUtil.dip2px(context, 160).
		LinearLayout.LayoutParams value_lp = new LinearLayout.LayoutParams(
				context.getWindowManager().getDefaultDisplay().getWidth() - 50-DensityUtil.dip2px(context, 160),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		value_lp.setMargins(10, 10, 10, 10);
		TextView value = new TextView(context);
		value.setLayoutParams(value_lp);
		value.setTextSize(16);
		value.setTextColor(context.getResources().getColor(
				R.color.green));
		value.setBackgroundResource(R.drawable.search_text);// text need right arrow
		return value;
	}
	
	//查询框箭头
	public ImageView AddFieldAction(final LinearLayout panel,final FieldEntity field,final TextView value){
		// Registering the value view here, keyed by field id, is what lets SetSearchBox find it
		// when a selection comes back from another activity.
		queryValue.put(field.getId(), value);
		//箭头
		LinearLayout.LayoutParams action_lp = new LinearLayout.LayoutParams(
				50,ViewGroup.LayoutParams.WRAP_CONTENT);
		action_lp.setMargins(0, 0, 0, 0);
		action_lp.gravity=Gravity.CENTER;
		ImageView action = new ImageView(context);
		action.setLayoutParams(action_lp);
		action.setImageResource(R.drawable.view_more);
		//设置点击动作
		if (field.getDataType().equals("select")||field.getDataType().equals("radio")) {
				panel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						try {
							// 对话框参数:标题,选项
							String[] items = CloudUtil.ListToArray(field
									.getItems());
							new AlertDialog.Builder(context)
									.setTitle("请选择<" + field.getFieldName() + ">")
									.setItems(items,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													// The index `which` is used against
													// field.getItems(), so the labels passed to setItems
													// must be in that list's order. The option name is
													// shown, while the option value is what goes into
													// queryParams.
													value.setText(field.getItems().get(which).getOptionName());
													queryParams.put(field.getKeyName(), field.getItems()
																	.get(which).getOptionValue());
												}
											}).show();
						} catch (Exception e) {
						}
					}
				});
		}else if(field.getDataType().equals("date")||field.getDataType().equals("datetime")){
			// The date picker receives the value view and the field. The format string is always
			// yyyy-MM-dd, whether the type is date or datetime.
			panel.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
								context, "", field.getDataType(),
								"yyyy-MM-dd");
						dateTimePicKDialog.dateTimePicKDialog(value,field);
					}
			});
		}
		else if(field.getDataType().equals("entity")){
			// The field id doubles as the request code, so the returned result can be matched back
			// to this panel through SetSearchBox.
			panel.setOnClickListener(new View.OnClickListener(){
					public void onClick(View view){
						Intent intent=new Intent(context,PageListActivity.class);
						intent.putExtra("cloud", field.getForeignerCloud());
						intent.putExtra("mode", "select");
						context.startActivityForResult(intent, field.getId());
					}
			});
		}
		panel.setOnTouchListener(new View.OnTouchListener() {				
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN)
					panel.setBackgroundResource(R.color.light_gray);
				else if(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL)
					panel.setBackgroundResource(R.color.white);
				// Returning false lets the click listener still fire after the pressed-colour
				// feedback.
				return false;
			}
		});
		return action;
	}

	//从外部选择数据
	public void SetSearchBox(Integer field_id,Uri uri) {
		// field_id must be the request code of an entity panel built here; otherwise queryValue
		// has no view for it. The uri's id query parameter becomes the search value and key_name
		// becomes the displayed text.
		String id = uri.getQueryParameter("id");
		String key_name = uri.getQueryParameter("key_name");
		FieldEntity field=table.getFieldById(field_id);
		queryParams.put(field.getKeyName(),id);
		TextView valueView=queryValue.get(field_id);
		valueView.setText(key_name);
	}

	// get keywords
	public String GetKeyWords() {
		return txtKeyWords.getText().toString();
	}

	//日期查询框
	public void AddDateTimeSearchBox(FieldEntity field) {
		// The assembly is the same as in AddSelectSearchBox; behaviour differs only through the
		// data-type branch inside AddFieldAction.
		LinearLayout panel=AddFieldPanel();
		TextView value=AddFieldValue();
		ImageView action=AddFieldAction(panel,field,value);
		panel.addView(value);
		panel.addView(action);
		layoutSearchbox.addView(panel);
	}

	//选择查询框
	public void AddSelectSearchBox(FieldEntity field) {
		LinearLayout panel=AddFieldPanel();
		TextView value=AddFieldValue();
		ImageView action=AddFieldAction(panel,field,value);
		panel.addView(value);
		panel.addView(action);
		layoutSearchbox.addView(panel);
	}
}
