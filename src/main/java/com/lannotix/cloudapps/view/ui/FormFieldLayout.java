/*
 * Wraps one form field of a PageFormActivity: its outer layout, its title view, its value view,
 * and the field's current text and value. For image fields it also keeps a list of file names.
 * Callers attach the views through setters after construction, then push content with
 * setFieldValue, which updates a TextView or EditText and records both text and value. Image
 * fields that are not read-only get click and touch handlers at construction. These launch the
 * camera or a content picker, using the field id as the request code. addImageView and
 * rmvImageView keep thumbnails and file names at matching indexes.
 */
package com.lannotix.cloudapps.view.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.bean.FieldEntity;
import com.lannotix.cloudapps.bean.TableEntity;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.uitl.SystemUtil;
import com.lannotix.cloudapps.view.ImageViewActivity;
import com.lannotix.cloudapps.view.PageFormActivity;
import com.lannotix.cloudapps.view.WebviewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FormFieldLayout {
	private TableEntity table;//表
	private FieldEntity field;//字段
	private LinearLayout layout;//字段外框
	
	private TextView titleView;//标题view
	private PageFormActivity context;//上下文
	
	/**
	 * value is the stored value and text the displayed one; they differ only when setFieldValue
	 * gets a separate value.
	 */
	private String value = "";
	private String text="";
	/**
	 * Image file names or URLs, in the same order as the thumbnails inside valueView, so that
	 * index lookups line up.
	 */
	private List<String> values=new ArrayList<String>();
	
	private Boolean readonly;
	private View valueView;// 值view
	
	public FormFieldLayout(TableEntity table,FieldEntity field,LinearLayout layout,PageFormActivity context,Boolean readonly){
		this.table=table;
		this.field=field;
		this.context=context;
		this.layout=layout;
		this.readonly=readonly;
		
		
		// readonly is assigned above because AddImageListener reads it, and it must not be null
		// since it is unboxed there.
		if(field.getDataType().equals("image")){
			AddImageListener();	
		}
	}
	
	//显示字段
	public void show(){
		layout.setVisibility(View.VISIBLE);
	}
	//隐藏字段
	public void hide(){
		// INVISIBLE keeps the field's space in the form, unlike GONE.
		layout.setVisibility(View.INVISIBLE);
	}
	
	//----------------------------------getter & setter---------------------
	public TextView getTitleView() {
		return titleView;
	}
	public void setTitleView(TextView titleView) {
		this.titleView = titleView;
	}
	
	public FieldEntity getField() {
		return field;
	}
	public void setField(FieldEntity field) {
		this.field = field;
	}
	public String getValue() {
		return value;
	}
	public String getText() {
		// The exact class comparison means only a plain EditText reports live input; any other
		// view returns the cached text, and valueView must not be null.
		if(valueView.getClass()==EditText.class) {
			EditText edit=(EditText)valueView;
			return edit.getText().toString();
		}
		return text;
	}
	public List<String> getValues() {
		return values;
	}
	public void setValues(List<String> values) {
		this.values = values;
	}
	public Boolean getReadonly() {
		return readonly;
	}
	public void setReadonly(Boolean readonly) {
		this.readonly = readonly;
	}
	public View getValueView() {
		return valueView;
	}
	public void setValueView(View valueView) {
		this.valueView = valueView;
	}
	public LinearLayout getLayout() {
		return layout;
	}
	public void setLayout(LinearLayout layout) {
		this.layout = layout;
	}
	//-------------字段相关方法--------------------
	//赋字段值
	public void setFieldValue(String value){
		// A null value is ignored entirely; otherwise text and value become the same string.
		if(value!=null)
			setFieldValue(value,null);
	}
	//设置字段值-Text,Value
	public void setFieldValue(String text, String value) {
		if (valueView != null) {
			// Other view types, such as the image container, only have the stored text and value
			// updated.
			if (valueView.getClass() == TextView.class) {
				TextView label = (TextView) valueView;
				label.setText(text);
			} else if (valueView.getClass() == EditText.class) {
				EditText edit = (EditText) valueView;
				// Skipping an unchanged setText keeps the cursor in place and avoids firing text
				// watchers again.
				if (!edit.getText().toString().equals(text))
					edit.setText(text);
			}
		}
		// Example: ("Beijing", "bj") stores value "bj", while ("Beijing", null) stores "Beijing"
		// as both text and value.
		if (value != null)
			this.value = value;
		else
			this.value = text;
		this.text = text;
	}
	//设置字段焦点
	public void setFieldFocus(){
		if (valueView.getClass() == EditText.class) {
			EditText edit = (EditText) valueView;
			edit.requestFocus();
			edit.setFocusable(true);
		}
	}
	//添加图片
	public void addImageView(final String filename) {
		// Image fields must use a LinearLayout as their value view, or this cast fails.
		final LinearLayout valueView=(LinearLayout)this.valueView;
		LinearLayout.LayoutParams image_lp = new LinearLayout.LayoutParams(
				120,160);
		final ImageView image = new ImageView(context);
		image.setLayoutParams(image_lp);
		// Remote names get "&preview=true" appended and load through CloudUtil; local paths are
		// decoded downsampled, since only a 120x160 thumbnail is shown.
		if(filename.contains("http://")){
			String url=filename+"&preview=true";
			CloudUtil.LoadImage(context, image, url, null);
		}else{
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inSampleSize = 10; 
			Bitmap bitmap=BitmapFactory.decodeFile(filename, options);
			image.setImageBitmap(bitmap);
		}
		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(context,ImageViewActivity.class);
				intent.putExtra("title", "查看图片");
				intent.putExtra("url",filename);
				// The field id is the request code, so the activity can tell which field the
				// result belongs to.
				context.startActivityForResult(intent, field.getId());
			}
		});

		// Adding to values and to the container together keeps the two indexes aligned for
		// rmvImageView.
		values.add(filename);
		valueView.addView(image);
	}
	//删除图片
	public void rmvImageView(String filename) {
		// indexOf finds the first match, so with duplicate names only the first thumbnail and
		// entry are removed.
		int index=values.indexOf(filename);
		if(index!=-1){
			values.remove(index);
			LinearLayout valueView=(LinearLayout)this.valueView;
			valueView.removeViewAt(index);
			
			// The file at that path is also deleted; the result of delete is ignored.
			File file=new File(filename);
			file.delete();
		}
	}	
	//设置字段提示
	public void setFieldHint(final CloudJsonObject hint) {
		// The hint object must hold "hint"; the title becomes "FieldName: hint".
		titleView.setText(field.getFieldName() + ": " + hint.getString("hint"));
		if (hint.has("link")) {
			titleView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The help page URL combines the table key name with the hint's link
					// parameters.
					String url = "api.do?op=Help&cloud=" + table.getKeyName()
							+ "&" + hint.getString("link");
					Intent intent = new Intent(context, WebviewActivity.class);
					intent.putExtra("url", url);
					intent.putExtra("title", "查看详情");
					context.startActivity(intent);
				}
			});
		}
	}
	//-----------监听器设置-----------------
	//添加图片控件的监听器
	public void AddImageListener(){
		// Read-only fields get no listeners, so no images can be added to them.
		if(!readonly){
			layout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Integer max=field.getMax();
					// A null max means no limit; with max 3 and three images, a toast is shown
					// instead of a picker.
					if(max!=null&&values.size()>=max){
						Toast.makeText(context, field.getFieldName()+"图片数量不能超过"+max, Toast.LENGTH_SHORT).show();
					}else{
						// "photo" opens the camera and stores the returned file name in the
						// activity; any other value opens a content picker for any MIME type.
						if("photo".equals(field.getSelectParam())) {
							context.capture_file_name = SystemUtil.CallCamera(context, field.getId());
						}
						else{
							Intent intent = new Intent();
							intent.setType("*/*");
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.setAction(Intent.ACTION_GET_CONTENT);
							context.startActivityForResult(intent, field.getId());
						}
					}
				}
			});
			layout.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View arg0, MotionEvent event) {
					if(event.getAction()== MotionEvent.ACTION_DOWN)
						layout.setBackgroundResource(R.color.orange);
					else if(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL)
						layout.setBackgroundResource(R.color.white);
					// Returning false lets the click listener still fire after the orange press
					// highlight is reset to white.
					return false;
				}
			});
		}
	}
}
