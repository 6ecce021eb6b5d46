/*
 * Tests the call screen and the incoming-call card against the server. call logs in and opens
 * CallActivity for 李四 with a given number; the tests call queryCallState directly in place of the
 * timer's polls, each call reading one state from the server. The last test broadcasts a ringing
 * phone state, runs the FloatService it starts and checks the card's text and buttons, then
 * broadcasts idle and expects that service stopped.
 */
package com.lannotix.cloudapps.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.ServerTestBase;
import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.service.FloatService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class CallTest extends ServerTestBase {
	Application app = RuntimeEnvironment.getApplication();

	CallActivity call(String telephone) throws Exception {
		login("zhangsan", "12345678");
		Intent intent = new Intent(app, CallActivity.class);
		intent.putExtra("key_name", "李四");
		intent.putExtra("telephone", telephone);
		return open(intent, CallActivity.class);
	}

	@Test
	public void callEndsAndScreenFinishes() throws Exception {
		CallActivity a = call("13800000002");
		View root = a.getWindow().getDecorView();
		assertEquals("13800000002", text(root, R.id.call_num));
		assertEquals("呼叫中...", text(root, R.id.call_state));
		// For this number the server reports calling, talking, then ended; only the ended state
		// finishes the screen.
		a.queryCallState(); // the timer's polls: calling, talking, ended
		a.queryCallState();
		assertFalse(a.isFinishing());
		a.queryCallState();
		assertEquals("通话结束", text(root, R.id.call_state));
		assertTrue(a.isFinishing());
	}

	@Test
	public void hangUpEndsSessionOnServer() throws Exception {
		CallActivity a = call("13800000002");
		a.findViewById(R.id.btn_hangup).performClick();
		assertTrue(a.isFinishing());
		// Hanging up writes state 3 for this call session on the server, read back through the
		// same session id.
		assertEquals(3, ((MyApplication) app).CallState(app, a.callsession).getJSONObject("params").getInt("call_state"));
	}

	@Test
	public void backStopsPollingTheCallState() throws Exception {
		login("zhangsan", "12345678");
		ActivityController<CallActivity> c = Robolectric.buildActivity(CallActivity.class, new Intent(app, CallActivity.class).putExtra("telephone", "13800000002")).setup();
		c.get().onBackPressed();
		c.pause().stop().destroy();
		// java.util.Timer throws IllegalStateException on schedule once cancelled, so this proves
		// the timer was cancelled.
		assertThrows(IllegalStateException.class, () -> c.get().timer.schedule(new TimerTask() { public void run() {} }, 0)); // 计时器已取消
	}

	@Test
	public void invalidNumberFails() throws Exception {
		// A two-digit number fails on the first poll and closes the screen.
		CallActivity a = call("12");
		a.queryCallState();
		assertTrue(a.isFinishing());
		assertEquals("呼叫失败：号码无效", text(a.getWindow().getDecorView(), R.id.call_state));
	}

	@Test
	public void ringingContactShowsCardAndToolbar() throws Exception {
		login("zhangsan", "12345678");
		// Cleared so the card service is the next started service after the broadcast.
		shadowOf(app).clearStartedServices();
		Intent ring = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		ring.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
		ring.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "13800000002");
		app.sendBroadcast(ring);
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent card = shadowOf(app).getNextStartedService();
		assertEquals(FloatService.class.getName(), card.getComponent().getClassName());

		Robolectric.buildService(FloatService.class, card).create().startCommand(0, 1);
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		// The card is the window added last.
		View view = windows.getViews().get(windows.getViews().size() - 1);
		assertEquals("李四", text(view, R.id.title));
		// The subtitle is the contact's department and number joined by a colon.
		assertEquals("总经办:13800000002", text(view, R.id.subtitle));
		assertEquals(View.VISIBLE, view.findViewById(R.id.tooltip).getVisibility());
		view.findViewById(R.id.logo).performClick();
		// Tapping the logo opens the toolbar.
		assertEquals(View.VISIBLE, view.findViewById(R.id.toolbar).getVisibility());
		view.findViewById(R.id.btn_bulletin).performClick();
		Intent list = shadowOf(app).getNextStartedActivity();
		assertEquals(PageListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("bulletin[publish]", list.getStringExtra("cloud"));

		Intent idle = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		idle.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE);
		app.sendBroadcast(idle);
		// Runs the main looper so the idle broadcast has stopped the service before the check.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(FloatService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
