/*
 * Shows a web page under the title passed in the intent. It loads inline HTML from the "html"
 * extra when present, and otherwise the "url" extra, resolving paths without "://" through
 * CloudUtil.GetURL. The own flag is worked out once from the url extra against the server base
 * path. It controls three things together: the "app" JavaScript interface, the session cookie, and
 * handing links that leave the base path to another app.
 */
package com.lannotix.cloudapps.view;

import android.content.Intent;
import android.net.Uri;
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
		final String base = CloudUtil.BasePath(this);
		String page = getIntent().getStringExtra("url");
		// 应用接口和会话 cookie 只给应用自己的内容和本服务器的网页
		final boolean own = page == null || !page.contains("://") || page.startsWith(base);
		if (own)
			webView.addJavascriptInterface(new AppInterface(this), "app");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				// Returning false lets the WebView load the link itself: a page that is not own
				// keeps every link in place, and an own page keeps only links under the base path.
				if (!own || link.startsWith(base))
					return false;
				// 从应用的网页链到别的网站：交给系统浏览器，不在带应用接口的页面里打开
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
				return true;
			}
		});
		String html = getIntent().getStringExtra("html");
		if (html != null) {
			webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		} else {
			String url = getIntent().getStringExtra("url");
			if (!url.contains("://"))
				url = CloudUtil.GetURL(this, url);
			if (own)
				CookieManager.getInstance().setCookie(url, ((MyApplication) getApplicationContext()).cookie);
			webView.loadUrl(url);
		}
	}
}
