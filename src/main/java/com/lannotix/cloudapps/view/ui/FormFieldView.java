/*
 * Displays one form row: the field's label, a text box prefilled with its value, and a more-arrow,
 * with the box disabled when readonly is true. Input restrictions are applied when the box gains
 * focus. When it loses focus, the typed text is passed to PageFormActivity.SetFieldValue, so edits
 * reach the form only through a focus change. The Enter or Next key clears focus, which triggers
 * that write-back. Touching the row tints it orange while pressed.
 */
package com.lannotix.cloudapps.view.ui;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.bean.FieldEntity;
import com.lannotix.cloudapps.view.PageFormActivity;

public class FormFieldView extends LinearLayout {

	/**
	 * Typed as PageFormActivity rather than Context because focus loss calls its SetFieldValue.
	 */
	private PageFormActivity context;
	private FieldEntity field;
	private String value;
	private String value_id;
	private Boolean readonly;

	private TextView labFieldName;
	private EditText txtFieldValue;
	private ImageView btnViewMore;
	private View mkNotNull;

	// 点击动作
	private OnClickListener moreClick = new View.OnClickListener() {
		public void onClick(View view) {
		}
	};

	private OnClickListener fieldClick = new View.OnClickListener() {
		public void onClick(View view) {
		}
	};

	private OnTouchListener fieldTouch = new View.OnTouchListener() {
		public boolean onTouch(View arg0, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				setBackgroundResource(R.color.orange);
			else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL)
				setBackgroundResource(R.color.white);
			// Returning false leaves the touch unconsumed, so the row's click listener still
			// receives it.
			return false;
		}
	};

	// 回车失去焦点
	private TextView.OnEditorActionListener textAction = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_NULL
					|| actionId == EditorInfo.IME_ACTION_NEXT) {
				txtFieldValue.clearFocus();
			}
			// Every editor action is reported as handled, including ones other than Enter and Next
			// that cause no focus change.
			return true;
		}
	};
	// 文本框的输入限制
	private OnFocusChangeListener textFocus = new OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			// The input type is set when focus is gained rather than in the constructor. Types
			// other than int and numeric keep the layout's default input type.
			if (hasFocus) {
				// 根据字段类型设置文本框的输入属性
				if (field.getDataType().equals("int"))
					txtFieldValue.setInputType(InputType.TYPE_CLASS_NUMBER);
				else if (field.getDataType().equals("numeric"))
					txtFieldValue.setInputType(InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			} else {
				// 失去焦点时设置字段值
				context.SetFieldValue(field, ((EditText) v).getText()
						.toString(), null);
			}
		}
	};

	public FormFieldView(PageFormActivity context, FieldEntity field,
			String value, String value_id, Boolean readonly) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.form_field_view, this);
		labFieldName = (TextView) findViewById(R.id.field_name);
		txtFieldValue = (EditText) findViewById(R.id.field_value);
		btnViewMore = (ImageView) findViewById(R.id.view_more);
		mkNotNull = findViewById(R.id.not_null);

		this.context = context;
		this.field = field;
		this.value = value;
		this.value_id = value_id;
		this.readonly = readonly;
		labFieldName.setText(field.getFieldName());
		// 非空字段暂无标识
		if (field.getNotnull()) {
		}
		// 设置字段值
		txtFieldValue.setText(value);
		// 只读时文本框不可编辑
		txtFieldValue.setEnabled(!readonly);

		// 设置监听器
		btnViewMore.setOnClickListener(moreClick);
		this.setOnClickListener(fieldClick);
		this.setOnTouchListener(fieldTouch);
		// Focus listener order matters with textAction: clearing focus on Enter runs the save
		// branch of textFocus.
		txtFieldValue.setOnFocusChangeListener(textFocus);
		txtFieldValue.setOnEditorActionListener(textAction);
	}
}
