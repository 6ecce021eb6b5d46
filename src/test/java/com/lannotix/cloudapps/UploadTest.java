/*
 * Tests the upload queue against the server. queue writes a file to the cache dir and registers it
 * through CacheUtil, forcing a state when one other than waiting is given; state reads that file's
 * row in dic_upload by absolute path. runService replays the service intents the app started into
 * a fresh CoreService, and openUpload binds a real CoreService and reaches UploadActivity through
 * SettingActivity's upload button. Tests then wait on the stored state or on the filter buttons'
 * counters.
 */
package com.lannotix.cloudapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.service.CoreService;
import com.lannotix.cloudapps.uitl.CacheUtil;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.uitl.FormFile;
import com.lannotix.cloudapps.view.SettingActivity;
import com.lannotix.cloudapps.view.UploadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UploadTest extends ServerTestBase {
	MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

	File queue(String name, int state) throws Exception {
		File file = new File(app.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		// 256 rows of 3 bytes make 768 bytes holding every byte value followed by CR LF, so an
		// upload that alters line endings or non-text bytes fails the exact compare after
		// download.
		for (int b = 0; b < 256; b++)
			out.write(new byte[] { (byte) b, '\r', '\n' });
		out.close();
		FormFile f = new FormFile(file);
		CacheUtil.addCacheFile(app, f);
		// A new entry is left as it is for the waiting state; only other states need setCacheFile.
		if (state != FormFile.StateWaiting)
			CacheUtil.setCacheFile(app, f, state);
		return file;
	}

	int state(File file) {
		Cursor c = app.getDb().rawQuery("select state from dic_upload where key_name=?", new String[] { file.getAbsolutePath() });
		// 0 means the file has no row, as after the queue is cleared.
		int state = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return state;
	}

	// runs CoreService with the intents the app started it with
	void runService() {
		// Idles first so starts posted to the main looper have happened before the queue of
		// started services is drained.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			if (i.hasExtra("action"))
				Robolectric.buildService(CoreService.class, i).create().startCommand(0, 1);
	}

	UploadActivity openUpload() {
		CoreService core = Robolectric.buildService(CoreService.class).create().get();
		// Makes the bindService call from UploadActivity return this CoreService's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class), core.onBind(null));
		SettingActivity setting = open(new Intent(app, SettingActivity.class), SettingActivity.class);
		setting.findViewById(R.id.btn_upload).performClick();
		return open(shadowOf(setting).getNextStartedActivity(), UploadActivity.class);
	}

	@Test
	public void queuedFileIsUploadedCheckedAndDownloaded() throws Exception {
		login("zhangsan", "12345678");
		File file = queue("sign_photo.jpg", FormFile.StateWaiting);
		CacheUtil.startUploadCache(app);
		runService();
		waitFor(() -> state(file) == FormFile.StateSuccess);

		HttpURLConnection conn = (HttpURLConnection) new URL(CloudUtil.GetURL(app, "api.do?op=Download&filename=20241201180500_1.jpg")).openConnection();
		// Reuses the app's login cookie, so the download is made in the same session that uploaded
		// the file.
		conn.setRequestProperty("Cookie", app.cookie);
		InputStream in = conn.getInputStream();
		assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
		in.close();
	}

	@Test
	public void stoppedServerMarksFail() throws Exception {
		login("zhangsan", "12345678");
		File file = queue("a.jpg", FormFile.StateWaiting);
		UploadActivity a = openUpload();
		// Stopped after the screen opened, so only the upload click meets the dead server.
		server.stop();
		a.findViewById(R.id.btn_upload).performClick();
		waitFor(() -> state(file) == FormFile.StateFail);
		waitFor(() -> text(a, R.id.btn_fail).equals("失败:1"));
		assertEquals("上传失败", ((Button) ((ListView) a.findViewById(R.id.update_list)).getAdapter()
				.getView(0, null, null).findViewById(R.id.btn_state)).getText().toString());
	}

	@Test
	public void filtersRowUploadAndClear() throws Exception {
		login("zhangsan", "12345678");
		File waiting = queue("w1.jpg", FormFile.StateWaiting);
		queue("w2.jpg", FormFile.StateUploading);
		queue("ok.jpg", FormFile.StateSuccess);
		queue("bad.jpg", FormFile.StateFail);
		UploadActivity a = openUpload();
		assertEquals("全部:4", text(a, R.id.btn_all));
		// w1 waiting plus w2 uploading give 2: the uploading entry counts under waiting.
		assertEquals("等待:2", text(a, R.id.btn_waiting));
		ListView list = (ListView) a.findViewById(R.id.update_list);
		a.findViewById(R.id.btn_waiting).performClick();
		assertEquals(2, list.getAdapter().getCount());

		list.performItemClick(null, 0, 0);
		// Clicking row 0 uploads w1: success goes from 1 (ok.jpg) to 2 and waiting from 2 to 1.
		waitFor(() -> text(a, R.id.btn_success).equals("成功:2"));
		assertEquals(FormFile.StateSuccess, state(waiting));
		assertEquals("等待:1", text(a, R.id.btn_waiting));

		a.findViewById(R.id.btn_clear).performClick();
		// Clear asks first: nothing is removed until the dialog's positive button is pressed.
		assertEquals("全部:4", text(a, R.id.btn_all));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> text(a, R.id.btn_all).equals("全部:0"));
		assertEquals(0, state(waiting));
	}

	@Test
	public void cacheFileWaitsForWifi() throws Exception {
		login("zhangsan", "12345678");
		File file = queue("w.jpg", FormFile.StateWaiting);
		app.getSharedPreferences("userpwd", Context.MODE_PRIVATE).edit().putBoolean("cache_file", true).commit();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		runService();
		// There is no state change to wait for, so a fixed pause gives the service time to upload
		// if it were going to.
		Thread.sleep(500);
		assertEquals(FormFile.StateWaiting, state(file));

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// On wifi the same waiting file is uploaded.
		runService();
		waitFor(() -> state(file) == FormFile.StateSuccess);
	}
}
