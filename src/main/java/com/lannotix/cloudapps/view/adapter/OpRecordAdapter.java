/*
 * Lists operation records. Each row shows the record title, the creator's name joined to the
 * creation time, and the creator's face image fetched from the "FS" server's user cloud. Rows are
 * reused through a ViewHolder stored as the view's tag.
 */
package com.lannotix.cloudapps.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.bean.CommonEntity;
import com.lannotix.cloudapps.bean.ServerEntity;
import com.lannotix.cloudapps.bean.TableEntity;
import com.lannotix.cloudapps.uitl.CloudUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 操作记录的数据适配器
 * 
 */
public class OpRecordAdapter extends BaseAdapter
{

	private LayoutInflater inflater;
	private Context ctx;
	/**
	 * Held by reference, so remove() changes the caller's list.
	 */
	private List<CommonEntity> list;
	private MyApplication application;
	private Map<Integer, ViewHolder> ViewMap = new HashMap<Integer, ViewHolder>();
	private TableEntity table;
	private String mode;

	public OpRecordAdapter(Context ctx, TableEntity table, List<CommonEntity> list)
	{
		this.ctx = ctx;
		this.inflater = LayoutInflater.from(ctx);
		this.list = list;
		this.table = table;
		mode = null;
	}

	public OpRecordAdapter(Context ctx, TableEntity table, List<CommonEntity> list, String mode)
	{
		this.ctx = ctx;
		this.inflater = LayoutInflater.from(ctx);
		this.list = list;
		this.table = table;
		this.mode = mode;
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
		// The position serves as the item id.
		return i;
	}

	public void remove(int position)
	{
		list.remove(position);
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent)
	{
		// Only the inflate branch builds a holder; recycled rows bring theirs back through the
		// tag.
		ViewHolder holder;
		if (view == null)
		{
			holder = new ViewHolder();

			view = inflater.inflate(R.layout.adapter_op_record, parent, false);

			holder.entityView = (LinearLayout) view.findViewById(R.id.entity_view);
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.subtitle1 = (TextView) view.findViewById(R.id.subtitle1);
			holder.subtitle2 = (TextView) view.findViewById(R.id.subtitle2);

			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) view.getTag();
		}
		CommonEntity entity = list.get(position);
		holder.title.setText(entity.getTitle());
		// Joins the two JSON values with one space, for example "<creator> <create time>".
		holder.subtitle1.setText(entity.getJsonObject().getString("create_entity") + " " + entity.getJsonObject().getString("create_time"));

		// The "FS" server base and the creator id are looked up on each bind, and R.drawable.face
		// is passed as the default image.
		ServerEntity fs = CloudUtil.BasePath(ctx, "FS");
		String url = fs.toVisitUrl() + "api.do?op=Download&cloud=user&field=face_image&id=" + entity.getJsonObject().getString("create_entity_id") + "&preview=true";
		CloudUtil.LoadImage(this.ctx, holder.icon, url, R.drawable.face);

		return view;
	}

	public final class ViewHolder
	{
		private LinearLayout entityView;
		private ImageView icon;
		private TextView title;
		private TextView subtitle1;
		private TextView subtitle2;
	}
}
