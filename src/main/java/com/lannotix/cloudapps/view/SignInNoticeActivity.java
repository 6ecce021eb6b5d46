/*
 * Reminder screen for attendance sign-in, sharing the "attendance_remaind_time" preference with
 * NoticeUtil. Signing in writes 0 as that time and opens SignInMapActivity. Each delay button
 * cancels the current notice and stores a later reminder time. Cancel calls
 * NoticeUtil.CancelAttendanceNotice and leaves the stored time unchanged. Every choice closes the
 * screen.
 */
package com.lannotix.cloudapps.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.uitl.NoticeUtil;

import java.util.Date;

public class SignInNoticeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in_notice);
		
		Button btnSignIn = (Button)findViewById(R.id.btn_sign_in);
		btnSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences userpwd = getSharedPreferences("userpwd", MODE_PRIVATE);
				// commit() writes synchronously, so the cleared time is stored before the map
				// screen starts.
				userpwd.edit().putLong("attendance_remaind_time", 0).commit();

				Intent intent = new Intent(SignInNoticeActivity.this ,SignInMapActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		Button btnDelayFive = (Button)findViewById(R.id.btn_delay_five);
		Button btnDelayTen = (Button)findViewById(R.id.btn_delay_ten);
		Button btnDelayFifteen = (Button)findViewById(R.id.btn_delay_fifteen);
		Button btnDelayThirty = (Button)findViewById(R.id.btn_delay_thirty);
		Button btnCancel = (Button)findViewById(R.id.btn_cancel);

		btnDelayFive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DelayNotice(5);
			}
		});
		btnDelayTen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DelayNotice(10);
			}
		});
		btnDelayFifteen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DelayNotice(15);
			}
		});
		btnDelayThirty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DelayNotice(30);
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NoticeUtil.CancelAttendanceNotice(SignInNoticeActivity.this);
				SignInNoticeActivity.this.finish();
			}
		});
	}
	
	/**
	 * Stores the current time plus minutes as epoch milliseconds. At 10:50 a delay of 15 gives
	 * 11:05, because Date carries minutes past 59 into the hour. The value is committed before the
	 * toast and finish().
	 */
	private void DelayNotice(int minutes){
		NoticeUtil.CancelAttendanceNotice(SignInNoticeActivity.this);
		SharedPreferences userpwd = getSharedPreferences("userpwd", MODE_PRIVATE);
		Date time = new Date();
		time.setMinutes(time.getMinutes()+minutes);
		userpwd.edit().putLong("attendance_remaind_time", time.getTime()).commit();
		Toast.makeText(SignInNoticeActivity.this, "系统将延时"+minutes+"分钟提醒", Toast.LENGTH_LONG).show();
		finish();
	}

}
