/*
 * Shows a dialog with a date picker and a 24-hour time picker, and on confirm writes the picked
 * value into a text view and passes it to the hosting activity. One pattern, fixed in the
 * constructor, is used both to parse the start value and to format the result, so the shown text
 * and the passed value match. dateTimePicKDialog must run before SetDateTime, because it creates
 * the picker fields that the confirm handler reads.
 */
package com.tool;

// 日期/时间选择对话框，按广为流传的开源 DateTimePickDialogUtil 的样子在这里编写
// （方法名 dateTimePicKDialog 保持调用处所用的写法）。

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.bean.FieldEntity;
import com.lannotix.cloudapps.view.PageFormActivity;
import com.lannotix.cloudapps.view.PageListActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimePickDialogUtil {

	private Activity activity;
	private String initDateTime;
	private String dataType;
	private String format;
	private DatePicker datePicker;
	private TimePicker timePicker;
	
	public DateTimePickDialogUtil(Activity activity, String initDateTime, String dataType, String format) {
		this.activity = activity;
		this.initDateTime = initDateTime;
		this.dataType = dataType;
		if(format == null || format.equals("")){
			if("date".equals(dataType))
				format = "yyyy-MM-dd";
			else
				format = "yyyy-MM-dd HH:mm";
		}
		this.format = format;
	}
	
	public AlertDialog dateTimePicKDialog(final TextView inputDate, final FieldEntity field) {
		View dateTimeLayout = activity.getLayoutInflater().inflate(R.layout.common_datetime, null);
		datePicker = (DatePicker) dateTimeLayout.findViewById(R.id.datepicker);
		timePicker = (TimePicker) dateTimeLayout.findViewById(R.id.timepicker);
		if("date".equals(dataType)){
			// The time picker is only hidden for dates. Its hour and minute are still read on
			// confirm, but the default date pattern leaves them out of the result.
			timePicker.setVisibility(View.GONE);
		}
		timePicker.setIs24HourView(true);
		
		// 初始值：传入值，否则控件上的值，否则当前时间
		String text = initDateTime;
		if(text == null || text.equals(""))
			text = inputDate.getText().toString();
		Calendar calendar = Calendar.getInstance();
		try{
			// Text that does not fit the pattern, or is empty, throws here and is ignored, so the
			// calendar keeps the current time. For example, a value written with slashes, parsed
			// against yyyy-MM-dd, opens the dialog on today.
			calendar.setTime(new SimpleDateFormat(format).parse(text));
		}
		catch(Exception ex){
		}
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		
		return new AlertDialog.Builder(activity)
				.setTitle(field.getFieldName())
				.setView(dateTimeLayout)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SetDateTime(inputDate, field);
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}
	
	private void SetDateTime(TextView inputDate, FieldEntity field) {
		Calendar calendar = Calendar.getInstance();
		// Seconds are forced to 0, but milliseconds keep the current instant's value. Neither
		// appears in the formatted result.
		calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
		Date date = calendar.getTime();
		String dateTime = new SimpleDateFormat(format).format(date);
		inputDate.setText(dateTime);
		// 把值交给表单或查询条件
		if(activity instanceof PageFormActivity){
			((PageFormActivity) activity).SetFieldValue(field, dateTime, null);
		}else if(activity instanceof PageListActivity){
			((PageListActivity) activity).SetSearchParam(field.getKeyName(), dateTime);
		}
	}
}
