/*
 * Composes a new mail or edits an existing record, then saves it as a draft or submits it through
 * CloudUtil.SubmitForm. onCreate loads the "mail_record" table definition and calls InitEmail,
 * which fills the fields from the record named by the "id" extra. The add button opens a contact
 * picker, and the chosen contact is appended to the receiver field. Saving keeps the returned id,
 * so later saves modify the same record.
 */
package com.lannotix.cloudapps.view;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.bean.TableEntity;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;

import java.util.HashMap;
import java.util.Map;

public class EmailEditActivity extends BaseActivity {
	MyApplication app;
	/**
	 * While null, Submit adds a record; once set, from the intent or from a successful save,
	 * Submit sends Modify with this id.
	 */
	String id = null;
	ImageView btnAdd;
	Button btnSave;
	Button btnSubmit;
	EditText txtReceiver;
	EditText txtSubject;
	EditText txtBody;
	TableEntity table;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_edit);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		app = (MyApplication) getApplicationContext();

		btnAdd = (ImageView) findViewById(R.id.btn_add);
		btnSave =  (Button) findViewById(R.id.btn_save);
		btnSubmit =  (Button) findViewById(R.id.btn_submit);
		txtReceiver = (EditText) findViewById(R.id.txt_receiver);
		txtSubject = (EditText) findViewById(R.id.txt_subject);
		txtBody = (EditText) findViewById(R.id.txt_body);

		ImageView btnBack = (ImageView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(EmailEditActivity.this, PageListActivity.class);
				intent.putExtra("cloud", "user[contact]");
				intent.putExtra("mode", "select");
				startActivityForResult(intent, 1);
			}
		});
		
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CloudJsonObject obj = Submit("");
				Toast.makeText(EmailEditActivity.this, obj.getString("remark"), Toast.LENGTH_SHORT).show();
				// The response's "id" carries a status code; on 200, "value" holds the record id,
				// so the next Save becomes Modify.
				if (obj.getInt("id") == 200) id = obj.getString("value");
			}
		});

		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CloudJsonObject obj = Submit("submit");
				Toast.makeText(EmailEditActivity.this, obj.getString("remark"), Toast.LENGTH_SHORT).show();
				int result = obj.getInt("id");
				if (result == 200) {
					finish();
				}
			}
		});
		
		// May be null when the server can't be reached; Submit checks for that before sending.
		table = CloudUtil.LoadTable(EmailEditActivity.this, "mail_record");
		InitEmail();
	}
	
	public void InitEmail() {
		id = getIntent().getStringExtra("id");
		if(id != null) {
			CloudJsonObject obj = CloudUtil.getJSONObject(this, "op=Get&cloud=mail_record&id=" + id);
			txtReceiver.setText(obj.getString("send_to"));
			txtSubject.setText(obj.getString("key_name"));
			txtBody.setText(obj.getString("content"));
		}
		
		// A send_to extra overrides the receiver loaded from the record.
		String send_to = getIntent().getStringExtra("send_to");
		if(send_to != null) {
			txtReceiver.setText(send_to);
		}
		MoveToEnd();
	}

	/**
	 * An op_result of "submit" sets review_state 2; anything else, such as the "" from Save, sets
	 * 1.
	 */
	public CloudJsonObject Submit(String op_result) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("send_to", txtReceiver.getText().toString());
		map.put("key_name", txtSubject.getText().toString());
		map.put("content", txtBody.getText().toString());
		map.put("op_result", op_result);
		map.put("direction", "0");
		if (op_result.equals("submit")) {
			map.put("review_state", "2");
		} else {
			map.put("review_state", "1");
		}

		if (table == null) // 打开时没有取到表定义（连不上服务器）
			return CloudJsonObject.JsonError(new Integer[] { 502 });
		String op = "Add";
		if (id != null) {
			op = "Modify";
			map.put("id", id);
		}
		return CloudUtil.SubmitForm(this, op, table, map);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the contact picker; its "data" extra is the chosen row as JSON.
		if(data != null && requestCode == 1) {
			String json = data.getStringExtra("data");
			CloudJsonObject obj = CloudJsonObject.Parse(json);
			String email = obj.getString("email");
			if(email != null) {
				// Appends "name <address>;" after the receivers already entered, so several
				// contacts can be picked in turn.
				txtReceiver.setText(txtReceiver.getText() + String.format("%s <%s>;", obj.getString("key_name"), obj.getString("email")));
				MoveToEnd();
			} else {
				Toast.makeText(EmailEditActivity.this, obj.getString("key_name")+" 未登记邮箱", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Puts the cursor after the last receiver; the Spannable check guards the cast.
	 */
	private void MoveToEnd() {
		CharSequence text = txtReceiver.getText();  
		if (text instanceof Spannable) {  
		    Spannable spanText = (Spannable)text;  
		    Selection.setSelection(spanText, text.length());  
		} 
	}
}
