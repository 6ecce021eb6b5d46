/*
 * Exposes three @JavascriptInterface methods that a WebView page can call to open native screens.
 * Each builds an explicit Intent for its target activity, attaches its arguments as extras and
 * starts it from the activity given to the constructor.
 */
package com.lannotix.cloudapps.bean;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.lannotix.cloudapps.uitl.ConvertUtil;
import com.lannotix.cloudapps.view.PageFormActivity;
import com.lannotix.cloudapps.view.PageListActivity;
import com.lannotix.cloudapps.view.WebviewActivity;

// 界面跳转接口
public class AppInterface {

	private Activity ctx;
	
	public AppInterface(Activity ctx){
		this.ctx = ctx;
	}
	
	@JavascriptInterface
	public void OpenListPage(String cloud,String query){
		// 页面跳转
		Intent intent = new Intent(ctx,PageListActivity.class);
		intent.putExtra("cloud",cloud);
		// The op extra tells the target which mode to open in: List here, Show for the form page.
		intent.putExtra("op", "List");
		intent.putExtra("query", query);
		ctx.startActivity(intent);
	}
	
	@JavascriptInterface
	public void OpenFormPage(String cloud,String id){
		// 页面跳转
		Intent intent = new Intent(ctx,PageFormActivity.class);
		intent.putExtra("cloud",cloud);
		intent.putExtra("op", "Show");
		// The page passes the id as a string, which is converted to an Integer before it is stored
		// as the extra.
		intent.putExtra("id",ConvertUtil.StringToInteger(id));
		ctx.startActivity(intent);
	}
	
	@JavascriptInterface
	public void OpenWebPage(String title,String url){
		Intent i = new Intent(ctx, WebviewActivity.class);
		i.putExtra("title", title);
		i.putExtra("url", url);
		ctx.startActivity(i);
	}
}
