/*
 * Lists image files for selection, showing for each path a small decoded preview, the file name
 * and a checkbox. Both lists are held by reference, so a row's tick mirrors the caller's
 * selectList at the time the row is bound.
 */
package com.lannotix.cloudapps.view.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannotix.cloudapps.R;

import java.io.File;
import java.util.List;

/**
 * 图片文件选择列表的数据适配器：预览、文件名、是否选中
 * 
 */
public class ImageFileAdapter extends BaseAdapter
{

	private LayoutInflater inflater;
	private List<String> fileList;
	private List<String> selectList;

	public ImageFileAdapter(Context ctx, List<String> fileList, List<String> selectList)
	{
		this.inflater = LayoutInflater.from(ctx);
		this.fileList = fileList;
		this.selectList = selectList;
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
		ViewHolder holder;
		if (view == null)
		{
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.imgsitem, parent, false);

			holder.img = (ImageView) view.findViewById(R.id.itemImgImageInfo);
			holder.txt = (TextView) view.findViewById(R.id.itemTxtImageInfo);
			holder.chk = (CheckBox) view.findViewById(R.id.itemChkImageInfo);

			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) view.getTag();
		}
		String path = fileList.get(position);
		// 加载预览小图
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A sample size of 8 decodes one pixel in eight along each side, so a 4000x3000 photo
		// comes back as 500x375, a sixty-fourth of the pixels.
		opts.inSampleSize = 8;
		// Decoding runs on every bind, on the calling thread; decodeFile returns null for an
		// unreadable file, which leaves the ImageView empty.
		holder.img.setImageBitmap(BitmapFactory.decodeFile(path, opts));
		holder.txt.setText(new File(path).getName());
		// The tick is set on every bind, so a recycled row never keeps the previous file's state.
		holder.chk.setChecked(selectList.contains(path));
		return view;
	}

	public final class ViewHolder
	{
		private ImageView img;
		private TextView txt;
		private CheckBox chk;
	}
}
