/*
 * Builds a main-menu entry for one module record. It shows the record's key_name text and an icon
 * that FormUtil picks from its module_code. Tapping it hands the same module object back to the
 * main activity's ShowModule.
 */
package com.lannotix.cloudapps.view.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.FormUtil;
import com.lannotix.cloudapps.view.PageMainActivity;

public class ModuleMenuItem extends LinearLayout {

	TextView lab_name;
	ImageView img_icon;
	
	/**
	 * Both parameters are final because the anonymous click listener below captures them and uses
	 * them after the constructor returns.
	 */
	public ModuleMenuItem(final PageMainActivity context,final CloudJsonObject module) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.module_menu_item, this);
		
		lab_name = (TextView) findViewById(R.id.lab_name);
		img_icon = (ImageView) findViewById(R.id.img_icon);
		
		lab_name.setText(module.getString("key_name"));

		FormUtil.SetModuleIcon(context, img_icon, module.getString("module_code"));
		
		setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				context.ShowModule(module);
			}
		});
	}
}
