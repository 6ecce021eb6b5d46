package com.lannotix.cloudapps.view;

import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.bean.AppInterface;
import com.lannotix.cloudapps.uitl.CloudUtil;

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
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new AppInterface(this), "app");
		webView.setWebViewClient(new WebViewClient());
		String html = getIntent().getStringExtra("html");
		if (html != null) {
			webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		} else {
			String url = getIntent().getStringExtra("url");
			if (!url.contains("://"))
				url = CloudUtil.GetURL(this, url);
			CookieManager.getInstance().setCookie(url, ((MyApplication) getApplicationContext()).cookie);
			webView.loadUrl(url);
		}
	}
}
