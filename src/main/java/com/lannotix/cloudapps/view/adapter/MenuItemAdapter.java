/*
 * Feeds two parallel lists to an ExpandableListView. groupArray holds the group titles, and
 * childArray holds, at the same index, that group's CommonEntity items, each drawn with its title
 * and an icon set by FormUtil. Both lists are read again on every call, so they must stay the same
 * length.
 */
package com.lannotix.cloudapps.view.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.bean.CommonEntity;
import com.lannotix.cloudapps.uitl.FormUtil;

import java.util.List;

/**
 * 模块功能菜单的数据适配器：组是功能分组，子项是功能
 * 
 */
public class MenuItemAdapter extends BaseExpandableListAdapter
{

	private LayoutInflater inflater;
	private Activity ctx;
	private List<String> groupArray;
	/**
	 * childArray.get(i) must exist for every group index i, or getChildrenCount throws.
	 */
	private List<List<CommonEntity>> childArray;

	public MenuItemAdapter(Activity ctx, List<String> groupArray, List<List<CommonEntity>> childArray)
	{
		this.ctx = ctx;
		this.inflater = LayoutInflater.from(ctx);
		this.groupArray = groupArray;
		this.childArray = childArray;
	}

	@Override
	public int getGroupCount()
	{
		return groupArray.size();
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		return childArray.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return groupArray.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return childArray.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		// Ids are plain positions and hasStableIds returns false, so an id follows the position,
		// not the item.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		// Child ids are unique only within one group: child 0 of every group has id 0.
		return childPosition;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent)
	{
		// Recycled views come back with old content, so the title is set on every call and not
		// only when the view is inflated.
		if (view == null)
		{
			// attachToRoot is false because the list view itself adds the returned row to the
			// parent.
			view = inflater.inflate(R.layout.adapter_menu_group, parent, false);
		}
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(groupArray.get(groupPosition));
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent)
	{
		if (view == null)
		{
			view = inflater.inflate(R.layout.adapter_menu_item, parent, false);
		}
		// Looks up the item anew on each call, so the row matches the current contents of
		// childArray.
		CommonEntity entity = childArray.get(groupPosition).get(childPosition);
		TextView title = (TextView) view.findViewById(R.id.title);
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		title.setText(entity.getTitle());
		// The activity is passed as the context FormUtil needs to set the icon from the entity's
		// icon value.
		FormUtil.SetCloudIcon(ctx, icon, entity.getIcon());
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		// Every child returns true, so taps on child rows reach the list's child click listener.
		return true;
	}
}
