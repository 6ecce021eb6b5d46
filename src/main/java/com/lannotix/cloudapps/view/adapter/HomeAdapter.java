/*
 * Fills a home-screen ListView with one row per CloudJsonObject, showing its "title" string; rows
 * are inflated once and then reused as convertView.
 */
package com.lannotix.cloudapps.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.uitl.CloudJsonObject;

import java.util.List;

/**
 * 首页列表的数据适配器
 * 
 */
public class HomeAdapter extends BaseAdapter
{

	private LayoutInflater inflater;
	private List<CloudJsonObject> list;

	public HomeAdapter(Context ctx, List<CloudJsonObject> list)
	{
		this.inflater = LayoutInflater.from(ctx);
		this.list = list;
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int i)
	{
		return list.get(i);
	}

	@Override
	public long getItemId(int i)
	{
		return i;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent)
	{
		if (view == null)
		{
			view = inflater.inflate(R.layout.adapter_home_list, parent, false);
		}
		// No holder is kept, so the title view is looked up again on every call, including for
		// reused rows.
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(list.get(position).getString("title"));
		return view;
	}
}
