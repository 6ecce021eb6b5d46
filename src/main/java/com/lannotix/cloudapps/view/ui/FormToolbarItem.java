/*
 * Inflates a toolbar entry that shows a subtable's name and its record count. Tapping it asks the
 * owning form activity to open that subtable in "List" mode. The count label can be refreshed
 * later through setCount.
 */
package com.lannotix.cloudapps.view.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.bean.TableEntity;
import com.lannotix.cloudapps.view.PageFormActivity;

public class FormToolbarItem extends LinearLayout {

	TextView lab_subname;
	TextView lab_subcount;
	TableEntity table;
	PageFormActivity context;

	/**
	 * count must not be null, because both here and in setCount its toString call would throw a
	 * NullPointerException.
	 */
	public FormToolbarItem(PageFormActivity context, TableEntity table,Integer count) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated views under this item, which is why the
		// findViewById lookups below can find them.
		inflater.inflate(R.layout.form_toolbar_item, this);
		this.context = context;
		this.table = table;

		lab_subname = (TextView) findViewById(R.id.lab_subname);
		lab_subcount = (TextView) findViewById(R.id.lab_subcount);

		lab_subname.setText(table.getTableName());
		lab_subcount.setText(count.toString());
		
		setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				FormToolbarItem.this.context.ShowSubtableView("List", FormToolbarItem.this.table,null);
			}
			
		});
	}

	public void setCount(Integer count) {
		lab_subcount.setText(count.toString());
	}

}
