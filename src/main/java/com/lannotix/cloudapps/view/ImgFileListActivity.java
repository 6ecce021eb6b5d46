/*
 * Builds a flat list of image paths by walking three directory trees, shows them in a list where
 * each tap toggles selection, and returns the selection on submit. fileList and selectList are
 * shared with ImageFileAdapter, which redraws after each toggle.
 */
package com.lannotix.cloudapps.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.uitl.SystemUtil;
import com.lannotix.cloudapps.view.adapter.ImageFileAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// 选择多张图片（返回 RESULT_OK 和 String[] extra "files"，图片的绝对路径）
public class ImgFileListActivity extends BaseActivity {
	private List<String> fileList = new ArrayList<String>();
	private List<String> selectList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imgfilelist);
		// 相册和应用目录里的图片
		ListFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
		// Paths are appended in scan order: DCIM entries first, then Pictures, then the app's base
		// directory.
		ListFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
		ListFiles(new File(SystemUtil.BaseDir()));
		final ImageFileAdapter adapter = new ImageFileAdapter(this, fileList, selectList);
		ListView list = (ListView) findViewById(R.id.lvImageList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List.remove returns false when the path was not yet selected, so one tap adds it
				// and the next tap removes it. selectList keeps the order of the taps.
				if (!selectList.remove(fileList.get(position)))
					selectList.add(fileList.get(position));
				adapter.notifyDataSetChanged();
			}
		});
		findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// toArray with an empty array returns a correctly sized String[]. An empty
				// selection still returns RESULT_OK, with an empty array.
				setResult(RESULT_OK, new Intent().putExtra("files", selectList.toArray(new String[0])));
				finish();
			}
		});
	}

	/**
	 * Recurses into every subdirectory. listFiles returns null for a missing or unreadable
	 * directory, and the loop condition treats that as empty.
	 */
	private void ListFiles(File dir) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			// Names are lowercased before matching, so IMG.JPG counts. matches needs the whole
			// name to fit, so photo.jpg.tmp is skipped.
			if (files[i].isDirectory())
				ListFiles(files[i]);
			else if (files[i].getName().toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|bmp)"))
				fileList.add(files[i].getAbsolutePath());
		}
	}
}
