/*
 * Shows records as rows, each with a count the user raises or lowers with plus and minus buttons.
 * The counts live in the caller's selectMap, keyed by record id, so they outlast row recycling and
 * the caller can read them directly. A record with no entry in the map counts as 0. getView reuses
 * rows through a ViewHolder tag, rebinds both click listeners to the current position, and redraws
 * the count from the map on each bind.
 */
package com.lannotix.cloudapps.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.bean.CommonEntity;
import com.lannotix.cloudapps.bean.TableEntity;

import java.util.List;
import java.util.Map;

/**
 * 一般列表的数据适配器
 * 
 */
public class GroupItemAdapter extends BaseAdapter
{

	private LayoutInflater inflater;
	private Context ctx;
	private List<CommonEntity> list;
	private MyApplication application;

	private TableEntity table;
	/**
	 * Maps record id to chosen count; the buttons only ever store counts of 1 or more and remove
	 * the entry when the count reaches 0.
	 */
	private Map<Integer, Integer> selectMap;

	public GroupItemAdapter(Context ctx, TableEntity table, List<CommonEntity> list, Map<Integer, Integer> selectMap)
	{
		this.ctx = ctx;
		this.inflater = LayoutInflater.from(ctx);
		this.list = list;
		this.table = table;
		this.selectMap = selectMap;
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
		// The position, not the record id, is returned as the item id.
		return i;
	}

	public void remove(int position)
	{
		list.remove(position);
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent)
	{
		final ViewHolder holder;
		if (view == null)
		{
			holder = new ViewHolder();

			view = inflater.inflate(R.layout.adapter_group_item, parent, false);
			holder.labTitle = (TextView) view.findViewById(R.id.title);
			holder.labSubtitle1 = (TextView) view.findViewById(R.id.subtitle1);
			holder.labSubtitle2 = (TextView) view.findViewById(R.id.subtitle2);
			holder.txtCount = (EditText) view.findViewById(R.id.txt_count);

			holder.btnAdd = (Button) view.findViewById(R.id.btn_add);
			holder.btnMinus = (Button) view.findViewById(R.id.btn_minus);
			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) view.getTag();
		}

		// 每次绑定时重新设置监听，使按钮作用于当前行
		holder.btnAdd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// A missing entry counts as 0, so the first tap on a row stores 1.
				Integer count = selectMap.get(list.get(position).getId());
				if (count == null)
				{
					count = 0;
				}
				// There is no upper limit on the count.
				count = count + 1;
				selectMap.put(list.get(position).getId(), count);
				// The field is set directly because tapping does not rebind the row.
				holder.txtCount.setText(count.toString());
			}
		});
		holder.btnMinus.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Integer count = selectMap.get(list.get(position).getId());
				if (count == null)
				{
					count = 0;
				}
				count = count - 1;
				// The count is floored at 0. From 1 it drops to 0 and the entry is removed; with
				// no entry, -1 clamps to 0 and the remove has nothing to delete.
				if (count <= 0)
				{
					count = 0;
					selectMap.remove(list.get(position).getId());
				}
				else
				{
					selectMap.put(list.get(position).getId(), count);
				}
				holder.txtCount.setText(count.toString());
			}
		});

		final CommonEntity entity = list.get(position);
		holder.labTitle.setText(entity.getTitle());
		holder.labSubtitle1.setText(entity.getSubtitle1());
		holder.labSubtitle2.setText(entity.getSubtitle2());
		// Redrawing from the map on each bind keeps a recycled row from showing the previous
		// record's number.
		Integer count = selectMap.get(list.get(position).getId());
		if (count == null)
		{
			count = 0;
		}
		holder.txtCount.setText(count.toString());

		return view;
	}

	public final class ViewHolder
	{
		public TextView labTitle;
		public TextView labSubtitle1;
		public TextView labSubtitle2;
		public Button btnAdd;
		public Button btnMinus;
		public EditText txtCount;
	}
}
