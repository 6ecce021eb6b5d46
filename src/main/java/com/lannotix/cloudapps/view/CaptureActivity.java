/*
 * Shows a camera preview and, when the photo button is pressed, saves the JPEG to the path passed
 * in MediaStore.EXTRA_OUTPUT and finishes. The camera is opened in onResume and released in
 * onPause, and the surface callbacks attach it to the preview. The camera field is therefore null
 * while the activity is paused.
 */
package com.lannotix.cloudapps.view;

import android.hardware.Camera;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.lannotix.cloudapps.R;

import java.io.File;
import java.io.FileOutputStream;

// 拍照（extra MediaStore.EXTRA_OUTPUT 是保存路径的字符串，照片存为该路径的 JPEG）
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback {
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((SurfaceView) findViewById(R.id.surface)).getHolder().addCallback(this);
		findViewById(R.id.photoImgBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The third callback receives the compressed JPEG bytes, which are written
				// unchanged to the file.
				camera.takePicture(null, null, new Camera.PictureCallback() {
					public void onPictureTaken(byte[] data, Camera c) {
						try {
							File file = new File(getIntent().getStringExtra(MediaStore.EXTRA_OUTPUT));
							file.getParentFile().mkdirs();
							FileOutputStream out = new FileOutputStream(file);
							out.write(data);
							out.close();
							// RESULT_OK is set only after the write succeeds; on failure the
							// result stays canceled.
							setResult(RESULT_OK);
						} catch (Exception e) {
							Toast.makeText(CaptureActivity.this, "照片保存失败", Toast.LENGTH_SHORT).show();
						}
						// The activity finishes whether or not the save worked.
						finish();
					}
				});
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
	}

	@Override
	protected void onPause() {
		super.onPause();
		camera.release();
		camera = null; // 已释放：随后销毁预览界面时不再用它
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Uses the camera opened in onResume, which runs before the surface is created.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The check covers a surface destroyed after onPause has already released the camera.
		if (camera != null)
			camera.stopPreview();
	}
}
