/*
 * Lets the user change their password. The username is read from the "userpwd" preferences for
 * display only. The submit button checks the entered values before calling
 * CloudUtil.ChangePassword, and the screen closes only when the call reports success.
 */
package com.lannotix.cloudapps.view;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;

public class PasswordActivity extends BaseActivity {

	TextView txt_username;
	TextView new_password;
	TextView new_password2;
	TextView old_password;
	Button btn_submit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);
		
		SharedPreferences userpwd = getSharedPreferences("userpwd", MODE_PRIVATE);
		
		txt_username = (TextView)findViewById(R.id.txt_username);
		txt_username.setText(userpwd.getString("username", ""));
		old_password = (TextView)findViewById(R.id.txt_old_password);
		new_password = (TextView)findViewById(R.id.txt_new_password);
		new_password2 = (TextView)findViewById(R.id.txt_confirm_password);
		
		btn_submit = (Button)findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				String old = old_password.getText().toString();
				String new1 = new_password.getText().toString();
				String new2 = new_password2.getText().toString();
				
				// Checks run in order and stop at the first failure, each shown as a short toast:
				// old password empty, new password shorter than 8 characters, confirmation
				// different from the new password.
				if(old.equals("")){
					Toast.makeText(PasswordActivity.this, "原密码不能为空", Toast.LENGTH_SHORT).show();
				}
				else if(new1.length()<8){
					Toast.makeText(PasswordActivity.this, "密码长度不能少于8位", Toast.LENGTH_SHORT).show();
				}
				else if(!new1.equals(new2)){
					Toast.makeText(PasswordActivity.this, "两次输入密码不一致", Toast.LENGTH_SHORT).show();
				}
				else {
					// The request is made directly in the click handler. The screen closes only
					// when the returned "id" is 200; otherwise it stays open with the inputs kept.
					CloudJsonObject jReturn = CloudUtil.ChangePassword(PasswordActivity.this, old, new1);
					int resultCode = jReturn.getInt("id");
					if(resultCode==200) finish();
				}
			}
		});
		
		ImageView btnBack = (ImageView)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PasswordActivity.this.finish();
			}
		});
	}
}
