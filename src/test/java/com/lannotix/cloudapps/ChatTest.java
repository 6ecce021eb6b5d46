/*
 * Robolectric tests of the chat path. A user logs in against the test server, and a MessageService
 * is started so pushes can reach the app. A second client, `as`, sends HTTP requests under another
 * account to produce messages or review events. Assertions read both the UI (session list, chat
 * list, tab badges) and the server's in-memory store, which `stored` reaches by reflection. Most
 * checks poll with `waitFor` because delivery and loading run off the test thread, and the
 * `@After` hook destroys any started service so it does not carry into the next test.
 */
package com.lannotix.cloudapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.service.MessageService;
import com.lannotix.cloudapps.uitl.MessageUtil;
import com.lannotix.cloudapps.view.ChatActivity;
import com.lannotix.cloudapps.view.MainActivity;
import com.lannotix.cloudapps.view.MessageActivity;
import com.lannotix.cloudapps.view.SettingActivity;

import cloudserver.CloudServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ServerTestBase {
	/**
	 * The application instance shared with the activities and the service; preferences, the local
	 * database and the badge counters are all read through it.
	 */
	MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
	/**
	 * Set only by `loginWithService`; tests that call plain `login` leave it null.
	 */
	ServiceController<MessageService> service;

	@After
	public void stopService() {
		// Guards tests that never started the service, where `service` is still null.
		if (service != null)
			service.destroy();
	}

	// logs in, then starts the message service as StartService would, on a free push port (the notice port setting)
	private Intent loginWithService(String account, String password) throws Exception {
		// Binding port 0 lets the OS pick an unused UDP port. Its number is saved, then the socket
		// is closed so the service can bind that port itself.
		DatagramSocket free = new DatagramSocket(0);
		// Uses `commit` rather than `apply`, so the value is written synchronously before the
		// service is created and reads it.
		app.getSharedPreferences("userpwd", Context.MODE_PRIVATE).edit().putInt("server_nport", free.getLocalPort()).commit();
		free.close();
		Intent next = login(account, password);
		// Flags 0 and start id 1, as a single plain `startService` call would deliver.
		service = Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
		// Returns only once the app reports IM as active, so a push sent right after this call is
		// not lost.
		waitFor(() -> app.isImActive());
		return next;
	}

	// another user's client: logs in over HTTP and sends one request
	private String as(String account, String password, String params) throws Exception {
		String base = "http://localhost:" + server.getPort() + "/api.do?";
		// The credentials go in the query string. Only the first segment of `Set-Cookie`
		// (name=value) is kept, which drops attributes such as the path.
		HttpURLConnection c = (HttpURLConnection) new URL(base + "op=Login&account=" + account + "&password=" + password).openConnection();
		String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		c = (HttpURLConnection) new URL(base + params).openConnection();
		c.setRequestProperty("Cookie", cookie);
		// The `\A` delimiter matches only at the start of input, so the whole response body comes
		// back as one token.
		return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	@SuppressWarnings("unchecked")
	private List<JSONObject> stored(String table) throws Exception {
		// Reads CloudServer's private `store` field, then invokes its private `rows(String)`
		// method. Callers treat the returned list's index 0 as the table's first stored row.
		Field f = CloudServer.class.getDeclaredField("store");
		f.setAccessible(true);
		Method rows = f.get(server).getClass().getDeclaredMethod("rows", String.class);
		rows.setAccessible(true);
		return (List<JSONObject>) rows.invoke(f.get(server), table);
	}

	// the text a list row shows in a view
	private static String text(ListView list, int position, int id) {
		// A null `convertView` makes the adapter build a fresh row, so the text reflects the
		// adapter's current data rather than a recycled view.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static TextView badgeOf(View target) {
		// Returns the view's sibling at index 1 in the same parent, which is where the count
		// `TextView` sits next to the given view.
		return (TextView) ((ViewGroup) target.getParent()).getChildAt(1);
	}

	@Test
	public void pushedMessageShowsUnreadAndOpeningChatReadsIt() throws Exception {
		// Account lisi is user id 2, the recipient (`to=2`) of the message sent below.
		Intent next = loginWithService("lisi", "87654321");
		MainActivity main = open(next, MainActivity.class);
		final MessageActivity sessions = open(new Intent(main, MessageActivity.class), MessageActivity.class);
		final ListView list = (ListView) sessions.findViewById(R.id.acbuwa_list);
		assertEquals(0, list.getAdapter().getCount());

		// The message content is URL-encoded because it is non-ASCII text in a query string. A
		// reply containing "200" marks acceptance.
		assertTrue(as("zhangsan", "12345678", "op=SendMsg&to=2&content=" + URLEncoder.encode("明天开会", "UTF-8")).contains("200"));
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		final TextView tabBadge = badgeOf(shadowOf(shadowOf(tabs).getSpecByTag("消息")).getIndicatorAsView().findViewById(R.id.main_activity_tab_badge));
		// Both the session list and the tab badge update asynchronously when the push arrives, so
		// the test waits for both together.
		waitFor(() -> list.getAdapter().getCount() == 1 && tabBadge.getVisibility() == View.VISIBLE);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("张三", text(list, 0, R.id.title));
		assertEquals("明天开会", text(list, 0, R.id.subtitle1));
		// Each session row carries its own unread count: one pushed message gives "1".
		assertEquals("1", badgeOf(row.findViewById(R.id.entity_view)).getText().toString());
		assertEquals(View.VISIBLE, badgeOf(row.findViewById(R.id.entity_view)).getVisibility());
		assertEquals("1", tabBadge.getText().toString());

		// Clicking the session starts the chat with the sender's id, 1.
		shadowOf(list).performItemClick(0);
		Intent intent = shadowOf(sessions).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra("id", 0));
		ChatActivity chat = open(intent, ChatActivity.class);
		final ListView talk = (ListView) chat.findViewById(R.id.listview);
		// Opening the chat marks the message read on the server, so the first `im_message` row's
		// `read_flag` turns from unread to 1.
		waitFor(() -> talk.getAdapter() != null && stored("im_message").get(0).getInt("read_flag") == 1);
		assertEquals("张三", ((TextView) chat.findViewById(R.id.topbar_title)).getText().toString());
		assertEquals("明天开会", text(talk, 0, R.id.tv_chatcontent));
		// Reading the chat clears all three counters: the session badge, the app's chat total and
		// the tab badge.
		assertEquals(0, (int) sessions.getBadge());
		assertEquals(0, (int) app.getBadgeChat());
		assertEquals(View.GONE, tabBadge.getVisibility());
	}

	@Test
	public void recordSentForReviewPushesTheApprovalsBadge() throws Exception {
		MainActivity main = open(loginWithService("lisi", "87654321"), MainActivity.class);
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		final TextView badge = badgeOf(shadowOf(shadowOf(tabs).getSpecByTag("审批")).getIndicatorAsView().findViewById(R.id.main_activity_tab_badge));
		// customer 2 waits for lisi: its count is pushed when the client registers, and again when customer 3 is sent to lisi
		waitFor(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));
		// `_event=2` with `review_entity=2` sends customer 3 to user 2 for review. The server
		// pushes the new count, so the badge goes from 1 to 2.
		as("zhangsan", "12345678", "op=Modify&_type=json&cloud=customer&id=3&_event=2&review_entity=2");
		waitFor(() -> "2".equals(badge.getText().toString()));
	}

	@Test
	public void sendAddsMessageOnlyWhenServerAccepts() throws Exception {
		loginWithService("zhangsan", "12345678");
		ChatActivity chat = open(new Intent(app, ChatActivity.class).putExtra("id", 2).putExtra("title", "李四"), ChatActivity.class);
		final ListView talk = (ListView) chat.findViewById(R.id.listview);
		// Sending only after the adapter exists means the history load has finished, so the list
		// holds only the message sent below.
		waitFor(() -> talk.getAdapter() != null);
		((EditText) chat.findViewById(R.id.txt_message)).setText("合同已发");
		chat.findViewById(R.id.btn_send).performClick();
		// The send completes within the click: the row appears at once, the server row names user
		// 2 as `to_entity`, and the input box is emptied.
		assertEquals(1, talk.getAdapter().getCount());
		assertEquals("合同已发", text(talk, 0, R.id.tv_chatcontent));
		assertEquals(2, stored("im_message").get(0).getInt("to_entity"));
		assertEquals("", ((EditText) chat.findViewById(R.id.txt_message)).getText().toString());
	}

	@Test
	public void sendWhileTheChatStillLoadsWaitsForIt() throws Exception {
		// Plain login without the service: this case needs no pushes.
		login("zhangsan", "12345678");
		// Holding the `MessageUtil` class lock keeps the load blocked. The click must then neither
		// send nor clear the text: the box keeps its text and the server stores nothing. The lock
		// is released at the end of the block.
		synchronized (MessageUtil.class) { // 会话的后台加载（MessageUtil.LoadChat）还没完成
			ChatActivity chat = open(new Intent(app, ChatActivity.class).putExtra("id", 2).putExtra("title", "李四"), ChatActivity.class);
			((EditText) chat.findViewById(R.id.txt_message)).setText("合同已发");
			chat.findViewById(R.id.btn_send).performClick();
			assertEquals("合同已发", ((EditText) chat.findViewById(R.id.txt_message)).getText().toString());
			assertTrue(stored("im_message").isEmpty());
		}
	}

	@Test
	public void refusedSendLeavesListUnchanged() throws Exception {
		loginWithService("zhangsan", "12345678");
		// 王五 (id 3) has left: the server refuses messages to him
		ChatActivity chat = open(new Intent(app, ChatActivity.class).putExtra("id", 3).putExtra("title", "王五"), ChatActivity.class);
		final ListView talk = (ListView) chat.findViewById(R.id.listview);
		waitFor(() -> talk.getAdapter() != null);
		((EditText) chat.findViewById(R.id.txt_message)).setText("在吗");
		chat.findViewById(R.id.btn_send).performClick();
		// A refused send changes nothing: the list stays empty and the typed text remains for
		// another try.
		assertEquals(0, talk.getAdapter().getCount());
		assertEquals("在吗", ((EditText) chat.findViewById(R.id.txt_message)).getText().toString());
		assertTrue(stored("im_message").isEmpty());
	}

	@Test
	public void messagesSentWhileOfflineArriveWhenClientRegisters() throws Exception {
		// Both messages are sent while lisi has no registered client, so the server can only
		// deliver them once the client registers.
		as("zhangsan", "12345678", "op=SendMsg&to=2&content=a");
		as("zhangsan", "12345678", "op=SendMsg&to=2&content=b");
		loginWithService("lisi", "87654321");
		MessageActivity sessions = open(new Intent(app, MessageActivity.class), MessageActivity.class);
		waitFor(() -> sessions.getBadge() == 2 && app.getBadgeChat() == 2);
		// Messages from one sender share one session, so two messages yield one row with a badge
		// of 2.
		assertEquals(1, ((ListView) sessions.findViewById(R.id.acbuwa_list)).getAdapter().getCount());
	}

	@Test
	public void historyFromLocalStoreLoadsOlderPageOnScrollToTop() throws Exception {
		// what an earlier run left in the local store: 25 messages from 张三
		for (int i = 0; i < 25; i++)
			app.getDb().execSQL("insert into im_message (type, from_entity, to_entity, read_flag, content, create_time) values (0, 1, 2, 1, 'm" + i + "', '2026-01-01 10:00:00')");
		// The matching `im_chat` row lets the session list show the conversation from local data
		// alone.
		app.getDb().execSQL("insert into im_chat (userid, key_name, unread, modify_time) values (1, '张三', 0, '2026-01-01 10:00:00')");
		loginWithService("lisi", "87654321");
		MessageActivity sessions = open(new Intent(app, MessageActivity.class), MessageActivity.class);
		ListView list = (ListView) sessions.findViewById(R.id.acbuwa_list);
		// The session's subtitle is the newest message, m24, the last one inserted.
		assertEquals("m24", text(list, 0, R.id.subtitle1));

		ChatActivity chat = open(new Intent(app, ChatActivity.class).putExtra("id", 1).putExtra("title", "张三"), ChatActivity.class);
		final ListView talk = (ListView) chat.findViewById(R.id.listview);
		// the newest page (20) opens at the bottom, at the top of it the older 5 are put in front
		waitFor(() -> talk.getAdapter() != null && talk.getAdapter().getCount() == 25);
		// Once both pages are loaded the adapter runs oldest to newest: position 0 is m0 and
		// position 24 is m24.
		assertEquals("m0", text(talk, 0, R.id.tv_chatcontent));
		assertEquals("m24", text(talk, 24, R.id.tv_chatcontent));
	}

	@Test
	public void exitForgetsClientSoNoMorePushes() throws Exception {
		loginWithService("lisi", "87654321");
		// Registering the client for pushes left exactly one row in the server's `im_client`
		// table.
		assertEquals(1, stored("im_client").size());
		SettingActivity setting = open(new Intent(app, SettingActivity.class), SettingActivity.class);
		setting.findViewById(R.id.lab_exit_system).performClick();
		// Exiting asks for confirmation first; the positive button carries it out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Exit removes the client row on the server and marks IM inactive locally, so the server
		// has no client left to push to.
		waitFor(() -> stored("im_client").isEmpty());
		assertFalse(app.isImActive());
	}
}
