/*
 * Builds the Android views for one dynamic form row per field and wires up what happens when a row
 * is tapped. AddFormView is the entry point. It lays out a row with a required-field marker strip,
 * a label-and-value block and optional view and action icons. It picks the value and action
 * widgets by the field's data type, then registers the resulting FormFieldLayout in the caller's
 * map. The Add...Listener helpers attach handlers to the whole row; these report choices back
 * through PageFormActivity methods such as SetFieldValue, SelectEntity and SelectNextFocus, or
 * launch other activities, so those paths need a PageFormActivity as host.
 */
package com.lannotix.cloudapps.uitl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.tool.DateTimePickDialogUtil;
import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.bean.FieldEntity;
import com.lannotix.cloudapps.bean.OptionEntity;
import com.lannotix.cloudapps.bean.TableEntity;
import com.lannotix.cloudapps.view.ImageViewActivity;
import com.lannotix.cloudapps.view.PageFormActivity;
import com.lannotix.cloudapps.view.SignInMapActivity;
import com.lannotix.cloudapps.view.WebviewActivity;
import com.lannotix.cloudapps.view.ui.FormFieldLayout;

import java.util.List;
import java.util.Map;

public class FormUtil {
	/**
	 * Text size for values made by AddFieldValue; as a mutable static, a change affects only views
	 * built after it.
	 */
	public static Integer FieldValueFontSize=16;
	public static Integer FieldTitleFontSize=16;
	
	/**
	 * Returns a full-width strip 1 pixel high for use as a divider; color is a resource id given
	 * to setBackgroundResource, not a raw colour value.
	 */
	static public LinearLayout AddHorizontalLine(Activity ctx,
			int color){
		LinearLayout  layout=new LinearLayout(ctx);
		LayoutParams layout_lp=new LayoutParams(
				LayoutParams.FILL_PARENT,
				1
				);
		
		layout.setLayoutParams(layout_lp);
		layout.setBackgroundResource(color);
		return layout;
	}
	
	/**
	 * Vertical counterpart: 1 pixel wide and a fixed 40 pixels tall, with the same
	 * background-resource rule.
	 */
	static public LinearLayout AddVerticalLine(Activity ctx,
			int color){
		LinearLayout  layout=new LinearLayout(ctx);
		LayoutParams layout_lp=new LayoutParams(
				1,40
				);
		
		layout.setLayoutParams(layout_lp);
		layout.setBackgroundResource(color);
		return layout;
	}
	
	/**
	 * Builds one form row for field and returns its FormFieldLayout after storing it in viewMap
	 * under the field key, so a second field with the same key replaces the first entry. readonly
	 * decides whether editors and action icons are created. value is the shown text, and object,
	 * when given, supplies the matching id under the key plus "_id". For image fields the raw
	 * value is also written into entity.
	 */
	static public FormFieldLayout AddFormView(
			Map<String, FormFieldLayout>viewMap,
			final PageFormActivity ctx,
			TableEntity table,
			final FieldEntity field,
			final CloudJsonObject object,
			final Map<String,String> entity,
			final Boolean readonly,
			String value){
		LinearLayout  layout=new LinearLayout(ctx);
		LayoutParams layout_lp=new LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT
				);
		// Vertical margins keep stacked rows apart.
		layout_lp.setMargins(0, 10, 0, 10);
		layout.setLayoutParams(layout_lp);
		// Created before the children so the label and value views can be handed to it as they are
		// built.
		final FormFieldLayout input=new FormFieldLayout(table,field,layout,ctx,readonly);
		viewMap.put(field.getKeyName(), input);
		
		// Marker strip, 5 pixels wide, coloured red below only for required fields; otherwise it
		// has no background.
		final LayoutParams mark_lp=new LayoutParams(
				5,		
				LayoutParams.FILL_PARENT
				);
		
		// The label and value block gets the screen width minus 70, leaving room for the 5-pixel
		// marker, its own 5-pixel side margins and a 50-pixel icon; e.g. on a 720-pixel screen it
		// is 650 wide and the row totals 715.
		final LayoutParams field_lp=new LayoutParams(
				ctx.getWindowManager().getDefaultDisplay().getWidth()-70,		
				LayoutParams.WRAP_CONTENT
				);
		field_lp.setMargins(5, 5, 5, 15);
		
		final LayoutParams action_lp=new LayoutParams(
				50,		
				LayoutParams.WRAP_CONTENT
				);
		action_lp.gravity=Gravity.CENTER;
		
		final LayoutParams view_lp=new LayoutParams(
				50,
				LayoutParams.WRAP_CONTENT
				);
		view_lp.gravity=Gravity.CENTER;
		
		// Zero width with weights 35 and 65 splits a horizontal block between label and value in
		// that ratio; e.g. a 600-pixel block gives 210 to the label and 390 to the value.
		final LayoutParams title_lp=new LayoutParams(
				0,
				LayoutParams.WRAP_CONTENT,
				35
				);

		final LayoutParams value_lp=new LayoutParams(
				0,
				LayoutParams.WRAP_CONTENT,
				65
				);
		
		
		// valueView is final and set in every branch below; actionView and showView stay null
		// unless a branch builds an icon.
		final  View valueView;
		ImageView actionView=null;
		ImageView showView=null; 
		LinearLayout mark=new LinearLayout(ctx);
		mark.setLayoutParams(mark_lp);
		
		if(field.getNotnull()){
			mark.setBackgroundColor(ctx.getResources().getColor(R.color.button_red));
		}
		layout.addView(mark);
		
		LinearLayout fieldView=new LinearLayout(ctx);
		fieldView.setLayoutParams(field_lp);
		// textarea and html stack the label above a multi-line value; all other types put the two
		// side by side.
		if(field.getDataType().equals("textarea")||
		   field.getDataType().equals("html")){
			fieldView.setOrientation(LinearLayout.VERTICAL);
		}else{
			fieldView.setOrientation(LinearLayout.HORIZONTAL);
		}
		layout.addView(fieldView);
		
			
		
		TextView label=new TextView(ctx);
		label.setText(field.getFieldName()+" : ");
		label.setTextSize(16);
		label.setGravity(Gravity.TOP);
		label.setTextColor(ctx.getResources().getColor(R.color.dark_gray));
		label.setPadding(0, 0, 0, 5);
		// Weighted params only take effect in a horizontal parent, so in the vertical layout the
		// label keeps its default size.
		if(fieldView.getOrientation()==LinearLayout.HORIZONTAL){
			label.setLayoutParams(title_lp);
		}
		fieldView.addView(label);
		
		input.setTitleView(label);
		
		
		// The data type chooses the widget set. Comparisons are exact and case sensitive, and any
		// unlisted type falls through to the plain input branch at the end.
		if(field.getDataType().equals("textarea") ){
			valueView=AddTextarea(ctx, field,readonly,value);
			AddTextAreaListener(ctx,field,readonly,layout,valueView);
			input.setValueView(valueView);
			input.setFieldValue(value);
		}else if(field.getDataType().equals("html")){
			valueView=AddTextarea(ctx, field,readonly,value);
			actionView=AddHtml(ctx, field,readonly,value);
			AddHtmlListener(ctx,field,readonly,layout,valueView,value);
			input.setValueView(valueView);
		}else if(field.getDataType().equals("datetime")||
				field.getDataType().equals("date")){
			valueView=AddFieldValue(ctx, field,readonly,value);
			actionView=AddDateTime(ctx, field,readonly);
			AddDateTimeListener(ctx,field,readonly,layout,valueView);
			input.setValueView(valueView);			
			input.setFieldValue(value);
		}else if(field.getDataType().equals("select")||
				field.getDataType().equals("radio")||
				field.getDataType().equals("checkbox")){
			valueView=AddFieldValue(ctx, field,readonly,value);
			input.setValueView(valueView);
			actionView=AddSelectField(ctx,readonly);
			AddSelectListener(ctx,field,readonly,layout,entity,valueView);
			
			// The id is looked up only when there is a non-empty value and a source object;
			// otherwise the field starts with no id.
			if(value!=null&&!value.equals("")&&object!=null){
				String id=object.getString(field.getKeyName()+"_id");
				input.setFieldValue(value,id);
			}
		}else if(field.getDataType().equals("entity")||
				field.getDataType().equals("entities") ){
			valueView=AddInput(ctx, field,true,value);
			input.setValueView(valueView);
			actionView=AddEntity(ctx,readonly);
			// The review_entity key picks reviewers for this record instead of using the field's
			// foreign cloud.
			if(field.getKeyName().equals("review_entity")){
				AddReviewerListener(ctx,table,field,readonly,layout,entity,valueView);
			}else{
				AddEntityListener(ctx,field,readonly,layout,entity,valueView);
			}
			
			if(value!=null&&!value.equals("")&&object!=null){
				String id=object.getString(field.getKeyName()+"_id");
				input.setFieldValue(value,id);
			}
		}else if(field.getDataType().equals("link") ){
				valueView=AddInput(ctx, field,true,value);
				input.setValueView(valueView);
				actionView=AddEntity(ctx,readonly);
				AddEntityListener(ctx,field,readonly,layout,entity,valueView);
		}else if(field.getDataType().equals("address")){
			valueView=AddFieldValue(ctx, field,readonly,value);
			actionView=AddAddress(ctx,field,readonly);
			AddAddressListener(ctx,field,readonly,layout,entity,valueView);
			input.setValueView(valueView);
			input.setFieldValue(value);
		}else if(field.getDataType().equals("image")){
			final LinearLayout preview =new LinearLayout(ctx);
			LayoutParams preview_lp=new LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT
					);
			preview.setLayoutParams(preview_lp);
			LayoutParams preview_item_lp=new LayoutParams(
					120,
					160
					);			
			actionView=AddImage(ctx,field,readonly,value);
			input.setValueView(preview);
			if(value!=null&&!value.equals("")){
				String[] paths=value.split(",");
				for(String path:paths){
					if(!path.equals(""))
					input.addImageView(path);
				}
				// The raw path list goes into entity so the record map holds the existing images.
				entity.put(field.getKeyName(), value);
			}
			valueView=preview;
			input.setValueView(valueView);
			
		}else if(field.getDataType().equals("file")){
			valueView=AddInput(ctx, field,readonly,value);
			input.setValueView(valueView);
			if(value!=null&&!value.equals("")){
				String url =CloudUtil.GetURL(ctx, "api.do?op=Download&cloud="+table.getKeyName()+"&filename="+value);
				showView=AddFileShow(ctx, table,object,field,entity,readonly,url);
				input.setFieldValue(value);
			}
		}else{
			valueView=AddInput(ctx, field,readonly,value);
			AddInputListener(ctx,field,readonly,layout,entity,valueView);
			input.setValueView(valueView);
			input.setFieldValue(value);
		}
		// Same weight rule as the label: the 65 share is applied only in horizontal layouts.
		if(valueView!=null){
			if(fieldView.getOrientation()==LinearLayout.HORIZONTAL){
				valueView.setLayoutParams(value_lp);
			}
			fieldView.addView(valueView);
		}
		
		// Icons are appended after the label block, view icon first, so a row reads marker,
		// fields, view, action.
		if(showView!=null){
			showView.setLayoutParams(view_lp);
			layout.addView(showView);
		}
		
		if(actionView!=null){
			actionView.setLayoutParams(action_lp);
			layout.addView(actionView);
		}
		
		return input;
	}
		

	/**
	 * Shows value as plain text; its colour follows the field's own read-only flag, green when
	 * editable and gray otherwise.
	 */
	static public View AddFieldValue( 
			final Context ctx,
			FieldEntity field,
			Boolean readonly,
			String value){
		TextView view=new TextView(ctx);
		view.setText(value);
		view.setTextSize(FieldValueFontSize);
		view.setGravity(Gravity.LEFT);
		if(!field.getReadonly()){
			view.setTextColor(ctx.getResources().getColor(R.color.green));
		}else{
			view.setTextColor(ctx.getResources().getColor(R.color.gray));
		}
		
		return view;
	}
	
	/**
	 * For html fields the markup is first reduced to plain text through Html.fromHtml. Text over
	 * 150 characters is cut to its first 100 plus a suffix: e.g. 180 characters become 100 plus
	 * the suffix, while 150 stay whole. A null html value becomes empty; other types keep value as
	 * given.
	 */
	static public View AddTextarea(
			final Context ctx,final
			FieldEntity field, 
			Boolean readonly,String value){
		View view;
		
		if(field.getDataType().equals("html")){
			if(value!=null){
				Spanned span=Html.fromHtml(value);
				if(span!=null){
					value=span.toString();
				}
				if(value.length()>150){
					value=value.substring(0, 100)+"...(查看全文)";
				}
			}else{
				value="";
			}
		}
		// readonly gives a TextView, otherwise a multi-line EditText of at least 5 lines; the
		// listeners rely on this split when they cast to EditText.
		if(readonly){
			TextView txtview=new TextView(ctx);
			txtview.setText(value);
			txtview.setTextSize(16);
			if(!field.getReadonly()){
				txtview.setTextColor(ctx.getResources().getColor(R.color.green));
			}else{
				txtview.setTextColor(ctx.getResources().getColor(R.color.gray));
			}
			view=txtview;
		}else{
			EditText edit=new EditText(ctx);
			edit.setBackgroundResource(R.drawable.edit_text);
			edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			edit.setMinLines(5);
			edit.setSingleLine(false);
			edit.setGravity(Gravity.TOP);
			edit.setTextSize(16);
			edit.setText(value);
			edit.setHint("内容");
			edit.setTextColor(ctx.getResources().getColor(R.color.green));
			view=edit;
		}

		return view;
	}
	

	
	/**
	 * Tapping the row focuses the editor; valueView must be the EditText from AddTextarea, which
	 * holds whenever readonly is false.
	 */
	static public void AddTextAreaListener(final Activity ctx,final
			FieldEntity field,
			Boolean readonly,
			final View view,
			final View valueView){
		if(!readonly){
			view.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					((EditText) valueView).setFocusable(true);
					((EditText) valueView).requestFocus();
				}
			});
		}
	}
	
	/**
	 * The view icon exists only for read-only html with content; editable or empty html gets no
	 * icon.
	 */
	static public ImageView  AddHtml(
			final Context ctx,
			FieldEntity field,Boolean readonly,String value){		
		ImageView btn_show=null;
		if(value!=null&&!value.equals("")
		&&readonly){
			btn_show=new ImageView(ctx);
			btn_show.setImageResource(R.drawable.view_green);			
		}
		
		return btn_show;
	}

	/**
	 * Only a value that is not an EditText, the read-only case, gets handlers. Tapping the row
	 * opens WebviewActivity with the full html passed in here, not the shortened text shown.
	 */
	static public void AddHtmlListener(final Activity ctx,
			FieldEntity field,Boolean readonly,
			final View view,
			final View valueView,
			final String html){
		if(valueView.getClass()!=EditText.class){
			view.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Intent intent=new Intent(ctx,WebviewActivity.class);
					intent.putExtra("title", "查看内容");
					intent.putExtra("html", html);
					ctx.startActivity(intent);				
					
				}
			});
			// Tints the row orange while pressed and white on release or cancel; returning false
			// lets the click listener still fire.
			view.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						view.setBackgroundResource(R.color.orange);
					}else if(event.getAction()==MotionEvent.ACTION_UP||
							event.getAction()==MotionEvent.ACTION_CANCEL){
						view.setBackgroundResource(R.color.white);
					}
					return false;
				}
			});
		}
	}
	
	/**
	 * Picker icon for editable date fields; read-only returns null, and AddFormView then adds no
	 * icon.
	 */
	static public ImageView   AddDateTime(
			Activity ctx,
			FieldEntity field,
			Boolean  readonly){			
		ImageView  btn_select;
		
		if (readonly) {
			btn_select=null;
		}else{
			btn_select=new ImageView(ctx);			
			btn_select.setImageResource(R.drawable.view_green);				
		}
		
		return btn_select;
	}
	
	/**
	 * A tap opens a DateTimePickDialogUtil set up with the data type and select parameter, which
	 * writes into valueView; valueView must be a TextView, as AddFieldValue returns.
	 */
	static public void AddDateTimeListener(final PageFormActivity ctx,
			final FieldEntity field,
			Boolean readonly,
			final View view,
			final View valueView){
		if(!readonly){
	        view.setOnClickListener(new OnClickListener() {			
				public void onClick(View v) {
					DateTimePickDialogUtil dateTimePicKDialog =new DateTimePickDialogUtil(
							ctx,"",
				        		field.getDataType(),
				        		field.getSelectParam());
					dateTimePicKDialog.dateTimePicKDialog((TextView)valueView,field);								
				}
	        });
	        view.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						view.setBackgroundResource(R.color.orange);
					}else if(event.getAction()==MotionEvent.ACTION_UP||
							event.getAction()==MotionEvent.ACTION_CANCEL){
						view.setBackgroundResource(R.color.white);
					}
					return false;
				}
			});
		}
	}
	
	/**
	 * Same icon rule as AddDateTime: null when read-only.
	 */
	static public  ImageView  AddSelectField(
			Activity ctx,
			Boolean  readonly){			
		ImageView select;
		if (readonly) {
			select=null;
		}else{
			select=new ImageView(ctx);
			select.setImageResource(R.drawable.view_green);
		}
		
		return select;
	}
	
	/**
	 * A row tap opens the option dialog in SelectOptionListener, which reads entity at click time
	 * for the current checkbox state.
	 */
	static public void AddSelectListener(final Activity ctx,
			final FieldEntity field,
			Boolean readonly,
			final View view,
			final Map<String,String>entity,
			final View valueView){
		if(!readonly){
	        view.setOnClickListener(new SelectOptionListener(field, ctx, entity));
	        view.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						view.setBackgroundResource(R.color.orange);
					}else if(event.getAction()==MotionEvent.ACTION_UP||
							event.getAction()==MotionEvent.ACTION_CANCEL){
						view.setBackgroundResource(R.color.white);
					}
					return false;
				}
			});
	    }
	}
	
	
	/**
	 * Icon for entity pickers; null in read-only mode.
	 */
	static public ImageView  AddEntity(
			Activity ctx,
			Boolean  readonly){			
		ImageView  select;
		if (readonly) {
			select=null;
		}else{
			select=new ImageView(ctx);
			select.setImageResource(R.drawable.view_green);			
		}
		
		return select; 
	}

	/**
	 * The query is built from entity at tap time, so it reflects values already entered in other
	 * fields. The pick itself is handed to ctx.SelectEntity with the field's foreign cloud.
	 */
	static public void AddEntityListener(final PageFormActivity ctx,
			final FieldEntity field,
			Boolean readonly,
			final View view,
			final Map<String,String>entity,
			final View valueView){
		if(!readonly){
	        view.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					String query=field.getAddParamQuery(entity);
					ctx.SelectEntity(field.getForeignerCloud(),field,query);
				}
	        	
	        });
	        view.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						view.setBackgroundResource(R.color.orange);
					}else if(event.getAction()==MotionEvent.ACTION_UP||
							event.getAction()==MotionEvent.ACTION_CANCEL){
						view.setBackgroundResource(R.color.white);
					}
					return false;
				}
			});
	    }
	}

	/**
	 * Asks for users of the reviewer cloud scoped to this table and record: e.g. table key "task"
	 * and entity id "7" give "_target=task&_id=7", and a missing id is formatted as "null".
	 */
	static public void AddReviewerListener(final PageFormActivity ctx,
			final TableEntity table,
			final FieldEntity field,
			Boolean readonly,
			final View view,
			final Map<String,String>entity,
			final View valueView){
		if(!readonly){
	        view.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					ctx.SelectEntity("user[review]",field,String.format("_target=%s&_id=%s",table.getKeyName(),entity.get("id")));
				}
	        	
	        });
	        view.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						view.setBackgroundResource(R.color.orange);
					}else if(event.getAction()==MotionEvent.ACTION_UP||
							event.getAction()==MotionEvent.ACTION_CANCEL){
						view.setBackgroundResource(R.color.white);
					}
					return false;
				}
			});
	    }
	}

	
	/**
	 * Unlike the other icon builders, this one gets its own click handler, so both the icon and
	 * the row (through AddAddressListener) open the map picker in select mode.
	 */
	static public ImageView  AddAddress(
			final Activity ctx,
			final FieldEntity field,
			Boolean readonly){			
		ImageView  select=null;
		// In read-only mode select stays null and no icon is added.
		if (readonly) {
	}else{
			select=new ImageView(ctx);
			select.setImageResource(R.drawable.view_green);
	        select.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Intent intent=new Intent(ctx,SignInMapActivity.class);
					intent.putExtra("mode","select");
					// The field id, as an int, is the request code, so the map result comes back
					// tagged with this field.
					ctx.startActivityForResult(intent,field.getId().intValue());
				}	        	
	        });
		}
		return select;
	}
	
	/**
	 * Opens the same map picker from the row, with the usual press highlight.
	 */
	static public void AddAddressListener(final Activity ctx,
			final FieldEntity field,
			Boolean readonly,
			final View view,
			final Map<String,String>entity,
			final View valueView){
		if(!readonly){
	        view.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Intent intent=new Intent(ctx,SignInMapActivity.class);
					intent.putExtra("mode","select");
					ctx.startActivityForResult(intent,field.getId().intValue());
				}
	        	
	        });
	        view.setOnTouchListener(new OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						view.setBackgroundResource(R.color.orange);
					}else if(event.getAction()==MotionEvent.ACTION_UP||
							event.getAction()==MotionEvent.ACTION_CANCEL){
						view.setBackgroundResource(R.color.white);
					}
					return false;
				}        	
	        });
	    }
	}
	
	/**
	 * Camera icon for editable image fields; null when read-only.
	 */
	static public ImageView   AddImage(
			Activity ctx,
			FieldEntity field,
			Boolean readonly,
			String value){			
		ImageView  select;
		if (readonly) {
			select=null;
		}else{
			select=new ImageView(ctx);
			select.setImageResource(R.drawable.op_camera);
		}
		
		return select;
	}
	
	
	/**
	 * Download-styled icon that opens value in the image viewer when tapped.
	 */
	static public ImageView AddImageShow(final Activity ctx,final TableEntity table,CloudJsonObject object,FieldEntity field,Map<String,String> entity,Boolean readonly,String value){
		ImageView download=new ImageView(ctx);
		download.setImageResource(R.drawable.download);
    	final String filename=value;
		download.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				ShowImage(ctx,table,filename);
			}
		});
		return download;
		
	}
	
	/**
	 * filename goes straight into the url extra, so it must already be something ImageViewActivity
	 * can load.
	 */
	static public void ShowImage(Activity ctx,TableEntity table,String filename){
		Intent intent=new Intent(ctx,ImageViewActivity.class);
		intent.putExtra("title", "查看图片");
		intent.putExtra("url", filename);
		ctx.startActivity(intent);	
	}
	
	/**
	 * Icon that asks for confirmation before downloading url.
	 */
	static public ImageView AddFileShow(final Activity ctx,final TableEntity table,CloudJsonObject object,FieldEntity field,Map<String,String> entity,Boolean readonly,final String url){
		ImageView download=new ImageView(ctx);
		download.setImageResource(R.drawable.download);
		download.setOnClickListener(new DownloadClickListener(ctx, url));
		return download;
		
	}
	/**
	 * Auto-filled fields are always plain gray text, whatever readonly says: a placeholder when
	 * empty, and otherwise the value on one 200-wide line. Other fields get a 200-wide TextView
	 * when read-only, or a 300-wide single-line EditText whose keyboard action is Done.
	 */
	static public View AddInput(Context ctx,
											FieldEntity field,
											Boolean readonly,
											String value){
		View view=null;
		
		if(field.getAutoFill()!=null){
			//autofill
			if(value==null||value.equals("")){
				TextView txtview=new TextView(ctx);
				txtview.setTextSize(16);
				txtview.setGravity(Gravity.LEFT);
				txtview.setTextColor(ctx.getResources().getColor(R.color.gray));
				txtview.setText("自动生成");
				view=txtview;
			}else{
				TextView txtview=new TextView(ctx);
				txtview.setText(value);
				txtview.setWidth(200);
				txtview.setTextSize(16);
				txtview.setGravity(Gravity.LEFT);
				txtview.setSingleLine(true);
				txtview.setTextColor(ctx.getResources().getColor(R.color.gray));
				view=txtview;
			}
		}else{
			if(readonly){
				//不允许输入的状态
				TextView txtview=new TextView(ctx);
				txtview.setText(value);
				txtview.setWidth(200);
				txtview.setTextSize(16);
				txtview.setGravity(Gravity.LEFT);
				if(!field.getReadonly()){
					txtview.setTextColor(ctx.getResources().getColor(R.color.green));
				}else{
					txtview.setTextColor(ctx.getResources().getColor(R.color.gray));
				}
				view=txtview;
			}else{
				EditText edit=new EditText(ctx);
				edit.setWidth(300);
				edit.setTextSize(16);
				edit.setBackgroundResource(R.drawable.edit_text);
				edit.setHint("内容");
				edit.setGravity(Gravity.LEFT);
				edit.setSingleLine(true);
				edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
				if(field.getReadonly()){
					edit.setTextColor(ctx.getResources().getColor(R.color.gray));
				}else{
					edit.setTextColor(ctx.getResources().getColor(R.color.green));
				}
				edit.setText(value);
				view=edit;
			}
		}
		
		return view;
	}
	 
	static public void  AddInputListener(
			final Activity ctx,
			final FieldEntity field,
			Boolean readonly,
			final View view,
			final Map<String,String> entity,
			final View valueView){
		
		// Only an exact EditText gets handlers, so read-only and auto-filled fields, which are
		// TextViews, are left untouched.
		if(!readonly){
			if(valueView.getClass()==EditText.class){
				// entity fields skip the row tap that would move focus into the editor.
				if(!field.getDataType().equals("entity")){
					view.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View arg0) {
			 				((EditText) valueView).requestFocus();
						}
						
					});
				}	
				
				((EditText)valueView).setOnEditorActionListener(new TextView.OnEditorActionListener() {
					
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean result=false;
						
						// IME_NULL, DONE and NEXT return false, so the editor keeps its default
						// handling; DONE also moves focus to the next field through
						// SelectNextFocus. Any other action returns true and is consumed.
						if(actionId==EditorInfo.IME_NULL
								||actionId==EditorInfo.IME_ACTION_DONE
								||actionId==EditorInfo.IME_ACTION_NEXT){
							
							if(actionId==EditorInfo.IME_ACTION_DONE){
								((PageFormActivity)ctx).SelectNextFocus(field);
							}
						}else{
							result=true;
						}
						return result;
					}
				});				
				
				
		        ((EditText) valueView).setOnFocusChangeListener(new View.OnFocusChangeListener() {
					// Number keyboards are set on gaining focus, for the int and numeric types. On
					// losing focus, the text is pushed to SetFieldValue with a null id, but only
					// when it is non-empty, so clearing a field reports nothing.
					public void onFocusChange(View v, boolean hasFocus) {
						if(hasFocus){
							if(field.getDataType().equals("int")){
								//number
								((EditText) valueView).setInputType(InputType.TYPE_CLASS_NUMBER);
							}else if(field.getDataType().equals("numeric")){
								//number
								((EditText) valueView).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
							}		
						}else{
							if(!((EditText)v).getText().toString().equals("")){
								((PageFormActivity) ctx).SetFieldValue(field, ((EditText)v).getText().toString(), null);
							}
						}
					}
				});
			}
		}
	}
	
	
	/**
	 * Prefers a bundled drawable named by module_code. getIdentifier returns 0 when there is none,
	 * and the icon is then loaded from the server's metro images path.
	 */
	static public void SetModuleIcon(Activity ctx,ImageView view,String module_code){
		int res_id=ctx.getResources().getIdentifier(module_code, "drawable", ctx.getApplication().getPackageName());
		if(res_id>0){
			view.setImageResource(res_id);
		}else{
			String url=CloudUtil.GetURL(ctx,"metro/images/"+module_code+".png");
			CloudUtil.LoadImage(ctx, view, url, null);	
		}
	}
	
	/**
	 * Square brackets become underscores and the name is lowercased before the lookup, e.g.
	 * "user[review]" gives "user_review_"; a null cloud leaves the view as it was.
	 */
	static public void SetCloudIcon(Activity ctx,ImageView view,String cloud){
		if(cloud!=null){
			String s=cloud.replace("[", "_").replace("]", "_").toLowerCase();
			int res_id=ctx.getResources().getIdentifier(s, "drawable", ctx.getApplication().getPackageName());
			if(res_id>0){
				view.setImageResource(res_id);
			}else{
				String icon_url=CloudUtil.GetURL(ctx, "/images/features/"+s+".png");
				CloudUtil.LoadImage(ctx, view, icon_url, null);	
			}
		}
	}
	
	static public void AddButton(){
	}

	// AddSelectListener 的选项选择：select/radio 单选，checkbox 多选(值以逗号连接)
	static class SelectOptionListener implements View.OnClickListener {
		private final FieldEntity field;
		private final Activity ctx;
		private final Map<String, String> entity;

		SelectOptionListener(FieldEntity field, Activity ctx, Map<String, String> entity) {
			this.field = field;
			this.ctx = ctx;
			this.entity = entity;
		}

		/**
		 * Opens a dialog titled with the field name; a clicked index is used to index items, so
		 * names must follow the order of items.
		 */
		@Override
		public void onClick(View v) {
			final List<OptionEntity> items = field.getItems();
			String[] names = CloudUtil.ListToArray(items);
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
					.setTitle("请选择<" + field.getFieldName() + ">");
			// checkbox starts from the comma-separated values stored in entity. Each piece checks
			// every option whose value matches, e.g. "2,5" against option values 1,2,3,5 checks
			// positions 1 and 3.
			if (field.getDataType().equals("checkbox")) {
				// 已选的值
				final boolean[] checked = new boolean[items.size()];
				String value = entity.get(field.getKeyName());
				if (value != null) {
					for (String s : value.split(",")) {
						for (int i = 0; i < items.size(); i++) {
							if (items.get(i).getOptionValue().equals(s))
								checked[i] = true;
						}
					}
				}
				// checked is updated in place by each toggle and read on confirm. Cancel simply
				// drops it, since each click builds a fresh array.
				builder.setMultiChoiceItems(names, checked,
						new DialogInterface.OnMultiChoiceClickListener() {
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								checked[which] = isChecked;
							}
						})
						.setPositiveButton("确认", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								StringBuffer text = new StringBuffer();
								StringBuffer value = new StringBuffer();
								// Names and values are joined in option order, not tap order; with
								// nothing checked, both strings are empty and are still sent.
								for (int i = 0; i < items.size(); i++) {
									if (checked[i]) {
										if (value.length() > 0) {
											text.append(",");
											value.append(",");
										}
										text.append(items.get(i).getOptionName());
										value.append(items.get(i).getOptionValue());
									}
								}
								((PageFormActivity) ctx).SetFieldValue(field, text.toString(), value.toString());
							}
						})
						.setNegativeButton("取消", null);
			} else {
				// Single choice sets the name and value in one step when an item is tapped.
				builder.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						OptionEntity option = items.get(which);
						((PageFormActivity) ctx).SetFieldValue(field, option.getOptionName(), option.getOptionValue());
					}
				});
			}
			builder.show();
		}
	}

	// AddFileShow 的下载按钮：确认后下载文件
	static class DownloadClickListener implements View.OnClickListener {
		private final Activity ctx;
		private final String url;

		DownloadClickListener(Activity ctx, String url) {
			this.ctx = ctx;
			this.url = url;
		}

		/**
		 * Asks for confirmation first; only the positive button starts the download.
		 */
		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(ctx)
					.setMessage("是否下载该文件？")
					.setPositiveButton("确认", new DownloadConfirmListener(ctx, url))
					.setNegativeButton("取消", null)
					.show();
		}
	}

	/**
	 * Runs the confirmed download by passing the stored url to WebUtil.DownloadFile.
	 */
	static class DownloadConfirmListener implements
			DialogInterface.OnClickListener {
		private final Activity ctx;
		private final String url;

		DownloadConfirmListener(Activity ctx,String url) {
			this.ctx=ctx;
			this.url = url;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			WebUtil.DownloadFile(ctx, url);
		
		}

	}
}
