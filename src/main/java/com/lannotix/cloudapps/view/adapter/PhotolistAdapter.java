/*
 * Shows local image files, given as path strings, one row per path. Each row's ImageView shows the
 * file at that row's position, decoded with BitmapFactory.decodeFile.
 */
package com.lannotix.cloudapps.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lannotix.cloudapps.R;

import java.util.ArrayList;

/**
 * 一般列表的数据适配器
 * 
 */
public class PhotolistAdapter extends BaseAdapter
{

	private LayoutInflater inflater;
	private Context ctx;
	/**
	 * File system paths passed to BitmapFactory.decodeFile.
	 */
	private ArrayList<String> listfile;

	public PhotolistAdapter(Context ctx, ArrayList<String> listfile)
	{
		this.ctx = ctx;
		this.inflater = LayoutInflater.from(ctx);
		this.listfile = listfile;
	}

	@Override
	public int getCount()
	{
		return listfile.size();
	}

	@Override
	public Object getItem(int i)
	{
		return listfile.get(i);
	}

	@Override
	public long getItemId(int i)
	{
		return i;
	}

	public void remove(int position)
	{
		// Changes the caller's list; the view redraws only after notifyDataSetChanged.
		listfile.remove(position);
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent)
	{
		// A fresh row is inflated on every call, and the recycled view passed in is not reused.
		view = inflater.inflate(R.layout.adapter_photo_list, null, false);

		ImageView imgphoto = (ImageView) view.findViewById(R.id.photo);

		for (int i = 0; i < listfile.size(); i++)
		{
			// decodeFile returns null for a file it cannot decode, which leaves the ImageView
			// empty.
			Bitmap bm = BitmapFactory.decodeFile(listfile.get(position));
			imgphoto.setImageBitmap(bm);
		}

		return view;
	}

}
