/*
 * Builds one tappable day cell for a calendar strip by inflating a layout and filling a weekday
 * label and a day number from a Date. A null Date turns the cell into a general schedule entry
 * that shows a calendar icon instead of a number. Tapping the cell opens the page list for the
 * schedule cloud, filtered by the cell's date when there is one. The boolean flags only have
 * accessors, and apart from setTodo all display state is set in the constructor.
 */
package com.lannotix.cloudapps.view.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.uitl.ConvertUtil;
import com.lannotix.cloudapps.view.PageListActivity;

import java.util.Date;

public class CalendarCell extends LinearLayout {
	private Date date;
	private boolean isToday;
	private boolean isWeekend;
	private boolean hasTodo;

	private Context context;

	private TextView title;

	public CalendarCell(final Context context, final Date date) {
		super(context);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.calendar_cell, this);

		TextView weekday = (TextView) findViewById(R.id.lab_weekday);
		title = (TextView) findViewById(R.id.lab_title);
		if (date == null) {
			weekday.setText("日程");
			title.setBackgroundResource(R.drawable.calendar);
		} else {
			String[] weekdays = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
			// Date.getDay returns 0 for Sunday through 6 for Saturday, which matches the array
			// order, so a Wednesday (3) shows "周三".
			weekday.setText(weekdays[date.getDay()]);
			title.setText(String.valueOf(date.getDate()));
			// Days 0 and 6 are Sunday and Saturday, so weekends get gray numbers.
			if (date.getDay() == 0 || date.getDay() == 6) {
				title.setTextColor(context.getResources().getColor(R.color.gray));
			}
			// Today is detected by comparing the formatted cell date with the formatted current
			// time, so time of day only matters if that format includes it.
			if (ConvertUtil.DataToString(date).equals(
					ConvertUtil.DataToString(new Date())))
				title.setBackgroundDrawable(context.getResources().getDrawable(
						R.drawable.calendar_today));
		}
		this.date = date;
		// 点击事件
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent it = new Intent(context, PageListActivity.class);
				it.putExtra("cloud", "schedule");
				// The listener reads the constructor's date argument, not the field, so a later
				// setDate does not change the query.
				if (date != null)
					it.putExtra("query", "&handle_entity=*" + "&expire_date="
							+ ConvertUtil.DataToString(date));
				else
					it.putExtra("query", "&handle_entity=*");
				context.startActivity(it);
			}
		});
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public boolean isToday() {
		return isToday;
	}

	public void setToday(boolean isToday) {
		this.isToday = isToday;
	}

	public boolean isWeekend() {
		return isWeekend;
	}

	public void setWeekend(boolean isWeekend) {
		this.isWeekend = isWeekend;
	}

	public boolean isHasTodo() {
		return hasTodo;
	}

	public void setHasTodo(boolean hasTodo) {
		this.hasTodo = hasTodo;
	}

	/**
	 * The count is not used: any call paints white text on an orange background.
	 */
	public void setTodo(Integer count) {
		title.setTextColor(context.getResources().getColor(R.color.white));
		title.setBackgroundColor(context.getResources().getColor(R.color.orange));
	}
}
