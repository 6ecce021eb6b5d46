/*
 * Robolectric tests of the home screen, the apps screen and the web page screen, run with a
 * logged-in session except in the error case. The home test checks that this week's schedules fill
 * the list and mark calendar cells, and that cells, rows and the settings button start the right
 * screens. The apps tests switch module buttons, which replace the expandable feature groups, and
 * check the intents that features start. A final test checks that only server pages get the "app"
 * JavaScript interface and the session cookie. Title reads a row's title from a freshly built row
 * view.
 */
package com.lannotix.cloudapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.view.HomeActivity;
import com.lannotix.cloudapps.view.PageFormActivity;
import com.lannotix.cloudapps.view.PageListActivity;
import com.lannotix.cloudapps.view.PageMainActivity;
import com.lannotix.cloudapps.view.SettingActivity;
import com.lannotix.cloudapps.view.WebviewActivity;
import com.lannotix.cloudapps.view.ui.CalendarCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends ServerTestBase {

	@Test
	public void homeListsWeekSchedulesAndMarksTheirDays() throws Exception {
		login("zhangsan", "12345678");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		final ListView list = (ListView) home.findViewById(R.id.item_list);
		// zhangsan's schedules are today and tomorrow (when still this week); lisi's (today+3) is not his
		LocalDate today = LocalDate.now(), tomorrow = today.plusDays(1);
		// getValue() is 7 for Sunday, and Sunday begins a new week here. Tomorrow's schedule
		// counts only when tomorrow is not Sunday, e.g. on a Saturday only today is listed.
		List<String> days = tomorrow.getDayOfWeek().getValue() == 7 ? Arrays.asList(today.toString()) : Arrays.asList(today.toString(), tomorrow.toString());
		// The list holds the schedule rows plus two notices, e.g. 4 rows when both days count.
		waitFor(() -> list.getAdapter().getCount() == days.size() + 2);
		// Today's schedule sits at the last schedule index, and the first notice follows right
		// after it at days.size().
		assertEquals("日程 " + today + " 拜访华东贸易", Title(list, days.size() - 1));
		assertEquals("通知: 移动办公上线", Title(list, days.size()));

		LinearLayout calendar = (LinearLayout) home.findViewById(R.id.calendar);
		// Seven day cells come first, then one more child at index 7 that opens all schedules.
		assertEquals(8, calendar.getChildCount());
		List<String> marked = new ArrayList<String>();
		for (int i = 0; i < 7; i++) {
			CalendarCell cell = (CalendarCell) calendar.getChildAt(i);
			// A day counts as marked when its lab_title background is a ColorDrawable.
			if (cell.findViewById(R.id.lab_title).getBackground() instanceof ColorDrawable)
				marked.add(new SimpleDateFormat("yyyy-MM-dd").format(cell.getDate()));
		}
		assertEquals(days.size(), marked.size());
		assertTrue(marked.containsAll(days));

		// value % 7 maps Sunday (7) to cell 0 and Monday–Saturday to cells 1–6. A Wednesday (3),
		// for example, is cell 3.
		calendar.getChildAt(today.getDayOfWeek().getValue() % 7).performClick();
		Intent day = shadowOf(home).getNextStartedActivity();
		assertEquals(PageListActivity.class.getName(), day.getComponent().getClassName());
		assertEquals("schedule", day.getStringExtra("cloud"));
		assertEquals("&handle_entity=*&expire_date=" + today, day.getStringExtra("query"));
		// The eighth child starts the schedule list without a date in the query.
		calendar.getChildAt(7).performClick();
		assertEquals("&handle_entity=*", shadowOf(home).getNextStartedActivity().getStringExtra("query"));

		// A schedule row at position 0 starts no activity.
		list.performItemClick(null, 0, 0);
		assertNull(shadowOf(home).getNextStartedActivity());
		// Position days.size() + 1 is the second notice, which starts the web page screen with its
		// title.
		list.performItemClick(null, days.size() + 1, 0);
		Intent web = shadowOf(home).getNextStartedActivity();
		assertEquals("通知: 系统升级通知", web.getStringExtra("title"));
		WebviewActivity page = open(web, WebviewActivity.class);
		// The help URL is relative, so it is prefixed with the server base path before comparing
		// it with what the WebView loaded.
		String url = CloudUtil.BasePath(page) + "api.do?op=Help&cloud=notice&id=1";
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
		// The session cookie must be set for the server URL so that the page loads within the
		// logged-in session.
		assertTrue(CookieManager.getInstance().getCookie(url).contains("JSESSIONID="));
		assertEquals("通知: 系统升级通知", ((TextView) page.findViewById(R.id.topbar_title)).getText().toString());

		home.findViewById(R.id.btn_setting).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void homeErrorShowsRemark() throws Exception {
		// Without a login, the home screen must toast the server's remark.
		Robolectric.buildActivity(HomeActivity.class).setup();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("未登录或登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void appsListModuleGroupsAndOpenFeatures() throws Exception {
		login("zhangsan", "12345678");
		PageMainActivity apps = Robolectric.buildActivity(PageMainActivity.class).setup().get();
		final ExpandableListView features = (ExpandableListView) apps.findViewById(R.id.features);
		// The features load asynchronously, and the first module shows two groups.
		waitFor(() -> features.getExpandableListAdapter().getGroupCount() == 2);
		assertEquals("办公", ((TextView) apps.findViewById(R.id.lab_title)).getText().toString());
		assertEquals("日常办公", features.getExpandableListAdapter().getGroup(0));
		assertEquals("沟通", features.getExpandableListAdapter().getGroup(1));
		LinearLayout modules = (LinearLayout) apps.findViewById(R.id.module_view);
		assertEquals(4, modules.getChildCount());
		final ImageView icon = (ImageView) modules.getChildAt(0).findViewById(R.id.img_icon);
		// The module icon arrives after the list does, so the test waits for its drawable.
		waitFor(() -> icon.getDrawable() != null);

		ClickFeature(features, 0, 0);
		Intent list = shadowOf(apps).getNextStartedActivity();
		assertEquals(PageListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("schedule", list.getStringExtra("cloud"));
		assertEquals("&handle_entity=*", list.getStringExtra("query"));

		// The second module replaces the groups with its own single group, 客户管理.
		modules.getChildAt(1).performClick();
		waitFor(() -> "客户管理".equals(features.getExpandableListAdapter().getGroup(0)));
		assertEquals(1, features.getExpandableListAdapter().getGroupCount());
		// The second feature of that group starts the customer form with op "Add".
		ClickFeature(features, 0, 1);
		Intent form = shadowOf(apps).getNextStartedActivity();
		assertEquals(PageFormActivity.class.getName(), form.getComponent().getClassName());
		assertEquals("customer", form.getStringExtra("cloud"));
		assertEquals("Add", form.getStringExtra("op"));
	}

	@Test
	public void groupWithoutFeaturesKeepsLaterGroupsAndWebFeatureOpensPage() throws Exception {
		login("zhangsan", "12345678");
		PageMainActivity apps = Robolectric.buildActivity(PageMainActivity.class).setup().get();
		final ExpandableListView features = (ExpandableListView) apps.findViewById(R.id.features);
		waitFor(() -> features.getExpandableListAdapter().getGroupCount() == 2);
		((LinearLayout) apps.findViewById(R.id.module_view)).getChildAt(3).performClick();
		// After the fourth module is clicked, 使用说明 is the only group and sits at index 0.
		waitFor(() -> "使用说明".equals(features.getExpandableListAdapter().getGroup(0)));
		assertEquals(1, features.getExpandableListAdapter().getGroupCount());
		ClickFeature(features, 0, 0);
		Intent web = shadowOf(apps).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
		// The url extra stays relative, as given by the feature.
		assertEquals("api.do?op=Help&cloud=notice&id=2", web.getStringExtra("url"));
	}

	@Test
	public void pagesOfOtherSitesGetNeitherTheAppInterfaceNorTheSession() throws Exception {
		login("zhangsan", "12345678");
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.item_about_us).performClick(); // 关于我们：公司网站
		// The about page is an external site. It loads without the "app" interface, and no cookie
		// is stored for its host.
		WebView about = (WebView) open(shadowOf(setting).getNextStartedActivity(), WebviewActivity.class).findViewById(R.id.webView1);
		assertEquals("http://www.vendor.example", shadowOf(about).getLastLoadedUrl());
		assertNull(shadowOf(about).getJavascriptInterface("app"));
		assertNull(CookieManager.getInstance().getCookie("http://www.vendor.example"));
		// 服务器网页里链到别的网站：由系统浏览器打开
		WebviewActivity help = open(new Intent(setting, WebviewActivity.class).putExtra("url", "api.do?op=Help&cloud=notice&id=2"), WebviewActivity.class);
		WebView web = (WebView) help.findViewById(R.id.webView1);
		// A page from the server gets the "app" interface.
		assertNotNull(shadowOf(web).getJavascriptInterface("app"));
		// shouldOverrideUrlLoading returns true for a link to another site, and the screen starts
		// an ACTION_VIEW intent for it instead of loading the link.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.vendor.example/news"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(help).getNextStartedActivity().getAction());
	}

	private static String Title(ListView list, int position) {
		// Builds the row with no recycled view and reads its title TextView.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.title)).getText().toString();
	}
}
