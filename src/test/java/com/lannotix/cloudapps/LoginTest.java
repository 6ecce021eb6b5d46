/*
 * Robolectric tests of the login screen and what a successful login leaves behind. A successful
 * login yields an intent for MainActivity, stores the user's settings in the "userpwd" preferences
 * and sets the application's cookie. The main screen then registers itself as the application's
 * mainView and carries five tabs. Saved credentials with auto_login log in without input. A wrong
 * password shows the server's remark, and an empty password is refused at once.
 */
package com.lannotix.cloudapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.view.LoginActivity;
import com.lannotix.cloudapps.view.HomeActivity;
import com.lannotix.cloudapps.view.MainActivity;
import com.lannotix.cloudapps.view.MessageActivity;
import com.lannotix.cloudapps.view.PageApprovalActivity;
import com.lannotix.cloudapps.view.PageMainActivity;
import com.lannotix.cloudapps.view.SignInMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTestBase {

	@Test
	public void loginOpensTabsAndStoresSettings() throws Exception {
		// login returns the intent that the login screen started next.
		Intent next = login("zhangsan", "12345678");
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		SharedPreferences userpwd = RuntimeEnvironment.getApplication().getSharedPreferences("userpwd", Context.MODE_PRIVATE);
		assertEquals("1", userpwd.getString("userid", ""));
		assertEquals("zhangsan", userpwd.getString("username", ""));
		assertNotNull(userpwd.getString("hotline", null));
		assertNotNull(((MyApplication) RuntimeEnvironment.getApplication()).cookie);

		MainActivity main = open(next, MainActivity.class);
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// Opening the main screen makes it the application's mainView.
		assertSame(main, ((MyApplication) RuntimeEnvironment.getApplication()).mainView);
		for (String tab : new String[] { "首页", "审批", "消息", "应用", "签到" })
			assertNotNull(shadowOf(tabs).getSpecByTag(tab));
		// Robolectric's TabHost does not start the embedded tabs: each opens here as MainActivity would
		for (Class<?> tab : new Class<?>[] { HomeActivity.class, PageApprovalActivity.class, MessageActivity.class, PageMainActivity.class, SignInMapActivity.class })
			Robolectric.buildActivity((Class<? extends Activity>) tab).setup();
		String shown = "";
		// setCurrentTab moves past the last tab until getCurrentTabTag returns null, collecting
		// each indicator's text on the way.
		for (int i = 0; tabs.getCurrentTabTag() != null; tabs.setCurrentTab(++i)) // Robolectric's TabHost keeps its tabs itself
			shown += " " + ((TextView) shadowOf(shadowOf(tabs).getCurrentTabSpec()).getIndicatorAsView().findViewById(R.id.main_activity_tab_text)).getText();
		tabs.setCurrentTab(0);
		System.out.println("Logged in as " + userpwd.getString("username", "") + "; the main screen shows the tabs" + shown);
	}

	@Test
	public void rememberedPasswordLogsInAutomatically() throws Exception {
		// The saved credentials must be committed before LoginActivity is built, because it logs
		// in on its own.
		RuntimeEnvironment.getApplication().getSharedPreferences("userpwd", Context.MODE_PRIVATE).edit().putString("account", "zhangsan")
				.putString("password", "12345678").putBoolean("remember_password", true).putBoolean("auto_login", true).commit();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor(() -> login.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordShowsServerRemark() throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.txt_username)).setText("zhangsan");
		((EditText) login.findViewById(R.id.txt_password)).setText("wrong");
		login.findViewById(R.id.btn_login).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		// The screen stays open, and no activity is started.
		assertFalse(login.isFinishing());
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void emptyPasswordRefusedWithoutRequest() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.txt_username)).setText("zhangsan");
		login.findViewById(R.id.btn_login).performClick();
		// The toast is checked without waiting, which shows it is raised before any request. The
		// login button stays enabled.
		assertEquals(login.getString(R.string.need_password), ShadowToast.getTextOfLatestToast());
		assertTrue(login.findViewById(R.id.btn_login).isEnabled());
	}
}
