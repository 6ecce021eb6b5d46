/*
 * Robolectric tests for attendance against the stub server. They cover map sign-in near and far
 * from the seeded sign-in point, photo sign-in and picture follow-ups, and choosing a position for
 * a form. They also cover snoozing the reminder and periodic location reports that are kept
 * locally while the server is unreachable. Locations are injected through the shadow
 * LocationManager by fix(), and camera results are faked by shoot(). Outcomes are checked by
 * querying the server through CloudUtil.getJSONObject, or by reading preferences, notifications,
 * the cache list or the local database.
 */
package com.lannotix.cloudapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.service.AttendanceService;
import com.lannotix.cloudapps.uitl.CacheUtil;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.uitl.NoticeUtil;
import com.lannotix.cloudapps.uitl.SystemUtil;
import com.lannotix.cloudapps.view.PageFormActivity;
import com.lannotix.cloudapps.view.SignInMapActivity;
import com.lannotix.cloudapps.view.SignInNoticeActivity;
import com.lannotix.cloudapps.view.SignInPictureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AttendanceTest extends ServerTestBase {
	private Context app = RuntimeEnvironment.getApplication();

	// a fix near the company's sign-in point (seed: 121.47,31.23, 500 m) or far from it
	private void fix(double lat, double lng) {
		// A network-provider location with 30 m accuracy and the current time; that 30 is what
		// later appears as the accuracy in stored addresses.
		Location loc = new Location(LocationManager.NETWORK_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setAccuracy(30);
		loc.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
	}

	private SignInMapActivity located(Intent intent, double lat, double lng) throws Exception {
		// Opens the given map screen, sends the location, and waits until the address text starts
		// with a digit.
		final SignInMapActivity map = open(intent, SignInMapActivity.class);
		fix(lat, lng);
		waitFor(() -> ((TextView) map.findViewById(R.id.txt_address)).getText().toString().matches("\\d.*")); // the address
		return map;
	}

	// the camera the screen started takes an 80x60 photo into the file it was given
	private static File shoot(Activity screen) throws Exception {
		// Takes the camera request the screen started for a result and writes the picture to the
		// path in its EXTRA_OUTPUT.
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		photo.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The result carries no data intent, so the screen has to find the photo at the path it
		// handed out.
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		return photo;
	}

	@Test
	public void arriveSignInIsStoredForTheUser() throws Exception {
		login("zhangsan", "12345678");
		SignInMapActivity map = located(new Intent(app, SignInMapActivity.class), 31.2310, 121.4710);
		// The first child of map_view is the AMap view, and its first marker sits at the injected
		// latitude.
		com.amap.api.maps.MapView mapView = (com.amap.api.maps.MapView) ((LinearLayout) map.findViewById(R.id.map_view)).getChildAt(0);
		assertEquals(31.2310, mapView.getMap().getMapScreenMarkers().get(0).getPosition().latitude, 1e-6);
		assertEquals(View.VISIBLE, map.findViewById(R.id.btn_arrive_signature).getVisibility());
		map.findViewById(R.id.btn_arrive_signature).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("上班签到成功"));
		CloudJsonObject rows = CloudUtil.getJSONObject(app, "op=List&cloud=punch_record&user_entity=1");
		CloudJsonObject last = rows.getJSONArray("rows").getJSONObject(0);
		// The seed holds two records for user 1, so this sign-in makes three; rows come newest
		// first.
		assertEquals(3, rows.getInt("total"));
		assertEquals("上班签到", last.getString("attendance_tag"));
		// gps_params is longitude,latitude with trailing zeros dropped, while address is
		// latitude,longitude to six places plus the accuracy.
		assertEquals("121.471,31.231", last.getString("gps_params"));
		assertEquals("31.231000,121.471000(精度：30米)", last.getString("address"));
	}

	@Test
	public void signInOutOfRangeIsRefusedWithTheReason() throws Exception {
		login("zhangsan", "12345678");
		app.getSharedPreferences("userpwd", Context.MODE_PRIVATE).edit().putInt("map_type", 0).commit(); // Baidu
		SignInMapActivity map = located(new Intent(app, SignInMapActivity.class), 31.2500, 121.4700);
		// With map type 0 the map view is a Baidu MapView holding one overlay.
		assertEquals(1, ((com.baidu.mapapi.map.MapView) ((LinearLayout) map.findViewById(R.id.map_view)).getChildAt(0)).getMap().getOverlays().size());
		map.findViewById(R.id.btn_leave_signature).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The location is 0.02 degrees of latitude north of the point, about 2.2 km at roughly 111
		// km per degree, well over the 500 m allowed.
		assertEquals("不在考勤范围内：距签到地点2226米（允许500米）", dialog.getTitle().toString());
		assertEquals("添加备注", dialog.getItems()[0].toString());
		assertEquals("拍照签到", dialog.getItems()[1].toString());
		dialog.clickOnItem(0);
		Intent remark = shadowOf(map).getNextStartedActivity();
		assertEquals("punch_record[add]", remark.getStringExtra("cloud"));
		assertEquals("121.470000,31.250000", remark.getStringExtra("gps_params"));
		// The refusal itself adds no record, so the total is still the seeded two.
		assertEquals(2, CloudUtil.getJSONObject(app, "op=List&cloud=punch_record&user_entity=1").getInt("total"));
		final PageFormActivity form = open(remark, PageFormActivity.class);
		// The form has to finish loading its fields before the remark is typed; it is then saved
		// onto the newest record.
		waitFor(() -> form.findViewById(R.id.prg_waiting).getVisibility() == View.INVISIBLE);
		type(form, "备注", "在客户处");
		click(form, "保存");
		waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("在客户处", CloudUtil.getJSONObject(app, "op=List&cloud=punch_record&user_entity=1").getJSONArray("rows").getJSONObject(0).getString("remark"));
	}

	@Test
	public void photoSignInAfterARefusalIsStoredAndQueued() throws Exception {
		login("zhangsan", "12345678");
		SignInMapActivity map = located(new Intent(app, SignInMapActivity.class), 31.2500, 121.4700);
		map.findViewById(R.id.btn_leave_signature).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Item 1 is the photo sign-in, which opens the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		File photo = shoot(map);
		waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		CloudJsonObject last = CloudUtil.getJSONObject(app, "op=List&cloud=punch_record&user_entity=1").getJSONArray("rows").getJSONObject(0);
		assertEquals("拍照签到", last.getString("punch_type"));
		assertEquals("下班签退", last.getString("attendance_tag"));
		// The record is kept as a leave sign-out with the photo punch type and review state 异常,
		// and its images field names the photo.
		assertEquals("异常", last.getString("review_state"));
		assertTrue(last.getString("images").endsWith(photo.getName()));
		// The photo is also the first entry in the app's cache list.
		assertEquals(photo.getPath(), CacheUtil.lstCacheFile(app, "").get(0).getFile().getPath());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // 照片真的要解码
	public void partialPhotoIsReportedNotCrashed() throws Exception {
		login("zhangsan", "12345678");
		SignInMapActivity map = located(new Intent(app, SignInMapActivity.class), 31.2500, 121.4700);
		map.findViewById(R.id.btn_leave_signature).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(map).getNextStartedActivityForResult().intent;
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8 }); // 相机只写了两个字节
		shadowOf(map).receiveResult(camera, Activity.RESULT_OK, null);
		// A truncated photo must end in the image-failure toast, with the test still running.
		waitFor(() -> "内存不足，图片处理失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // 预览（ImageView.setImageURI）要解码照片
	public void pictureSignInPostsFollowUpWithPhotoCustomerAndRemark() throws Exception {
		login("zhangsan", "12345678");
		Intent intent = new Intent(app, SignInPictureActivity.class).putExtra("address", "31.230000,121.470000").putExtra("gps_params", "121.470000,31.230000");
		final SignInPictureActivity sign = open(intent, SignInPictureActivity.class);
		sign.findViewById(R.id.btn_photograph).performClick();
		File photo = shoot(sign);
		// The preview is decoded from the 80-pixel-wide shot, which is why native graphics are
		// enabled.
		assertEquals(80, ((ImageView) sign.findViewById(R.id.picture)).getDrawable().getIntrinsicWidth());
		assertEquals("重新拍照", ((Button) sign.findViewById(R.id.btn_photograph)).getText().toString());
		assertEquals(View.VISIBLE, sign.findViewById(R.id.btn_clear).getVisibility());
		sign.findViewById(R.id.btn_select).performClick();
		Intent pick = shadowOf(sign).getNextStartedActivityForResult().intent;
		assertEquals("customer", pick.getStringExtra("cloud"));
		// The customer picker's result is faked as a bare query carrying id and key_name.
		shadowOf(sign).receiveResult(pick, Activity.RESULT_OK, new Intent(null, Uri.parse("?id=1&key_name=华东贸易有限公司")));
		((TextView) sign.findViewById(R.id.txt_remark)).setText("现场拍照");
		sign.findViewById(R.id.btn_sign_in).performClick();
		waitFor(() -> sign.isFinishing());
		// The follow-up stores the picked customer name, both coordinate strings as passed in, and
		// the photo name; the photo also heads the cache list.
		CloudJsonObject rec = CloudUtil.getJSONObject(app, "op=List&cloud=follow_up&key_word=现场拍照").getJSONArray("rows").getJSONObject(0);
		assertEquals("华东贸易有限公司", rec.getString("customer_entity"));
		assertEquals("121.470000,31.230000", rec.getString("gps_params"));
		assertEquals("31.230000,121.470000", rec.getString("address"));
		assertTrue(rec.getString("picture").endsWith(photo.getName()));
		assertEquals(photo.getPath(), CacheUtil.lstCacheFile(app, "").get(0).getFile().getPath());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pictureSignInKeepsThePhotoOverRecreationAndSendsOnceWithoutTheCleared() throws Exception {
		login("zhangsan", "12345678");
		Intent intent = new Intent(app, SignInPictureActivity.class).putExtra("address", "31.230000,121.470000").putExtra("gps_params", "121.470000,31.230000");
		ActivityController<SignInPictureActivity> c = Robolectric.buildActivity(SignInPictureActivity.class, intent).setup();
		c.get().findViewById(R.id.btn_photograph).performClick();
		SignInPictureActivity sign = c.recreate().get(); // 相机打开时系统重建了界面
		// The photo result goes to the recreated screen; the clear button appearing shows that
		// screen still knew where the photo was written.
		shoot(sign);
		assertEquals(View.VISIBLE, sign.findViewById(R.id.btn_clear).getVisibility());
		sign.findViewById(R.id.btn_clear).performClick();
		((TextView) sign.findViewById(R.id.txt_remark)).setText("不带照片");
		sign.findViewById(R.id.btn_sign_in).performClick();
		sign.findViewById(R.id.btn_sign_in).performClick(); // 连按两下
		// Waiting until no PostThread is alive makes sure any second post has ended before
		// counting; exactly one record, without a picture, must exist.
		waitFor(() -> sign.isFinishing() && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof SignInPictureActivity.PostThread));
		CloudJsonObject rows = CloudUtil.getJSONObject(app, "op=List&cloud=follow_up&key_word=不带照片");
		assertEquals(1, rows.getInt("total"));
		assertEquals("", rows.getJSONArray("rows").getJSONObject(0).optString("picture"));
	}

	@Test
	public void selectModeReturnsCoordinatesAndAddressToTheForm() throws Exception {
		login("zhangsan", "12345678");
		Intent add = new Intent(app, PageFormActivity.class).putExtra("cloud", "follow_up").putExtra("op", "Add");
		final PageFormActivity form = open(add, PageFormActivity.class);
		waitFor(() -> form.findViewById(R.id.prg_waiting).getVisibility() == View.INVISIBLE);
		// Tapping the position row starts the map in select mode for a result.
		row(form, "位置").performClick();
		Intent select = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals("select", select.getStringExtra("mode"));
		SignInMapActivity map = located(select, 31.2310, 121.4710);
		map.findViewById(R.id.btn_signin).performClick();
		assertTrue(map.isFinishing());
		// The map's result intent is handed back to the form by hand, as the system would.
		shadowOf(form).receiveResult(select, Activity.RESULT_OK, shadowOf(map).getResultIntent());
		type(form, "主题", "现场拜访");
		click(form, "保存");
		waitFor(() -> CloudUtil.getJSONObject(app, "op=List&cloud=follow_up&key_word=现场拜访").getInt("total") == 1);
		CloudJsonObject rec = CloudUtil.getJSONObject(app, "op=List&cloud=follow_up&key_word=现场拜访").getJSONArray("rows").getJSONObject(0);
		assertEquals("121.471000,31.231000", rec.getString("gps_params"));
		assertEquals("31.231000,121.471000(精度：30米)", rec.getString("address"));
	}

	@Test
	public void snoozeSetsRemindTimeAndCancelsTheNotice() throws Exception {
		login("zhangsan", "12345678");
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Starting the service raises the attendance notice, whose content intent opens
		// SignInNoticeActivity.
		Robolectric.buildService(AttendanceService.class).create().startCommand(0, 1);
		assertNotNull(shadowOf(manager).getNotification(NoticeUtil.NOTICE_ATTENDANCE));
		Intent notice = shadowOf(shadowOf(manager).getNotification(NoticeUtil.NOTICE_ATTENDANCE).contentIntent).getSavedIntent();
		assertEquals(SignInNoticeActivity.class.getName(), notice.getComponent().getClassName());
		SignInNoticeActivity screen = open(notice, SignInNoticeActivity.class);
		long now = System.currentTimeMillis();
		screen.findViewById(R.id.btn_delay_ten).performClick();
		SharedPreferences userpwd = app.getSharedPreferences("userpwd", Context.MODE_PRIVATE);
		// Ten minutes is 600000 ms, and the 2000 ms of slack covers the time between reading now
		// and the click.
		assertEquals(now + 600000, userpwd.getLong("attendance_remaind_time", 0), 2000);
		assertNull(shadowOf(manager).getNotification(NoticeUtil.NOTICE_ATTENDANCE));
		assertEquals("系统将延时10分钟提醒", ShadowToast.getTextOfLatestToast());
		// snoozed: a new start raises no reminder
		Robolectric.buildService(AttendanceService.class).create().startCommand(0, 2);
		assertNull(shadowOf(manager).getNotification(NoticeUtil.NOTICE_ATTENDANCE));
	}

	@Test
	public void locationReportsCarryTheBatteryAndKeepFixesWhileOffline() throws Exception {
		login("zhangsan", "12345678");
		SharedPreferences userpwd = app.getSharedPreferences("userpwd", Context.MODE_PRIVATE);
		userpwd.edit().putInt("attendance_type", 2).putInt("server_sport", 1).commit(); // no server there
		// basepath is cleared after each port change so that later requests use the new port.
		CloudUtil.basepath.clear();
		CloudUtil.BATTERY = "77";
		SystemUtil.RegisterBroadcast(app); // the 5-minute "location" alarm
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// 300000 ms is the five-minute interval.
		assertEquals(300000, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
		Robolectric.buildService(AttendanceService.class).create().startCommand(0, 1);
		fix(31.2400, 121.4800);
		// With no server reachable, the location is held in the local hr_punch_record table.
		waitFor(() -> kept() == 1);
		userpwd.edit().putInt("server_sport", server.getPort()).commit();
		CloudUtil.basepath.clear();
		// Once the port points at the stub server again, the next report also sends the held
		// location, which empties the table.
		Robolectric.buildService(AttendanceService.class).create().startCommand(0, 1);
		fix(31.2310, 121.4710);
		waitFor(() -> kept() == 0);
		CloudJsonObject rows = CloudUtil.getJSONObject(app, "op=List&cloud=location_report&user_entity=1");
		assertEquals(2, rows.getInt("total"));
		// newest first: the kept fix, sent after the new one
		assertEquals("121.48,31.24", rows.getJSONArray("rows").getJSONObject(0).getString("gps_params"));
		assertEquals("121.471,31.231", rows.getJSONArray("rows").getJSONObject(1).getString("gps_params"));
		// The battery value set in CloudUtil.BATTERY is sent with the report.
		assertEquals("77", rows.getJSONArray("rows").getJSONObject(0).getString("battery"));
	}

	/**
	 * Counts the locations held back in the app's local database.
	 */
	private int kept() {
		Cursor cursor = ((MyApplication) app).getDb().rawQuery("select * from hr_punch_record", new String[0]);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
