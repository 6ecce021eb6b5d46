/*
 * Lets the user set a server host and two ports, stored with a flag in the "userpwd" preferences.
 * The checkbox drives `setButton`: ticking it enables the submit button, and unticking it
 * immediately saves the flag as false and clears `CloudUtil.basepath`. Submitting saves all four
 * values, clears that cache and closes the screen.
 */
package com.lannotix.cloudapps.view;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.uitl.ConvertUtil;

public class ConfigActivity extends BaseActivity {

	EditText txt_host;
	EditText txt_service_port;
	EditText txt_notice_port;
	CheckBox chk_enable;
	Button btn_submit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
	    txt_host = (EditText) findViewById(R.id.txt_host);
	    txt_service_port = (EditText) findViewById(R.id.txt_service_port);
	    txt_notice_port = (EditText) findViewById(R.id.txt_notice_port);
	    chk_enable = (CheckBox) findViewById(R.id.chk_enable);
	    
	    ImageView btnBack = (ImageView) findViewById(R.id.btn_back);	
	    btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	    chk_enable.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	        	setButton(chk_enable.isChecked()); 
	        }
	    });
	    
	    btn_submit = (Button) findViewById(R.id.btn_submit);	
	    btn_submit.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	    		SharedPreferences userpwd = getSharedPreferences("userpwd", MODE_PRIVATE);
	    		String host = txt_host.getText().toString();
	    		Integer sport = ConvertUtil.StringToInteger(txt_service_port.getText().toString());
	    		Integer nport = ConvertUtil.StringToInteger(txt_notice_port.getText().toString());
	    		// Each key is committed on its own edit, so each write finishes before the next
	    		// starts.
	    		userpwd.edit().putString("server_name", host).commit();
	    		userpwd.edit().putInt("server_sport", sport).commit();
	    		userpwd.edit().putInt("server_nport", nport).commit();
	    		userpwd.edit().putBoolean("server_config",true).commit();
	    		// Clearing `basepath` leaves no cached value built from the old settings.
	    		CloudUtil.basepath.clear();
	    		finish();
	        }
	    });
	    
		// 页面前显示结果
	    SharedPreferences userpwd = getSharedPreferences("userpwd", MODE_PRIVATE);
		txt_host.setText(userpwd.getString("server_name", ""));
		// When nothing is saved yet, the fields show 8080 and 8081.
		txt_service_port.setText(String.valueOf(userpwd.getInt("server_sport", 8080)));
		txt_notice_port.setText(String.valueOf(userpwd.getInt("server_nport", 8081)));
		boolean server_config = userpwd.getBoolean("server_config",false);
		chk_enable.setChecked(server_config);
		// This runs after `btn_submit` is assigned. With a saved false it rewrites false and
		// clears `basepath` each time the screen opens.
		setButton(server_config);
	}
	
	/**
	 * Enabled, the button is blue and clickable; disabled, it turns gray and unclickable and the
	 * server flag is persisted as false right away, without waiting for submit.
	 */
	public void setButton(boolean active){
		SharedPreferences userpwd = getSharedPreferences("userpwd", MODE_PRIVATE);
		if (active){
			btn_submit.setBackgroundResource(R.color.blue);
			btn_submit.setEnabled(true);
		}
		else{
			btn_submit.setBackgroundResource(R.color.gray);
    		userpwd.edit().putBoolean("server_config",false).commit();
			btn_submit.setEnabled(false);
			CloudUtil.basepath.clear();
		}	
	}
}
