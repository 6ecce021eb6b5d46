/*
 * Runs the mail screens end to end against the in-process server: each test logs in through the
 * login screen, then opens folder lists, compose screens and dialogs as a user would and checks
 * titles, fields and toasts. folder opens EmailActivity on a cloud such as "mail_record[inbox]"
 * and waits for its first page, titles reads the mail subjects from that list, and opened clicks a
 * row and returns the intent it starts. The tests expect zhangsan's inbox to start with two mails
 * and the sent folder with only "合同审批".
 */
package com.lannotix.cloudapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lannotix.cloudapps.bean.CommonEntity;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.view.EmailActivity;
import com.lannotix.cloudapps.view.EmailEditActivity;
import com.lannotix.cloudapps.view.PageListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MailTest extends ServerTestBase {

	@Test
	public void composeAndSendFilesInSentFolderAndReceiversInbox() throws Exception {
		login("zhangsan", "12345678");
		EmailActivity inbox = folder("mail_record[inbox]");
		inbox.findViewById(R.id.btn_add).performClick();
		// Item 0 of the add dialog starts the compose screen, taken here from the inbox's next
		// started activity.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		EmailEditActivity edit = open(shadowOf(inbox).getNextStartedActivity(), EmailEditActivity.class);
		edit.findViewById(R.id.btn_add).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivity();
		assertEquals(PageListActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals("user[contact]", pick.getStringExtra("cloud"));
		assertEquals("select", pick.getStringExtra("mode"));
		// the row PageListActivity returns in select mode
		String row = CloudUtil.getJSONObject(edit, "op=Page&cloud=user[contact]&key_word=lisi").getJSONArray("rows").getJSONObject(0).toString();
		// Plays back what PageListActivity returns in select mode: id and key_name in the data URI
		// and the full contact row in "data", from which the receiver field takes the name and
		// mail address.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent(null, Uri.parse("?id=2&key_name=李四")).putExtra("data", row));
		assertEquals("李四 <lisi@vendor.example>;", text(edit, R.id.txt_receiver));
		((EditText) edit.findViewById(R.id.txt_subject)).setText("季度预算");
		((EditText) edit.findViewById(R.id.txt_body)).setText("请查收");
		edit.findViewById(R.id.btn_submit).performClick();
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());
		// The new mail is listed before the mail that was already in the sent folder.
		assertEquals(Arrays.asList("季度预算", "合同审批"), titles(folder("mail_record[send]")));
		assertFalse(titles(folder("mail_record[inbox]")).contains("季度预算"));

		// Logging in again replaces the session, so the same inbox cloud now lists lisi's mail.
		login("lisi", "87654321");
		assertEquals(Arrays.asList("季度预算"), titles(folder("mail_record[inbox]")));
		assertEquals("请查收", text(open(opened(folder("mail_record[inbox]"), 0), EmailEditActivity.class), R.id.txt_body));
	}

	@Test
	public void savedDraftReopensAndSendsFromDrafts() throws Exception {
		login("zhangsan", "12345678");
		EmailEditActivity edit = open(new Intent(RuntimeEnvironment.getApplication(), EmailEditActivity.class), EmailEditActivity.class);
		((EditText) edit.findViewById(R.id.txt_subject)).setText("报价单草稿");
		((EditText) edit.findViewById(R.id.txt_body)).setText("价格待定");
		edit.findViewById(R.id.btn_save).performClick();
		assertEquals("草稿已保存", ShadowToast.getTextOfLatestToast());

		EmailActivity list = folder("mail_record[inbox]");
		list.findViewById(R.id.btn_add).performClick();
		// Item 2 switches this same list to the drafts folder, as the title check shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("草稿箱", text(list, R.id.topbar_title));
		assertEquals(Arrays.asList("报价单草稿"), titles(list));
		EmailEditActivity draft = open(opened(list, 0), EmailEditActivity.class);
		assertEquals("报价单草稿", text(draft, R.id.txt_subject));
		assertEquals("价格待定", text(draft, R.id.txt_body));

		// sent from the screen that saved it: the draft itself is sent
		((EditText) edit.findViewById(R.id.txt_receiver)).setText("李四 <lisi@vendor.example>;");
		edit.findViewById(R.id.btn_submit).performClick();
		assertTrue(edit.isFinishing());
		// The saved draft is moved on send, not copied: the drafts folder ends empty and the sent
		// folder lists it first.
		assertTrue(titles(folder("mail_record[draft]")).isEmpty());
		assertEquals("报价单草稿", titles(folder("mail_record[send]")).get(0));
	}

	@Test
	public void keywordSearchFindsMailBySubject() throws Exception {
		login("zhangsan", "12345678");
		EmailActivity inbox = folder("mail_record[inbox]");
		// Two mails before the search, one after, so the keyword really filters by subject.
		assertEquals(2, titles(inbox).size());
		((EditText) inbox.findViewById(R.id.txt_search)).setText("周报");
		inbox.findViewById(R.id.btn_search).performClick();
		assertEquals(Arrays.asList("本周销售周报"), titles(inbox));
	}

	@Test
	public void sendingWithoutReceiverIsRefused() throws Exception {
		login("zhangsan", "12345678");
		EmailEditActivity edit = open(new Intent(RuntimeEnvironment.getApplication(), EmailEditActivity.class), EmailEditActivity.class);
		((EditText) edit.findViewById(R.id.txt_subject)).setText("无人收");
		edit.findViewById(R.id.btn_submit).performClick();
		assertEquals("请选择收件人", ShadowToast.getTextOfLatestToast());
		// A refused send keeps the screen open and adds nothing to the sent folder.
		assertFalse(edit.isFinishing());
		assertEquals(Arrays.asList("合同审批"), titles(folder("mail_record[send]")));
	}

	@Test
	public void moreLoadsTheNextSearchPageAfterAFolderThatFitOnePage() throws Exception {
		login("zhangsan", "12345678");
		// Eleven mails match "R&D" and one does not; the name is URL-encoded because a bare "&"
		// would end key_name at "R" and start a new parameter.
		for (int i = 0; i < 11; i++)
			get("op=Add&cloud=mail_record&review_state=1&send_to=&key_name=" + URLEncoder.encode("R&D 计划 " + i, "UTF-8"));
		get("op=Add&cloud=mail_record&review_state=1&send_to=&key_name=Rust");
		// The inbox fits one page, so the test checks that paging starts again after a folder
		// switch and a search.
		EmailActivity list = folder("mail_record[inbox]"); // 2 封，一页载完
		list.findViewById(R.id.btn_add).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		((EditText) list.findViewById(R.id.txt_search)).setText("R&D");
		list.findViewById(R.id.btn_search).performClick();
		ListView view = (ListView) list.findViewById(R.id.page_list);
		// First page holds 10 of the 11 matches; the trailing 更多 row is not a CommonEntity and
		// titles leaves it out.
		assertEquals(10, titles(list).size());
		view.getAdapter().getView(view.getAdapter().getCount() - 1, null, view).performClick(); // 更多
		assertEquals(11, titles(list).size());
		// The next page keeps the search keyword, so "Rust" never appears.
		assertFalse(titles(list).contains("Rust"));
	}

	@Test
	public void withoutTheServerFolderStaysAndMailIsNotSaved() throws Exception {
		login("zhangsan", "12345678");
		EmailActivity list = folder("mail_record[inbox]");
		// Stopped only after the inbox loaded, so the later folder switch and save are the
		// requests that fail.
		server.stop();
		list.findViewById(R.id.btn_add).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		// A failed folder switch leaves the list and title on the inbox.
		assertEquals("收件箱", text(list, R.id.topbar_title));
		list.findViewById(R.id.btn_add).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		EmailEditActivity edit = open(shadowOf(list).getNextStartedActivity(), EmailEditActivity.class);
		edit.findViewById(R.id.btn_save).performClick();
		assertEquals("无法连接服务器，请检查网络和服务器设置", ShadowToast.getTextOfLatestToast());
	}

	private EmailActivity folder(String cloud) throws Exception {
		EmailActivity a = open(new Intent(RuntimeEnvironment.getApplication(), EmailActivity.class).putExtra("cloud", cloud), EmailActivity.class);
		// The adapter is set only once the background load has posted its page; before that titles
		// would call getCount on null.
		waitFor(() -> ((ListView) a.findViewById(R.id.page_list)).getAdapter() != null);
		return a;
	}

	/**
	 * Counts only CommonEntity rows, so non-mail rows such as the 更多 row are skipped.
	 */
	private static List<String> titles(EmailActivity a) {
		ListAdapter adapter = ((ListView) a.findViewById(R.id.page_list)).getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof CommonEntity)
				titles.add(((CommonEntity) adapter.getItem(i)).getTitle());
		return titles;
	}

	// clicks a row and returns the intent it opens
	private static Intent opened(EmailActivity a, int position) {
		((ListView) a.findViewById(R.id.page_list)).performItemClick(null, position, position);
		// Null if the click started no activity.
		return shadowOf(a).getNextStartedActivity();
	}
}
