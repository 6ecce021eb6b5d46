/*
 * Shows one image from the url extra and, on delete, hands the same url back so the caller can
 * remove it.
 */
package com.lannotix.cloudapps.view;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.uitl.CloudUtil;

// 查看图片（extras title, url；删除返回 RESULT_OK 和 Uri "?image_event=delete&url=<url>"）
public class ImageViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_view);
		// The url extra must be present, because a missing extra makes startsWith throw.
		final String url = getIntent().getStringExtra("url");
		((TextView) findViewById(R.id.page_title)).setText(getIntent().getStringExtra("title"));
		ImageView image = (ImageView) findViewById(R.id.img_preview);
		// Both http and https addresses start with http and load through CloudUtil; anything else
		// is decoded as a local file path.
		if (url.startsWith("http"))
			CloudUtil.LoadImage(this, image, url, null);
		else
			image.setImageBitmap(BitmapFactory.decodeFile(url));
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Back finishes without setResult, so the caller gets RESULT_CANCELED and nothing
				// is deleted.
				finish();
			}
		});
		findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent(null, Uri.parse("?image_event=delete&url=" + Uri.encode(url))));
				finish();
			}
		});
	}
}
