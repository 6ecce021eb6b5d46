package com.lannotix.cloudapps.view;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannotix.cloudapps.R;

// 网页：显示 extra title，加载 extra html（网页内容）或 url
public class WebviewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		TextView title = (TextView) findViewById(R.id.topbar_title);
		title.setText(getIntent().getStringExtra("title"));
		ImageView btnBack = (ImageView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebviewActivity.this.finish();
			}
		});

		WebView webView = (WebView) findViewById(R.id.webView1);
		String html = getIntent().getStringExtra("html");
		if (html != null) {
			webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		} else {
			webView.loadUrl(getIntent().getStringExtra("url"));
		}
		// gap: Home dashboard and the apps menu
		// (server-relative urls through CloudUtil.GetURL with the session cookie, AppInterface for the page's scripts)
	}
}
