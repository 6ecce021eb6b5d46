package com.lannotix.cloudapps;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.view.LoginActivity;

import cloudserver.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

// Starts the stand-in server in-process and points the app at it the way ConfigActivity does.
public abstract class ServerTestBase {
	protected CloudServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 takes any free port; the actual port is read back from the server.
		server = CloudServer.start("localhost", 0);
		// These are the settings ConfigActivity would write, pointing the app at this test's
		// server.
		RuntimeEnvironment.getApplication().getSharedPreferences("userpwd", Context.MODE_PRIVATE).edit()
				.putBoolean("server_config", true).putString("server_name", "localhost")
				.putInt("server_sport", server.getPort()).commit();
		// basepath caches the server address across tests, and each test's server has a new port.
		CloudUtil.basepath.clear();
		CloudUtil.BasePath(RuntimeEnvironment.getApplication()); // at once, so that a thread left by the last test can't cache its server
	}

	@After
	public void stopServer() {
		server.stop();
	}

	// runs the main looper until the condition holds (background threads post their results there)
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The wait gives up after 2000 rounds of 10 ms each, about 20 seconds plus the time spent
		// idling.
		for (int i = 0; i < 2000; i++) {
			// The looper idles before each check so that results already posted are handled first.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	// logs in from the launcher as a user would, and returns the screen it opens
	protected Intent login(String account, String password) throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.txt_username)).setText(account);
		((EditText) login.findViewById(R.id.txt_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		// Only a successful login finishes the screen, so bad credentials end here with a timeout.
		waitFor(() -> login.isFinishing());
		return shadowOf(login).getNextStartedActivity();
	}

	protected <T extends Activity> T open(Intent intent, Class<T> type) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	// a request through the app's own session
	protected static CloudJsonObject get(String query) {
		return CloudUtil.getJSONObject(RuntimeEnvironment.getApplication(), query);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	protected static View label(View root, String text) {
		// Search is depth-first, and the first TextView whose text starts with the given text
		// wins. The result is null if none matches.
		if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text))
			return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = label(((ViewGroup) root).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	// a form field's value view, found beside its label "<name> : " as FormFieldLayout binds it
	protected static View field(View root, String name) {
		// The value view is the label's second sibling. A missing label throws here instead of
		// returning null.
		return ((ViewGroup) label(root, name + " : ").getParent()).getChildAt(1);
	}

	protected static View row(Activity form, String name) {
		return (View) field(form.findViewById(R.id.layout_form), name).getParent().getParent();
	}

	protected static void type(Activity form, String name, String text) {
		((EditText) field(form.findViewById(R.id.layout_form), name)).setText(text);
	}

	protected static String text(Activity form, String name) {
		return ((TextView) field(form.findViewById(R.id.layout_form), name)).getText().toString();
	}

	// clicks a feature of the apps menu (PageMainActivity) as a user would
	protected static void ClickFeature(ExpandableListView features, int group, int child) {
		// performItemClick takes flat list positions, so the group and child are converted first.
		int flat = features.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		features.performItemClick(features.getAdapter().getView(flat, null, features), flat, 0);
	}

	protected static void click(Activity form, String event) {
		ViewGroup bar = (ViewGroup) form.findViewById(R.id.layout_bottombar);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (((Button) bar.getChildAt(i)).getText().toString().equals(event)) {
				bar.getChildAt(i).performClick();
				return;
			}
		fail("no button " + event);
	}
}
