/*
 * Robolectric tests of batch-adding child records and of the approvals tab, each logging in
 * through the shared server base before any screen is built. A customer form's purchase_item
 * sub-layout opens a group screen with its fast-add button. Products are picked there by category
 * with per-row buttons, then a review screen submits them, and the server's purchase_item list for
 * that parent is checked. The helpers chain in order: loaded waits for the form, fastAdd opens the
 * group screen from the form's recorded intent, and review opens the review screen from the group
 * screen's recorded intent.
 */
package com.lannotix.cloudapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lannotix.cloudapps.uitl.CloudJsonArray;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.view.MainActivity;
import com.lannotix.cloudapps.view.PageApprovalActivity;
import com.lannotix.cloudapps.view.PageFormActivity;
import com.lannotix.cloudapps.view.PageGroupActivity;
import com.lannotix.cloudapps.view.PageGroupReviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GroupTest extends ServerTestBase {

	/**
	 * Runs the controller through setup and returns the form only once prg_waiting is INVISIBLE.
	 * Callers read subLayoutList and the bottom bar after this, so these are filled before use.
	 */
	private static PageFormActivity loaded(ActivityController<PageFormActivity> controller) throws Exception {
		final PageFormActivity form = controller.setup().get();
		waitFor(() -> form.findViewById(R.id.prg_waiting).getVisibility() == View.INVISIBLE);
		return form;
	}

	// clicks + or - on the row of the list that shows this title
	private static void press(ListView list, String title, int button) {
		// Each row is built fresh by the adapter with no recycled view, so the click reaches a
		// view the ListView does not hold. Titles must match exactly, and the first match wins.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(title)) {
				row.findViewById(button).performClick();
				return;
			}
		}
		fail("no row " + title);
	}

	// customer 1's form, its fast-add button, and the group screen it opens with the first category's products
	private PageGroupActivity fastAdd(ActivityController<PageFormActivity> form) throws Exception {
		// loaded has already run setup, so the "purchase_item" entry exists when the fast-add
		// button is looked up.
		loaded(form).subLayoutList.get("purchase_item").findViewById(R.id.btn_fast_add).performClick();
		// The click is only recorded by Robolectric, not launched. The test checks request code
		// 1000 and then opens the recorded intent as its own activity.
		ShadowActivity.IntentForResult add = shadowOf(form.get()).getNextStartedActivityForResult();
		assertEquals(1000, add.requestCode);
		final PageGroupActivity group = open(add.intent, PageGroupActivity.class);
		final ListView items = (ListView) group.findViewById(R.id.item_list);
		// The adapter is null until the products arrive. A count of 1 is the first category, which
		// holds a single product.
		waitFor(() -> items.getAdapter() != null && items.getAdapter().getCount() == 1);
		return group;
	}

	private PageGroupReviewActivity review(PageGroupActivity group) {
		// The review screen is started for a result from the group screen. Its recorded intent is
		// opened here the same way fastAdd opens the group screen.
		group.findViewById(R.id.btn_review).performClick();
		return open(shadowOf(group).getNextStartedActivityForResult().intent, PageGroupReviewActivity.class);
	}

	@Test
	public void chosenQuantitiesBecomeChildRecordsOfTheParent() throws Exception {
		login("zhangsan", "12345678");
		Intent show = new Intent(RuntimeEnvironment.getApplication(), PageFormActivity.class).putExtra("cloud", "customer")
				.putExtra("op", "Show").putExtra("id", 1);
		// a choice left with Back on another record's batch add is not carried over
		PageGroupActivity left = fastAdd(Robolectric.buildActivity(PageFormActivity.class, new Intent(show).putExtra("id", 3)));
		// One 复印纸 is added on record 3's screen, and then Back leaves it. If that choice carried
		// over, the later check would find 复印纸 x4 instead of x3.
		press((ListView) left.findViewById(R.id.item_list), "复印纸", R.id.btn_add);
		left.onBackPressed();
		ActivityController<PageFormActivity> form = Robolectric.buildActivity(PageFormActivity.class, show);
		PageGroupActivity group = fastAdd(form);
		// the products grouped by category: 耗材 (复印纸) shown first, then 办公设备 (碎纸机, 打印机)
		ListView groups = (ListView) group.findViewById(R.id.group_list);
		// Two adapter rows, one per category.
		assertEquals(2, groups.getAdapter().getCount());
		ListView items = (ListView) group.findViewById(R.id.item_list);
		// Three presses of the add button give 复印纸 a quantity of 3.
		press(items, "复印纸", R.id.btn_add);
		press(items, "复印纸", R.id.btn_add);
		press(items, "复印纸", R.id.btn_add);
		// Position 1 selects the second category, so the item list switches to its two products.
		groups.performItemClick(null, 1, 1);
		assertEquals(2, items.getAdapter().getCount());
		press(items, "打印机", R.id.btn_add);
		press(items, "打印机", R.id.btn_add);

		final PageGroupReviewActivity review = review(group);
		// 碎纸机 was never pressed, so the review lists 2 rows rather than 3, one for each product
		// with a quantity.
		assertEquals(2, ((ListView) review.findViewById(R.id.item_list)).getAdapter().getCount());
		review.findViewById(R.id.btn_submit).performClick();
		// The submit finishes the review screen, and the result code must be RESULT_OK.
		waitFor(() -> review.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());
		// pid and pcloud limit the list to purchase_item rows whose parent is customer 1.
		CloudJsonArray rows = get("op=List&cloud=purchase_item&pid=1&pcloud=customer").getJSONArray("rows");
		assertEquals(2, rows.length());
		// Joins each row as "product xquantity;", e.g. "复印纸 x3;打印机 x2;". contains() keeps the
		// check independent of row order, and the joined string is the failure message.
		String lines = "";
		for (int i = 0; i < rows.length(); i++)
			lines += rows.getJSONObject(i).getString("product") + " x" + rows.getJSONObject(i).getString("quantity") + ";";
		assertTrue(lines, lines.contains("打印机 x2;") && lines.contains("复印纸 x3;"));

		// OK goes back through the group screen to the form, which reloads the subtable
		shadowOf(group).receiveResult(shadowOf(group).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertTrue(group.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(group).getResultCode());
		// The title view is taken before pause and resume, and the resume is expected to reload
		// the subtable. The count after the colon then reads 2 for the two submitted rows.
		final TextView title = (TextView) form.get().subLayoutList.get("purchase_item").findViewById(R.id.group_title);
		form.pause().resume();
		waitFor(() -> title.getText().toString().equals("采购清单 : 2"));
	}

	@Test
	public void itemBroughtToZeroIsNotSubmitted() throws Exception {
		login("zhangsan", "12345678");
		Intent show = new Intent(RuntimeEnvironment.getApplication(), PageFormActivity.class).putExtra("cloud", "customer")
				.putExtra("op", "Show").putExtra("id", 1);
		PageGroupActivity group = fastAdd(Robolectric.buildActivity(PageFormActivity.class, show));
		ListView items = (ListView) group.findViewById(R.id.item_list);
		press(items, "复印纸", R.id.btn_add);
		((ListView) group.findViewById(R.id.group_list)).performItemClick(null, 1, 1);
		press(items, "打印机", R.id.btn_add);
		final PageGroupReviewActivity review = review(group);
		press((ListView) review.findViewById(R.id.item_list), "复印纸", R.id.btn_minus);
		review.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> review.isFinishing());
		CloudJsonObject rows = get("op=List&cloud=purchase_item&pid=1&pcloud=customer");
		assertEquals(1, rows.getInt("total"));
		assertEquals("打印机", rows.getJSONArray("rows").getJSONObject(0).getString("product"));
	}

	@Test
	public void recordSentForReviewShowsInTheApprovalsTabUntilReviewed() throws Exception {
		login("zhangsan", "12345678");
		// Sends customer 3 for review with review_entity 2. The response's id field must read 200.
		assertEquals(200, get("op=Modify&_type=json&cloud=customer&id=3&_event=2&review_entity=2").getInt("id"));
		// A second account logs in. Its main screen and approval tab are the views checked from
		// here on.
		MainActivity main = open(login("lisi", "87654321"), MainActivity.class);
		// The approval tab is built on its own, beside the main screen.
		ActivityController<PageApprovalActivity> tab = Robolectric.buildActivity(PageApprovalActivity.class).setup();
		final ListView list = (ListView) tab.get().findViewById(R.id.taskList);
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// The badge text is the second child of the parent of the 审批 tab indicator's badge view.
		View target = shadowOf(shadowOf(tabs).getSpecByTag("审批")).getIndicatorAsView().findViewById(R.id.main_activity_tab_badge);
		final TextView badge = (TextView) ((ViewGroup) target.getParent()).getChildAt(1);
		// customer 2 (seeded with lisi as its handler) and customer 3, just sent
		waitFor(() -> list.getAdapter().getCount() == 2 && badge.getVisibility() == View.VISIBLE);
		assertEquals("2", badge.getText().toString());
		// The row order is not fixed, so the row for id 3 is found first.
		int row = ((CloudJsonObject) list.getAdapter().getItem(0)).getInt("id") == 3 ? 0 : 1;
		assertEquals("客户: 南方软件科技", ((CloudJsonObject) list.getAdapter().getItem(row)).getString("title"));
		// Clicking the row starts a form with op "Review", which is opened and loaded here.
		list.performItemClick(null, row, row);
		Intent open = shadowOf(tab.get()).getNextStartedActivity();
		assertEquals("Review", open.getStringExtra("op"));
		final PageFormActivity form = loaded(Robolectric.buildActivity(PageFormActivity.class, open));
		ViewGroup bar = (ViewGroup) form.findViewById(R.id.layout_bottombar);
		// Every bottom-bar child is cast to Button, and only the one labelled 同意 is clicked.
		for (int i = 0; i < bar.getChildCount(); i++)
			if (((Button) bar.getChildAt(i)).getText().toString().equals("同意"))
				bar.getChildAt(i).performClick();
		waitFor(() -> form.isFinishing());
		// After the form finishes, customer 3's review_state_id must read 3.
		assertEquals(3, get("op=Get&cloud=customer&id=3").getInt("review_state_id"));

		// Pausing and resuming reloads the tab. Only customer 2 stays pending, so the list and the
		// badge both drop to 1.
		tab.pause().resume();
		waitFor(() -> list.getAdapter().getCount() == 1 && "1".equals(badge.getText().toString()));
		assertEquals(2, ((CloudJsonObject) list.getAdapter().getItem(0)).getInt("id"));
	}
}
