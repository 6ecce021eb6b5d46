/*
 * Robolectric tests of the generic record form PageFormActivity. Each test opens a form for a
 * table (the `cloud` extra) in Add or Show mode, fills fields by their labels and drives pickers,
 * dialogs, camera and image pickers through Robolectric shadows. Results are checked on the server
 * with `get` requests and on the form's widgets and toasts. `form` builds the launch intent,
 * `loaded` opens it and waits for the spinner to hide, and `pick` selects an entity by title in
 * the popup picker. Several tests depend on the server's seed data: 12 customers exist, so a newly
 * added one gets id 13.
 */
package com.lannotix.cloudapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.bean.CommonEntity;
import com.lannotix.cloudapps.uitl.CacheUtil;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.uitl.SystemUtil;
import com.lannotix.cloudapps.view.BarCodeActivity;
import com.lannotix.cloudapps.view.ImageViewActivity;
import com.lannotix.cloudapps.view.ImgFileListActivity;
import com.lannotix.cloudapps.view.PageFormActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FormTest extends ServerTestBase {

	// the form as the list opens it (op Add, or Show with the row's id)
	private PageFormActivity form(String cloud, String op, int id) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageFormActivity.class).putExtra("cloud", cloud).putExtra("op", op);
		// An Add form gets no `id` extra at all, so the activity sees the extra's default.
		if (id != 0)
			intent.putExtra("id", id);
		return loaded(intent);
	}

	private PageFormActivity loaded(Intent intent) throws Exception {
		final PageFormActivity form = open(intent, PageFormActivity.class);
		// The waiting spinner turning INVISIBLE (not GONE) is what the test takes as the form
		// having finished loading.
		waitFor(() -> form.findViewById(R.id.prg_waiting).getVisibility() == View.INVISIBLE);
		return form;
	}

	// picks the row with this title in the entity picker the field's row opens
	private static void pick(Activity form, String name, final String title) throws Exception {
		row(form, name).performClick();
		// Clicking an entity field's row opens a PopupWindow; the most recent one is the picker
		// for this field.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		final ListView list = (ListView) popup.getContentView().findViewById(R.id.page_list);
		// the picker is one for the whole form: wait for this field's rows, not the last field's
		waitFor(() -> index(list, title) >= 0);
		// The position is passed both as position and as id, and with no row view.
		list.performItemClick(null, index(list, title), index(list, title));
	}

	private static int index(ListView list, String title) {
		// Returns -1 while the adapter is still null, so `waitFor` keeps polling. The loop stops
		// one short of the count, so the adapter's last item is never compared: with 3 items only
		// positions 0 and 1 are checked.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount() - 1; i++)
			if (((CommonEntity) list.getAdapter().getItem(i)).getTitle().equals(title))
				return i;
		return -1;
	}

	@Test
	public void addStoresSeveralFieldTypes() throws Exception {
		login("zhangsan", "12345678");
		final PageFormActivity form = form("customer", "Add", 0);
		type(form, "客户名称", "东方电子");
		type(form, "员工人数", "30");
		type(form, "合同金额(万元)", "12.5");
		type(form, "邮箱", "wu@dong.example");
		type(form, "手机", "13900000099");
		row(form, "客户等级").performClick();
		// Item index 2, the third level, is stored as `level_id` "3", as asserted below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		row(form, "成立日期").performClick();
		// Confirming the date dialog without changes keeps today's date, which is checked against
		// `found_date`.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pick(form, "负责人", "张三");
		assertEquals("张三", text(form, "负责人"));
		pick(form, "上级客户", "南方软件科技");
		click(form, "保存");
		waitFor(() -> form.isFinishing());

		// The seed data holds 12 customers, so this new record is id 13.
		CloudJsonObject rec = get("op=Get&cloud=customer&id=13");
		assertEquals("东方电子", rec.getString("key_name"));
		assertEquals("30", rec.getString("staff"));
		assertEquals("12.5", rec.getString("amount"));
		assertEquals("wu@dong.example", rec.getString("email"));
		assertEquals("3", rec.getString("level_id"));
		assertEquals("1", rec.getString("owner_id"));
		assertEquals("3", rec.getString("parent_id"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), rec.getString("found_date"));
		// The code is generated by the server with the prefix "KH".
		assertTrue(rec.getString("code").startsWith("KH"));
		assertEquals(1, rec.getInt("review_state_id"));
	}

	@Test
	public void submitEventMovesStateToTheChosenHandler() throws Exception {
		login("zhangsan", "12345678");
		final PageFormActivity form = form("customer", "Show", 3);
		type(form, "联系人", "周经理");
		click(form, "提交");
		// Submitting without a handler is refused by a toast before any request is made.
		assertEquals("‘处理人’必填", ShadowToast.getTextOfLatestToast());
		pick(form, "下一步处理人", "李四");
		click(form, "提交");
		waitFor(() -> form.isFinishing());
		// After submitting, the form closes and reopens itself in Show mode on the same record.
		Intent reload = shadowOf(form).getNextStartedActivity();
		assertEquals("Show", reload.getStringExtra("op"));
		assertEquals(3, reload.getIntExtra("id", 0));

		CloudJsonObject rec = get("op=Get&cloud=customer&id=3");
		assertEquals("周经理", rec.getString("contact"));
		// Submitting moves the record to state 2 and assigns it to the picked handler, user id 2.
		assertEquals(2, rec.getInt("review_state_id"));
		assertEquals("2", rec.getString("review_entity_id"));
		// The action is also written to the record's `op_record` log.
		assertTrue(get("op=List&cloud=op_record&table_name=customer&record_id=3").toString().contains("提交"));
		// the handler is remembered with its name, for the next form
		assertEquals("李四", CloudUtil.GetReviewer(form, "customer", "1")[1]);
		// Only state "1" has a remembered reviewer, so state "2" has none.
		assertNull(CloudUtil.GetReviewer(form, "customer", "2"));
	}

	@Test
	public void reviewWithRemarkAndNextHandler() throws Exception {
		login("lisi", "87654321");
		final PageFormActivity form = form("customer", "Show", 2);
		// amount 150 is over the plain approval's limit: only "approve and pass on" and "reject" are offered
		assertEquals(2, ((ViewGroup) form.findViewById(R.id.layout_bottombar)).getChildCount());
		click(form, "驳回");
		// Rejecting requires a remark, so it is refused while the remark field is empty.
		assertEquals("请输入备注信息", ShadowToast.getTextOfLatestToast());
		type(form, "审核意见", "金额较大，请张总复核");
		pick(form, "下一步处理人", "张三");
		click(form, "同意并上报");
		waitFor(() -> form.isFinishing());

		CloudJsonObject rec = get("op=Get&cloud=customer&id=2");
		assertEquals(2, rec.getInt("review_state_id"));
		// The record stays in state 2 but is handed to user 1, and the remark goes into the
		// operation log.
		assertEquals("1", rec.getString("review_entity_id"));
		assertTrue(get("op=List&cloud=op_record&table_name=customer&record_id=2").toString().contains("金额较大，请张总复核"));
	}

	@Test
	public void draftKeptOnBackAndSubmittedLater() throws Exception {
		login("zhangsan", "12345678");
		PageFormActivity form = form("customer", "Show", 3);
		type(form, "联系人", "草稿联系人");
		// Going back with unsaved edits keeps them as a local draft. The server keeps the old
		// contact until Save, and saving then writes the draft and drops its cache entry.
		form.findViewById(R.id.btn_back).performClick();
		assertTrue(form.isFinishing());
		final PageFormActivity again = form("customer", "Show", 3);
		assertEquals("草稿联系人", text(again, "联系人"));
		assertEquals("周总", get("op=Get&cloud=customer&id=3").getString("contact"));
		click(again, "保存");
		waitFor(() -> again.isFinishing());
		assertEquals("草稿联系人", get("op=Get&cloud=customer&id=3").getString("contact"));
		assertNull(CacheUtil.getCacheRecord(again, "customer", 3));
	}

	@Test
	public void gpsFieldsTakeTheLocationFix() throws Exception {
		login("zhangsan", "12345678");
		PageFormActivity form = form("follow_up", "Add", 0);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(121.4737);
		fix.setLatitude(31.2304);
		fix.setAccuracy(25);
		shadowOf((LocationManager) form.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Idling the main looper delivers the simulated fix to the form's location listener.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("121.4737,31.2304", text(form, "位置"));
		// The address field shows latitude and longitude with six decimals plus the accuracy in
		// metres, e.g. 31.2304 becomes 31.230400 and accuracy 25 becomes 25米.
		assertEquals("31.230400,121.473700(精度：25米)", text(form, "地址"));
	}

	@Test
	public void imageFieldPhotosViewedRemovedAndStored() throws Exception {
		login("zhangsan", "12345678");
		final PageFormActivity form = form("customer", "Add", 0);
		LinearLayout photos = (LinearLayout) field(form.findViewById(R.id.layout_form), "照片");
		for (String name : new String[] { "a.jpg", "b.jpg" }) {
			File photo = new File(SystemUtil.BaseDir(), "temp/" + name);
			photo.getParentFile().mkdirs();
			// Empty files are enough here: the picker result is only the file's URI.
			new FileOutputStream(photo).close();
			row(form, "照片").performClick();
			ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
			// Each row click starts an activity for result, answered here with that file's URI,
			// which adds one thumbnail.
			shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent(null, Uri.fromFile(photo)));
		}
		assertEquals(2, photos.getChildCount());
		photos.getChildAt(0).performClick();
		ShadowActivity.IntentForResult view = shadowOf(form).getNextStartedActivityForResult();
		ImageViewActivity viewer = open(view.intent, ImageViewActivity.class);
		viewer.findViewById(R.id.btn_delete).performClick();
		// The viewer's delete button produces a result intent. Feeding it back to the form removes
		// the first thumbnail, so only b.jpg remains.
		shadowOf(form).receiveResult(view.intent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
		assertEquals(1, photos.getChildCount());
		type(form, "客户名称", "图片客户");
		pick(form, "负责人", "张三");
		click(form, "保存");
		waitFor(() -> form.isFinishing());
		// The stored value is the comma-joined file names, beginning with a comma.
		assertEquals(",b.jpg", get("op=Get&cloud=customer&id=13").getString("logo_id"));
	}

	@Test
	public void scannedBarcodeBecomesThePickersKeyword() throws Exception {
		login("zhangsan", "12345678");
		PageFormActivity form = form("follow_up", "Add", 0);
		row(form, "客户").performClick();
		View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		final ListView list = (ListView) picker.findViewById(R.id.page_list);
		// Waits until the picker has its unfiltered rows, so the later drop to 2 shows the keyword
		// filter at work.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		picker.findViewById(R.id.btn_scan).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(form).getNextStartedActivityForResult();
		BarCodeActivity barcode = open(scan.intent, BarCodeActivity.class);
		// the camera photographs the customer's code
		Intent camera = shadowOf(barcode).getNextStartedActivityForResult().intent;
		// Renders the code as a 200×200 QR bitmap, pixel by pixel, black where the matrix bit is
		// set.
		BitMatrix matrix = new QRCodeWriter().encode("KH202401001", BarcodeFormat.QR_CODE, 200, 200);
		Bitmap image = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 200; y++)
				image.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shot.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(shot);
		image.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The camera result carries no data because the image is read from the output file.
		shadowOf(barcode).receiveResult(camera, Activity.RESULT_OK, null);
		// The scanned text goes back to the form, and the picker reloads with it as the keyword.
		shadowOf(form).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(barcode).getResultIntent());
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("华东贸易有限公司", ((CommonEntity) list.getAdapter().getItem(0)).getTitle());
	}

	@Test
	public void deleteAfterConfirm() throws Exception {
		login("zhangsan", "12345678");
		final PageFormActivity form = form("customer", "Show", 3);
		form.findViewById(R.id.btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> form.isFinishing());
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// A deleted record's `Get` answers with 404 in its `id` field.
		assertEquals(404, get("op=Get&cloud=customer&id=3").getInt("id"));
	}

	@Test
	public void textareaOffersTextEntry() throws Exception {
		login("zhangsan", "12345678");
		PageFormActivity form = form("customer", "Add", 0);
		EditorInfo info = new EditorInfo();
		field(form.findViewById(R.id.layout_form), "备注").onCreateInputConnection(info);
		// Masking with `TYPE_MASK_CLASS` checks the input class alone, ignoring variation and flag
		// bits such as multi-line.
		assertEquals(InputType.TYPE_CLASS_TEXT, info.inputType & InputType.TYPE_MASK_CLASS);
	}

	@Test
	public void invalidInputRefusedBeforeAnyRequest() throws Exception {
		login("zhangsan", "12345678");
		PageFormActivity form = form("customer", "Add", 0);
		pick(form, "负责人", "张三");
		click(form, "保存");
		// Checks run in field order and stop at the first failure: empty name, then non-integer
		// staff, then bad email.
		assertEquals("“客户名称”不能为空", ShadowToast.getTextOfLatestToast());
		type(form, "客户名称", "西部物流");
		type(form, "员工人数", "三十");
		click(form, "保存");
		assertEquals("“员工人数”不是整数格式", ShadowToast.getTextOfLatestToast());
		type(form, "员工人数", "30");
		type(form, "邮箱", "wu");
		click(form, "保存");
		assertEquals("“邮箱”不是Email格式", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		// The customer total is still the seed count of 12, so none of the refused saves reached
		// the server.
		assertEquals(12, get("op=Page&cloud=customer").getInt("total"));
	}

	@Test
	public void subtableChildAddedFromTheForm() throws Exception {
		login("zhangsan", "12345678");
		PageFormActivity form = form("customer", "Show", 1);
		// `subLayoutList` maps each child table name to its section on the parent form.
		form.subLayoutList.get("follow_up").findViewById(R.id.btn_add).performClick();
		ShadowActivity.IntentForResult add = shadowOf(form).getNextStartedActivityForResult();
		// The child form is started with request code 1000 and the parent's id as `pid`.
		assertEquals(1000, add.requestCode);
		assertEquals(1, add.intent.getIntExtra("pid", 0));
		final PageFormActivity child = loaded(add.intent);
		// the parent is filled in, its address loaded (AutoLoad) and the table's hint shown (AutoHint)
		waitFor(() -> text(child, "地址").equals("上海市浦东新区"));
		assertEquals("华东贸易有限公司", text(child, "客户"));
		waitFor(() -> label(child.findViewById(R.id.layout_form), "方式: 拜访请定位") != null);
		label(child.findViewById(R.id.layout_form), "方式: 拜访请定位").performClick();
		// Clicking the hint starts an activity with a relative URL. The test fetches that page
		// with the app's session cookie to check its content.
		URLConnection help = new URL(CloudUtil.GetURL(child, shadowOf(child).getNextStartedActivity().getStringExtra("url"))).openConnection();
		help.setRequestProperty("Cookie", ((MyApplication) RuntimeEnvironment.getApplication()).cookie);
		assertTrue(new String(help.getInputStream().readAllBytes(), "UTF-8").contains("上门拜访时请在现场定位并拍照"));
		type(child, "主题", "回访");
		click(child, "保存");
		// continuous add: the form stays, emptied for the next one
		waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(child.isFinishing());
		assertEquals("", text(child, "主题"));
		// The saved child is listed under its parent, and it carries the address that was filled
		// in automatically.
		String rows = get("op=List&cloud=follow_up&pid=1&pcloud=customer").toString();
		assertTrue(rows.contains("回访"));
		assertTrue(rows.contains("\"address\":\"上海市浦东新区\""));
	}

	@Test
	public void entityCreatedInThePickerLandsInItsField() throws Exception {
		login("zhangsan", "12345678");
		PageFormActivity form = form("follow_up", "Add", 0);
		row(form, "客户").performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		final View add = popup.getContentView().findViewById(R.id.btn_add);
		// Waits both for the add button to show and for the picker's list to load before creating
		// an entity.
		waitFor(() -> add.getVisibility() == View.VISIBLE && ((ListView) popup.getContentView().findViewById(R.id.page_list)).getAdapter() != null);
		add.performClick();
		ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
		final PageFormActivity customer = loaded(started.intent);
		type(customer, "客户名称", "新客户");
		pick(customer, "负责人", "张三");
		click(customer, "保存");
		waitFor(() -> customer.isFinishing());
		// Passing the new customer form's result back fills the field that opened the picker.
		shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(customer).getResultIntent());
		assertEquals("新客户", text(form, "客户"));
		type(form, "主题", "首次拜访");
		click(form, "保存");
		// The form stays open after a save and empties its fields, so an empty subject marks the
		// save as done.
		waitFor(() -> text(form, "主题").isEmpty());
		// The follow-up points at the new customer, id 13.
		assertTrue(get("op=List&cloud=follow_up&customer_entity=13").toString().contains("首次拜访"));
	}

	@Test
	public void pickedImagesUploadedAsAttachments() throws Exception {
		login("zhangsan", "12345678");
		PageFormActivity form = form("customer", "Show", 1); // A类: opens as customer[vip]
		File photo = new File(SystemUtil.BaseDir(), "temp/card.jpg");
		photo.getParentFile().mkdirs();
		new FileOutputStream(photo).close();
		// The fast-add button is hidden in this sub-table section.
		assertEquals(View.INVISIBLE, form.subLayoutList.get("attachment_record").findViewById(R.id.btn_fast_add).getVisibility());
		form.subLayoutList.get("attachment_record").findViewById(R.id.btn_add).performClick();
		// The second dialog item opens the image list picker.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
		ImgFileListActivity picker = open(started.intent, ImgFileListActivity.class);
		ListView list = (ListView) picker.findViewById(R.id.lvImageList);
		list.performItemClick(null, 0, 0);
		picker.findViewById(R.id.btn_submit).performClick();
		shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// After picking, the form asks to confirm uploading the number of attachments chosen.
		assertEquals("共有1个附件等待上传", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The upload runs in the background, so the server's attachment total is polled until it
		// reaches 1.
		waitFor(() -> get("op=List&cloud=attachment_record&table_name=customer&entity_id=1").getInt("total") == 1);
	}
}
