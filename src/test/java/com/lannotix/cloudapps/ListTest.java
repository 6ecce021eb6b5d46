/*
 * Robolectric tests of the paged record list. The list shows pages of ten with a footer row that
 * loads more and later shows the total. The tests cover keyword and popup search filters, picking
 * a user from a list opened in select mode, row toolbar actions that call the server with or
 * without a GPS fix, the offline page cache and the contact dialog. customers logs in, opens the
 * customer list and waits for its first page. rows, row and title read the adapter, whose last
 * item is the footer. searchBox and searchField reach the popup search panel.
 */
package com.lannotix.cloudapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lannotix.cloudapps.bean.CommonEntity;
import com.lannotix.cloudapps.uitl.CacheUtil;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.view.PageListActivity;
import com.lannotix.cloudapps.view.PageMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListTest extends ServerTestBase {

	// the customer list as the apps menu opens it (NavMenuItem: cloud and title), once its first page is in
	private PageListActivity customers(String account, String password) throws Exception {
		login(account, password);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageListActivity.class);
		intent.putExtra("cloud", "customer");
		intent.putExtra("title", "客户");
		final PageListActivity list = open(intent, PageListActivity.class);
		// The first page holds 10 rows.
		waitFor(() -> rows(list) == 10);
		return list;
	}

	private static ListAdapter adapter(Activity list) {
		return ((ListView) list.findViewById(R.id.page_list)).getAdapter();
	}

	private static int rows(Activity list) {
		// The adapter count includes the footer row, e.g. 11 for a page of 10. A null adapter,
		// before the table arrives, counts as 0.
		return adapter(list) == null ? 0 : adapter(list).getCount() - 1;
	}

	private static View row(Activity list, int i) {
		return adapter(list).getView(i, null, (ListView) list.findViewById(R.id.page_list));
	}

	private static String title(Activity list, int i) {
		// Items are CommonEntity objects, and the title comes from them, not from the row view.
		return ((CommonEntity) adapter(list).getItem(i)).getTitle();
	}

	private static CloudJsonObject get(int id) {
		// Reads one customer straight from the server, bypassing the list.
		return CloudUtil.getJSONObject(RuntimeEnvironment.getApplication(), "op=Get&cloud=customer&id=" + id);
	}

	// the advanced search panel: the box under a field's title
	private static View searchField(PopupWindow box, String name) {
		ViewGroup fields = (ViewGroup) box.getContentView().findViewById(R.id.layout_searchbox);
		// The loop stops one short of the end so that i + 1 always exists. A label with no box
		// after it, or no matching label, gives null.
		for (int i = 0; i < fields.getChildCount() - 1; i++)
			if (fields.getChildAt(i) instanceof TextView && name.equals(((TextView) fields.getChildAt(i)).getText().toString()))
				return fields.getChildAt(i + 1);
		return null;
	}

	private static PopupWindow searchBox(Activity list) {
		list.findViewById(R.id.btn_searchbox).performClick();
		// The panel is found as the application's latest PopupWindow after the click.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void pagesOfTenAndLoadMore() throws Exception {
		final PageListActivity list = customers("zhangsan", "12345678");
		assertEquals("客户", text(list.getWindow().getDecorView(), R.id.topbar_title));
		assertEquals("青山环保", title(list, 0));
		assertEquals(View.VISIBLE, list.findViewById(R.id.btn_add).getVisibility());
		// After 10 rows, index 10 is the footer, which reads load_more_data while more pages
		// remain.
		View footer = row(list, 10);
		assertEquals(list.getString(R.string.load_more_data), text(footer, R.id.more));
		footer.performClick();
		// The second page brings the last 2 of 12 rows, and the footer then shows the total
		// instead.
		waitFor(() -> rows(list) == 12);
		assertEquals("华东贸易有限公司", title(list, 11));
		assertEquals("共12条记录", text(row(list, 12), R.id.more));
	}

	@Test
	public void keywordSelectAndDateFiltersNarrowRows() throws Exception {
		final PageListActivity list = customers("zhangsan", "12345678");
		((EditText) list.findViewById(R.id.txt_keyword)).setText("科技");
		list.findViewById(R.id.btn_search).performClick();
		waitFor(() -> rows(list) == 3);
		for (int i = 0; i < 3; i++)
			assertTrue(title(list, i).contains("科技"));

		PopupWindow box = searchBox(list);
		// The select field opens a dialog, and item 0 is A类. The field's first child then shows
		// the chosen label.
		searchField(box, "客户等级").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("A类", ((TextView) ((ViewGroup) searchField(box, "客户等级")).getChildAt(0)).getText().toString());
		box.getContentView().findViewById(R.id.btn_search).performClick();
		// The search leaves 2 rows, in the order asserted below.
		waitFor(() -> rows(list) == 2);
		assertEquals("远航船务", title(list, 0));
		assertEquals("华东贸易有限公司", title(list, 1));

		box = searchBox(list);
		// btn_clear empties the panel's fields before the date filter is set.
		box.getContentView().findViewById(R.id.btn_clear).performClick();
		searchField(box, "成立日期").performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) picker.findViewById(R.id.datepicker)).updateDate(2008, 4, 12);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the positive button before the search is started.
		shadowOf(Looper.getMainLooper()).idle();
		box.getContentView().findViewById(R.id.btn_search).performClick();
		waitFor(() -> rows(list) == 1);
		assertEquals("华东贸易有限公司", title(list, 0));
	}

	@Test
	public void entitySearchPicksFromListInSelectMode() throws Exception {
		final PageListActivity list = customers("zhangsan", "12345678");
		PopupWindow box = searchBox(list);
		searchField(box, "负责人").performClick();
		// An entity field starts the user list for a result, with mode "select".
		ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
		assertEquals("user", pick.intent.getStringExtra("cloud"));
		assertEquals("select", pick.intent.getStringExtra("mode"));

		final PageListActivity select = open(pick.intent, PageListActivity.class);
		waitFor(() -> rows(select) == 3);
		// The add button is hidden in select mode.
		assertEquals(View.INVISIBLE, select.findViewById(R.id.btn_add).getVisibility());
		assertEquals("李四", title(select, 1));
		((ListView) select.findViewById(R.id.page_list)).performItemClick(row(select, 1), 1, 1);
		assertTrue(select.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		Intent result = shadowOf(select).getResultIntent();
		assertEquals("2", result.getData().getQueryParameter("id"));
		assertEquals("李四", result.getData().getQueryParameter("key_name"));
		assertEquals("lisi", CloudJsonObject.Parse(result.getStringExtra("data")).getString("account"));

		// a row opens its form (request 0), whose result is no search pick; the picked user is
		((ListView) list.findViewById(R.id.page_list)).performItemClick(row(list, 0), 0, 0);
		ShadowActivity.IntentForResult form = shadowOf(list).getNextStartedActivityForResult();
		assertEquals("Show", form.intent.getStringExtra("op"));
		assertEquals(12, form.intent.getIntExtra("id", 0));
		// The form result comes back first with an empty Intent and must not fill the search
		// field.
		shadowOf(list).receiveResult(form.intent, Activity.RESULT_OK, new Intent());
		shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, result);
		box.getContentView().findViewById(R.id.btn_search).performClick();
		// Filtering by the picked user leaves 4 rows.
		waitFor(() -> rows(list) == 4);
		assertEquals("恒通汽配", title(list, 0));
	}

	@Test
	public void ajaxActionWithoutGpsRunsOnServer() throws Exception {
		final PageListActivity list = customers("lisi", "87654321");
		// Counts customer 2's op_record children before the action, so the increase can be checked
		// afterwards.
		int before = get(2).getJSONObject("_subcounts").getInt("op_record");
		((EditText) list.findViewById(R.id.txt_keyword)).setText("北方");
		list.findViewById(R.id.btn_search).performClick();
		waitFor(() -> rows(list) == 1);
		// The action is the first button in the row's toolbar.
		Button urge = (Button) ((ViewGroup) row(list, 0).findViewById(R.id.toolbar)).getChildAt(0);
		assertEquals("催办", urge.getText().toString());
		urge.performClick();
		waitFor(() -> "催办成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(before + 1, get(2).getJSONObject("_subcounts").getInt("op_record"));
	}

	@Test
	public void gpsActionTakesLocationAndChangesRecord() throws Exception {
		final PageListActivity list = customers("zhangsan", "12345678");
		Button sign = (Button) ((ViewGroup) row(list, 0).findViewById(R.id.toolbar)).getChildAt(0);
		assertEquals("签到", sign.getText().toString());
		sign.performClick();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(121.5);
		fix.setLatitude(31.2);
		fix.setTime(System.currentTimeMillis());
		// The GPS action waits for a location, which is fed here through the shadow
		// LocationManager.
		shadowOf((LocationManager) list.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		waitFor(() -> "签到成功".equals(ShadowToast.getTextOfLatestToast()));
		// On success the list reloads from page 1, so it shows 10 rows again.
		waitFor(() -> rows(list) == 10); // 在页面线程上从第 1 页重新载入
		// gps is stored as "longitude,latitude". The address is latitude then longitude with six
		// decimals, e.g. 31.200000,121.500000.
		assertEquals("121.5,31.2", get(12).getString("gps"));
		assertEquals("31.200000,121.500000", get(12).getString("address"));
	}

	@Test
	public void offlineCacheTakesEveryPageOfRows() throws Exception {
		login("zhangsan", "12345678");
		// 95 new customers plus the 12 seeded ones make a total of 107, more than one 100-row page
		// of the cache.
		for (int i = 0; i < 95; i++)
			get("op=Add&_type=json&cloud=customer&key_name=新客户" + i);
		final PageListActivity list = customers("zhangsan", "12345678");
		waitFor(() -> CacheUtil.pageCacheRecord(list, "customer", 1, 100, "").getInt("total") == 107);
	}

	@Test
	public void searchBeforeTheTableArrivesIsIgnored() throws Exception {
		login("zhangsan", "12345678");
		server.stop(); // 表定义取不到
		// With the server stopped, the table definition for "product" never arrives.
		PageListActivity list = open(new Intent(RuntimeEnvironment.getApplication(), PageListActivity.class).putExtra("cloud", "product"), PageListActivity.class);
		list.findViewById(R.id.btn_search).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The adapter is still null after the click, so the search started nothing.
		assertNull(adapter(list));
	}

	@Test
	public void contactOffersChatCallAndSms() throws Exception {
		login("zhangsan", "12345678");
		PageMainActivity apps = Robolectric.buildActivity(PageMainActivity.class).setup().get();
		final ExpandableListView features = (ExpandableListView) apps.findViewById(R.id.features);
		waitFor(() -> features.getExpandableListAdapter().getGroupCount() == 2);
		ClickFeature(features, 1, 0); // 沟通 / 通讯录
		final PageListActivity list = open(shadowOf(apps).getNextStartedActivity(), PageListActivity.class);
		// The contact list shows two entries.
		waitFor(() -> rows(list) == 2);
		((ListView) list.findViewById(R.id.page_list)).performItemClick(row(list, 1), 1, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(5, dialog.getListView().getCount()); // chat, call and SMS to the mobile, call the desk and short numbers
		// Item 1 dials the mobile number with a tel: URI.
		shadowOf(dialog).clickOnItem(1);
		assertEquals("tel:13800000001", shadowOf(list).getNextStartedActivity().getData().toString());
		((ListView) list.findViewById(R.id.page_list)).performItemClick(row(list, 1), 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult chat = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(1, chat.intent.getIntExtra("id", 0));
		assertEquals("张三", chat.intent.getStringExtra("title"));
	}

	@Test
	public void serverDownShowsCachedRowsOffline() throws Exception {
		final PageListActivity list = customers("zhangsan", "12345678");
		// The cache must first hold all 12 customers before the server goes away.
		waitFor(() -> CacheUtil.pageCacheRecord(list, "customer", 1, 100, "").getInt("total") == 12);
		// Writes record 11's cached data back with setCacheRecord and a last argument of 1.
		// Afterwards row 1 reads 草稿.
		CacheUtil.setCacheRecord(list, "customer", CacheUtil.getCacheRecord(list, "customer", 11), 1);
		server.stop();
		list.findViewById(R.id.btn_search).performClick();
		// A title in brackets marks offline mode.
		waitFor(() -> "[客户]".equals(text(list.getWindow().getDecorView(), R.id.topbar_title)));
		assertEquals("当前处于离线模式", ShadowToast.getTextOfLatestToast());
		assertEquals(10, rows(list));
		assertEquals("离线", text(row(list, 0), R.id.lab_off_line));
		assertEquals("明德教育科技", title(list, 1));
		assertEquals("草稿", text(row(list, 1), R.id.lab_off_line));
		// The footer loads the next page from the cache, giving all 12 rows.
		row(list, 10).performClick(); // the next cached page
		waitFor(() -> rows(list) == 12);
		assertEquals("华东贸易有限公司", title(list, 11));
	}
}
