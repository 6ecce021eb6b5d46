/*
 * Opens the camera through SystemUtil.CallCamera as soon as the activity is created, then decodes
 * a barcode from the saved photo with ZXing and returns it to the caller. The file path returned
 * by CallCamera is the only state carried from onCreate to onActivityResult.
 */
package com.lannotix.cloudapps.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.uitl.SystemUtil;

// 扫描条码（返回 RESULT_OK 和 Uri "?code=<条码文字>"）: 拍下条码，ZXing 识别照片
public class BarCodeActivity extends BaseActivity {
	private String capture_file_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bar_code);
		// The path is kept so onActivityResult can read the picture the camera wrote.
		capture_file_name = SystemUtil.CallCamera(this, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			try {
				Bitmap bitmap = BitmapFactory.decodeFile(capture_file_name);
				// RGBLuminanceSource takes packed ARGB ints, so every pixel is copied into an
				// array of width times height entries, one row at a time with the bitmap width as
				// the stride.
				int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
				bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
				// HybridBinarizer turns the luminance into black and white, and MultiFormatReader
				// tries its supported formats. It throws when no code is found, and the catch
				// turns that into a toast.
				String code = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
						new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
				// Encoding the text keeps characters such as & or = from breaking the returned
				// query.
				setResult(RESULT_OK, new Intent(null, Uri.parse("?code=" + Uri.encode(code))));
			} catch (Exception e) {
				Toast.makeText(this, "未能识别条码", Toast.LENGTH_SHORT).show();
			}
		}
		// Finishes in every case. When the camera was cancelled or decoding failed, no result was
		// set, so the caller sees RESULT_CANCELED.
		finish();
	}
}
