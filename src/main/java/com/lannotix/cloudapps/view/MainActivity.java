/*
 * Builds five tabs from arrays indexed by tab position and wraps the first three tab indicators in
 * BadgeViews. It keeps the tabs in sync: a tab change repaints the icons, and a what=1 message on
 * the public handler repaints the badges from MyApplication's counters. The activity registers
 * itself with MyApplication through setMainView before the tabs are built.
 */
package com.lannotix.cloudapps.view;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.uitl.BadgeView;

// 主界面：首页、审批、消息、应用、签到五个标签页，标签上显示 MyApplication 的角标。
// 继承 TabActivity（一个 ActivityGroup）而不是 BaseActivity：标签页是内嵌的 Activity，
// 只有 ActivityGroup 会把它们 startActivityForResult 的结果送回给它们（如签到拍照）。
public class MainActivity extends TabActivity {

	private MyApplication app;
	private TabHost tabHost;
	/**
	 * tabClass, tabText, tabSelect and tabUnselect run in parallel, with index i of each
	 * describing the same tab. They must keep the same length and order, and tabImage is sized 5
	 * to match.
	 */
	private Class<?>[] tabClass = { HomeActivity.class, PageApprovalActivity.class,
			MessageActivity.class, PageMainActivity.class, SignInMapActivity.class };
	private String[] tabText = { "首页", "审批", "消息", "应用", "签到" };
	private int[] tabSelect = { R.drawable.home_select, R.drawable.task_select,
			R.drawable.chat_select, R.drawable.apps_select, R.drawable.sign_select };
	private int[] tabUnselect = { R.drawable.home_unselect, R.drawable.task_unselect,
			R.drawable.chat_unselect, R.drawable.apps_unselect, R.drawable.sign_unselect };
	private ImageView[] tabImage = new ImageView[5];
	/**
	 * Only tabs 0 to 2 get a badge, and ShowBadge addresses those three slots directly.
	 */
	private BadgeView[] badge = new BadgeView[3];// 首页、审批、消息
	public Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Created on the main thread, so handleMessage runs there. Another thread can post what=1
		// to repaint badges; any other code is ignored.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					ShowBadge();
				}
			}
		};
		app = (MyApplication) getApplicationContext();
		app.setMainView(this);

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		for (int i = 0; i < tabClass.length; i++) {
			View tab = getLayoutInflater().inflate(R.layout.tab_widget_view, null);
			tabImage[i] = (ImageView) tab.findViewById(R.id.main_activity_tab_image);
			TextView text = (TextView) tab.findViewById(R.id.main_activity_tab_text);
			text.setText(tabText[i]);
			if (i < badge.length) {
				// BadgeView moves the tab's badge anchor view into its own FrameLayout inside the
				// inflated tab layout.
				badge[i] = new BadgeView(this, tab.findViewById(R.id.main_activity_tab_badge));
			}
			// The tab's tag is its display text, and each tab hosts the activity started by its
			// Intent.
			tabHost.addTab(tabHost.newTabSpec(tabText[i]).setIndicator(tab)
					.setContent(new Intent(this, tabClass[i])));
		}
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				ShowTabImage();
			}
		});
		// The listener only covers later tab changes, so the initial icons and badges are painted
		// here.
		ShowTabImage();
		ShowBadge();
	}

	private void ShowTabImage() {
		int current = tabHost.getCurrentTab();
		for (int i = 0; i < tabImage.length; i++) {
			tabImage[i].setImageResource(i == current ? tabSelect[i] : tabUnselect[i]);
		}
	}

	private void ShowBadge() {
		SetBadge(badge[0], app.getBadgeHome());
		SetBadge(badge[1], app.getBadgeTask());
		SetBadge(badge[2], app.getBadgeChat());
	}

	private void SetBadge(BadgeView view, Integer count) {
		// A null, zero or negative count hides the badge; for example, 3 shows "3" and 0 hides it.
		if (count == null || count <= 0) {
			view.hide();
		} else {
			view.setText(String.valueOf(count));
			view.show();
		}
	}
}
