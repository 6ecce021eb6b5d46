/*
 * Lists files queued for upload. Each row shows the creation time and size, a progress bar with
 * its percentage, a state button colored by the file's state, and a downsampled preview. Tapping
 * the preview opens ImageViewActivity in read-only mode on the local path. Rows are reused through
 * a ViewHolder tag, and every field and the click listener are set again on each bind.
 */
package com.lannotix.cloudapps.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.uitl.FormFile;
import com.lannotix.cloudapps.view.ImageViewActivity;

import java.text.DecimalFormat;
import java.util.List;

public class UploadAdapter extends BaseAdapter
{

	private LayoutInflater inflater;
	private Context ctx;
	/**
	 * Held by reference, so list changes made by the caller show after notifyDataSetChanged.
	 */
	private List<FormFile> fileList;
	private MyApplication application;

	public UploadAdapter(Context ctx, List<FormFile> fileList)
	{
		this.ctx = ctx;
		this.inflater = LayoutInflater.from(ctx);
		this.fileList = fileList;
	}

	@Override
	public int getCount()
	{
		return fileList.size();
	}

	@Override
	public Object getItem(int i)
	{
		return fileList.get(i);
	}

	@Override
	public long getItemId(int i)
	{
		return i;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent)
	{
		final ViewHolder holder;
		if (view == null)
		{
			holder = new ViewHolder();

			view = inflater.inflate(R.layout.adapter_upload_list, parent, false);

			holder.lab_upload = (TextView) view.findViewById(R.id.lab_upload);
			holder.btn_state = (Button) view.findViewById(R.id.btn_state);
			holder.prg_upload = (ProgressBar) view.findViewById(R.id.prg_upload);
			holder.lab_progress = (TextView) view.findViewById(R.id.lab_progress);
			holder.img_preview = (ImageView) view.findViewById(R.id.img_preview);

			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) view.getTag();
		}
		final FormFile file = fileList.get(position);
		// Size in KB with a divisor of 1000; for example, 2,500,000 bytes gives 2500.0, shown as
		// "2,500.00".
		Double dsize = file.getFile().length() * 1.0 / 1000;
		// The pattern groups thousands and forces two decimals, and its "#" integer part lets a
		// value under 1 print with no leading zero, so 0.5 shows as ".50".
		DecimalFormat df = new DecimalFormat("#,###.00");
		// 创建时间，文件大小（KB）
		holder.lab_upload.setText(String.format("%s (%s KB)", file.getCreateTime(), df.format(dsize)));
		// intValue truncates for the bar, while the label uses the value's own string form, so
		// 42.5 gives a bar at 42 and a label of "42.5%".
		holder.prg_upload.setProgress(file.getProgress().intValue());
		holder.lab_progress.setText(file.getProgress() + "%");
		holder.btn_state.setText(file.getStateName());
		holder.btn_state.setTextColor(file.getStateColor());
		// Keeps the button from taking focus away from the row, so the row can still receive item
		// clicks.
		holder.btn_state.setFocusable(false);

		// 加载预览大图标
	    BitmapFactory.Options opts = new BitmapFactory.Options();  
	    // An inSampleSize of 8 decodes at one eighth of the width and height; for example,
	    // 4000x3000 becomes 500x375. The decode is repeated on every bind.
	    opts.inSampleSize = 8; 
		Bitmap bm = BitmapFactory.decodeFile(file.getFile().getAbsolutePath(), opts);
		
		holder.img_preview.setImageBitmap(bm);
		holder.img_preview.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// The viewer is given a title, the local absolute path as "url", and readonly set
				// to true.
				Intent intent = new Intent(ctx, ImageViewActivity.class);
				intent.putExtra("title", "查看图片");
				intent.putExtra("url", file.getFile().getAbsolutePath());
				intent.putExtra("readonly", true);
				ctx.startActivity(intent);
			}
		});

		return view;
	}

	public final class ViewHolder
	{
		public TextView lab_upload;
		public ImageView img_preview;
		public ProgressBar prg_upload;
		public TextView lab_progress;
		public Button btn_state;
	}
}
