/*
 * Robolectric tests that drive the account screens against the stub server from ServerTestBase.
 * They cover settings, password change, the bound number, the gesture lock, exit, update download
 * and server configuration. Most start from setting(), which logs in and reaches SettingActivity
 * the way a user does. They then move on with click(), which checks which screen a tap started
 * before opening it. Results are checked through toasts, dialog text, the "userpwd" preferences
 * the app writes, and queries sent back to the server.
 */
package com.lannotix.cloudapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.view.ConfigActivity;
import com.lannotix.cloudapps.view.GesturePwdActivity;
import com.lannotix.cloudapps.view.HomeActivity;
import com.lannotix.cloudapps.view.LoginActivity;
import com.lannotix.cloudapps.view.MainActivity;
import com.lannotix.cloudapps.view.PageListActivity;
import com.lannotix.cloudapps.view.PasswordActivity;
import com.lannotix.cloudapps.view.SettingActivity;
import com.lannotix.cloudapps.view.UpdateActivity;
import com.lannotix.cloudapps.view.UserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTestBase {
	/**
	 * The same preferences file the app writes, read here to check what the screens stored.
	 */
	SharedPreferences userpwd = RuntimeEnvironment.getApplication().getSharedPreferences("userpwd", Context.MODE_PRIVATE);

	// the settings screen as HomeActivity's setting button opens it
	SettingActivity setting() throws Exception {
		// Logs in and opens MainActivity with the login result, then taps the setting button on a
		// fresh HomeActivity and opens the screen it started.
		open(login("zhangsan", "12345678"), MainActivity.class);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btn_setting).performClick();
		return open(shadowOf(home).getNextStartedActivity(), SettingActivity.class);
	}

	<T extends Activity> T click(Activity from, int id, Class<T> type) {
		// The test fails if the tap started a different screen; otherwise the started intent is
		// opened as the target screen.
		from.findViewById(id).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return open(next, type);
	}

	static void set(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	// draws a gesture through the points (1-9) on the gesture pad
	static void draw(GesturePwdActivity a, int... points) {
		// The gesture view is the first child of the nine_con container.
		View pad = ((ViewGroup) a.findViewById(R.id.nine_con)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// The loop runs points.length + 1 times: index 0 sends DOWN and the last index sends UP,
		// with the index clamped so UP repeats the final point. For 1,2,3,6 that gives DOWN at 1,
		// MOVE at 2, 3 and 6, and UP at 6.
		for (int i = 0; i <= points.length; i++) {
			int p = points[Math.min(i, points.length - 1)] - 1;
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Point p (0 to 8 after the minus one) sits at column p % 3 and row p / 3, in the
			// centre of that ninth of the pad. Point 6 gives p = 5, so x = 5/6 of the width and y
			// = 3/6 of the height.
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, action, pad.getWidth() * (2 * (p % 3) + 1) / 6f, pad.getHeight() * (2 * (p / 3) + 1) / 6f, 0));
		}
		// Idling the main looper runs the callbacks the pad posted, so the screen's text and
		// preferences are updated before the caller asserts.
		shadowOf(a.getMainLooper()).idle();
	}

	@Test
	public void settingsShowUserSettingsNoticesAndShare() throws Exception {
		SettingActivity setting = setting();
		assertEquals("400-820-8820", ((TextView) setting.findViewById(R.id.lab_hotline)).getText().toString());
		assertEquals("0个", ((TextView) setting.findViewById(R.id.lab_cache_count)).getText().toString());
		final PageListActivity notices = click(setting, R.id.item_notice, PageListActivity.class);
		final ListView list = (ListView) notices.findViewById(R.id.page_list);
		// The notice list fills in the background, so the test waits for two rows beyond any
		// footer views. The SMS share body must name the download page under the current base
		// path.
		waitFor(() -> list.getCount() - list.getFooterViewsCount() == 2);
		setting.findViewById(R.id.item_share_sms).performClick();
		assertEquals("移动办公下载连接：" + CloudUtil.BasePath(setting) + "download/apps.html",
				shadowOf(setting).getNextStartedActivity().getStringExtra("sms_body"));
	}

	@Test
	public void passwordChangeNeedsTheOldOneAndTheNextLoginUsesTheNew() throws Exception {
		PasswordActivity pwd = click(setting(), R.id.item_password, PasswordActivity.class);
		set(pwd, R.id.txt_old_password, "wrongpass");
		set(pwd, R.id.txt_new_password, "abcdefgh");
		set(pwd, R.id.txt_confirm_password, "abcdefgh");
		// A wrong old password must leave the screen open with a toast; only the correct one
		// finishes it.
		pwd.findViewById(R.id.btn_submit).performClick();
		assertEquals("原密码不正确", ShadowToast.getTextOfLatestToast());
		assertFalse(pwd.isFinishing());
		set(pwd, R.id.txt_old_password, "12345678");
		pwd.findViewById(R.id.btn_submit).performClick();
		assertTrue(pwd.isFinishing());
		// After the change the old password no longer logs in, and the server answers it with id
		// 403; the new password reaches MainActivity.
		assertEquals(403, CloudUtil.getJSONObject(pwd, "op=Login&account=zhangsan&password=12345678").getInt("id"));
		assertEquals(MainActivity.class.getName(), login("zhangsan", "abcdefgh").getComponent().getClassName());
	}

	@Test
	public void boundNumberMustBeMobileAndIsStored() throws Exception {
		UserActivity user = click(setting(), R.id.item_user, UserActivity.class);
		((CheckBox) user.findViewById(R.id.chk_auto_focus)).setChecked(true);
		set(user, R.id.txt_bind_num, "010-6000");
		// A number that is not a mobile number is refused before anything is saved locally.
		user.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		assertFalse(user.isFinishing());
		assertEquals("", userpwd.getString("bindnum", ""));
		set(user, R.id.txt_bind_num, "13912345678");
		user.findViewById(R.id.btn_login).performClick();
		assertTrue(user.isFinishing());
		// The accepted number is stored locally, together with the auto_focus choice, and on the
		// server's record for user 1.
		assertEquals("13912345678", userpwd.getString("bindnum", ""));
		assertTrue(userpwd.getBoolean("auto_focus", false));
		assertEquals("13912345678", CloudUtil.getJSONObject(user, "op=Get&cloud=user&id=1").getString("bindnum"));
	}

	@Test
	public void gestureSetThenCheckedAfterScreenOff() throws Exception {
		UserActivity user = click(setting(), R.id.item_user, UserActivity.class);
		((CheckBox) user.findViewById(R.id.chk_auto_lock)).setChecked(true);
		user.findViewById(R.id.btn_login).performClick();
		assertEquals("请设置锁屏密码", ShadowToast.getTextOfLatestToast());
		assertFalse(userpwd.getBoolean("auto_lock", false));

		GesturePwdActivity gesture = click(user, R.id.btn_gesture_pwd, GesturePwdActivity.class);
		// Setting a gesture takes two matching drawings; after a mismatch a retry message is shown
		// and the next two drawings start over.
		draw(gesture, 1, 2, 3, 6);
		draw(gesture, 1, 5, 9);
		assertEquals("两次密码不同，重新输入", ((TextView) gesture.findViewById(R.id.show_set_info)).getText().toString());
		draw(gesture, 1, 2, 3, 6);
		draw(gesture, 1, 2, 3, 6);
		assertTrue(gesture.isFinishing());
		// The stored gesture is the drawn points, as digits in drawing order.
		assertEquals("1236", userpwd.getString("lock_pwd", ""));
		user.findViewById(R.id.btn_login).performClick();
		assertTrue(userpwd.getBoolean("auto_lock", false));

		// back after the screen was off: the screen asks for the gesture
		ActivityController<SettingActivity> setting = Robolectric.buildActivity(SettingActivity.class).setup();
		// Pausing, broadcasting screen off and then resuming makes the resumed screen start
		// GesturePwdActivity in check mode.
		setting.pause();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(setting.get().getMainLooper()).idle();
		setting.resume();
		Intent check = shadowOf(setting.get()).getNextStartedActivity();
		assertEquals("check", check.getStringExtra("mode"));
		gesture = open(check, GesturePwdActivity.class);
		draw(gesture, 1, 5, 9);
		assertEquals("密码不正确", ((TextView) gesture.findViewById(R.id.show_set_info)).getText().toString());
		draw(gesture, 1, 2, 3, 6);
		assertTrue(gesture.isFinishing());

		// six wrong gestures: no auto-login, back to the login screen
		userpwd.edit().putBoolean("auto_login", true).commit();
		// The same check intent opens a fresh gesture screen. Six wrong drawings clear auto_login,
		// start the login screen and also finish the settings screen behind it.
		gesture = open(check, GesturePwdActivity.class);
		for (int i = 0; i < 6; i++)
			draw(gesture, 7, 8, 9);
		assertFalse(userpwd.getBoolean("auto_login", true));
		assertEquals(LoginActivity.class.getName(), shadowOf(gesture).getNextStartedActivity().getComponent().getClassName());
		assertTrue(gesture.isFinishing() && setting.get().isFinishing());
	}

	@Test
	public void exitFinishesTheOpenScreensAndStopsServices() throws Exception {
		SettingActivity setting = setting();
		UserActivity user = click(setting, R.id.item_user, UserActivity.class);
		setting.findViewById(R.id.lab_exit_system).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("确认退出应用程序", shadowOf(dialog).getMessage().toString());
		// Confirming the exit dialog must finish every open screen, not only the one tapped, and
		// stop a service.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(setting.getMainLooper()).idle();
		assertTrue(setting.isFinishing() && user.isFinishing());
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
	}

	@Test
	public void updateDownloadsTheServedFileAndInstallsIt() throws Exception {
		SettingActivity setting = setting();
		assertEquals("升级 1.1", ((TextView) setting.findViewById(R.id.btn_update)).getText().toString());
		UpdateActivity update = click(setting, R.id.btn_update, UpdateActivity.class);
		assertEquals("1.1", ((TextView) update.findViewById(R.id.txt_new_version)).getText().toString());
		assertTrue(((TextView) update.findViewById(R.id.version_news)).getText().toString().contains("手势密码"));
		// A non-null parent shows the cancel button is still in the layout, so this update can be
		// declined.
		assertNotNull(update.findViewById(R.id.btn_cancle).getParent());
		update.findViewById(R.id.btn_agree).performClick();
		// The download runs in the background. The test waits for the install intent, then
		// compares the saved file byte for byte with the file the stub server serves.
		waitFor(() -> shadowOf(update).peekNextStartedActivity() != null);
		Intent install = shadowOf(update).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/download/cloudapps/cloudapps_1.1.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));

		userpwd.edit().putBoolean("need_update", true).commit();
		// With need_update set, the cancel button is taken out of the layout, so findViewById
		// returns null.
		assertNull(open(new Intent(setting, UpdateActivity.class), UpdateActivity.class).findViewById(R.id.btn_cancle));
	}

	@Test
	public void failedDownloadShowsTheButtonsAgain() throws Exception {
		UpdateActivity update = click(setting(), R.id.btn_update, UpdateActivity.class);
		server.stop(); // 网络断了
		update.findViewById(R.id.btn_agree).performClick();
		// After the failed download the agree and cancel buttons come back, and the progress bar
		// is hidden again.
		waitFor(() -> update.findViewById(R.id.btn_agree).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, update.findViewById(R.id.btn_cancle).getVisibility());
		assertEquals(View.INVISIBLE, update.findViewById(R.id.prg_download).getVisibility());
	}

	@Test
	public void updateIsOfferedFrom1_9To1_10() throws Exception {
		// The installed version is 1.9 and the latest is 1.10. Compared as text, 1.10 would sort
		// before 1.9, so the expected label shows the parts are compared as numbers, 10 > 9.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.lannotix.cloudapps").versionName = "1.9";
		login("zhangsan", "12345678");
		userpwd.edit().putString("new_version", "1.10").commit(); // 如同登录时存下服务器上最新的版本号
		assertEquals("升级 1.10", text(open(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class), SettingActivity.class), R.id.btn_update));
	}

	@Test
	public void configuredServerIsUsedUntilUnchecked() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ConfigActivity config = click(login, R.id.btn_config, ConfigActivity.class);
		set(config, R.id.txt_service_port, "9099");
		config.findViewById(R.id.btn_submit).performClick();
		// Saving the port changes the base path at once; unchecking enable in a new config screen
		// falls back to the default server.
		assertEquals("http://localhost:9099/cloud/", CloudUtil.BasePath(login));
		config = open(new Intent(login, ConfigActivity.class), ConfigActivity.class);
		config.findViewById(R.id.chk_enable).performClick();
		assertEquals("http://localhost:8080/cloud/", CloudUtil.BasePath(login));
	}
}
