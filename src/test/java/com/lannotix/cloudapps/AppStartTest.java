package com.lannotix.cloudapps;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.view.ConfigActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void applicationOpensCacheAndConfigShowsSettings() {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		Cursor c = app.getDb().rawQuery("select count(*) from dic_upload", null);
		assertTrue(c.moveToFirst());
		c.close();

		SharedPreferences userpwd = app.getSharedPreferences("userpwd", 0);
		userpwd.edit().putString("server_name", "localhost").putInt("server_sport", 9090).putBoolean("server_config", true).commit();
		ConfigActivity a = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		assertEquals("localhost", ((EditText) a.findViewById(R.id.txt_host)).getText().toString());
		assertEquals("9090", ((EditText) a.findViewById(R.id.txt_service_port)).getText().toString());
		assertEquals("8081", ((EditText) a.findViewById(R.id.txt_notice_port)).getText().toString());
		assertTrue(((CheckBox) a.findViewById(R.id.chk_enable)).isChecked());
	}
}
