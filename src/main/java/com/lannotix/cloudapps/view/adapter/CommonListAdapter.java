/*
 * Binds a list of CommonEntity records to list rows, using the held TableEntity to decide how each
 * row gets its icon and which action buttons it shows. getView inflates a row or reuses a recycled
 * one, caching its child views in a ViewHolder stored as the row's tag. It then fills the title,
 * subtitles, notice and status label. The icon comes from the "FS" server path returned by
 * CloudUtil.BasePath, built either from the table's icon field or from the record creator's face
 * image. Action buttons call back into the hosting PageListActivity, so the Activity passed in
 * must be one whenever the table can return ajax actions and mode is not "select".
 */
package com.lannotix.cloudapps.view.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.bean.ActionEntity;
import com.lannotix.cloudapps.bean.CommonEntity;
import com.lannotix.cloudapps.bean.FieldEntity;
import com.lannotix.cloudapps.bean.ServerEntity;
import com.lannotix.cloudapps.bean.TableEntity;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.view.PageListActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一般列表的数据适配器
 * 
 */
public class CommonListAdapter extends BaseAdapter
{

	private LayoutInflater inflater;
	private Activity ctx;
	/**
	 * Held by reference, not copied, so remove() changes the caller's list as well.
	 */
	private List<CommonEntity> list;
	private MyApplication application;
	private Map<Integer, ViewHolder> ViewMap = new HashMap<Integer, ViewHolder>();
	private TableEntity table;
	/**
	 * When mode is "select", getView adds no action buttons; the three-argument constructor leaves
	 * it null, so buttons are shown.
	 */
	private String mode;

	public CommonListAdapter(Activity ctx, TableEntity table, List<CommonEntity> list)
	{
		this.ctx = ctx;
		this.inflater = LayoutInflater.from(ctx);
		this.list = list;
		this.table = table;
		mode = null;
	}

	public CommonListAdapter(Activity ctx, TableEntity table, List<CommonEntity> list, String mode)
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
		// The item id is the position, not the record id, so ids shift after a remove.
		return i;
	}

	public void remove(int position)
	{
		// Only the backing list changes; the ListView redraws after notifyDataSetChanged is
		// called.
		list.remove(position);
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent)
	{
		// In the reuse branch this fresh holder is replaced by the one cached on the tag, so only
		// the inflate branch fills it.
		ViewHolder holder = new ViewHolder();
		if (view == null)
		{
			view = inflater.inflate(R.layout.adapter_com_list, parent, false);

			holder.entityView = (LinearLayout) view.findViewById(R.id.entity_view);
			holder.toolbar = (LinearLayout) view.findViewById(R.id.toolbar);
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.subtitle1 = (TextView) view.findViewById(R.id.subtitle1);
			holder.subtitle2 = (TextView) view.findViewById(R.id.subtitle2);
			holder.labOffLine = (TextView) view.findViewById(R.id.lab_off_line);
			holder.notice = (TextView) view.findViewById(R.id.lab_notice);

			// The cached holder lets later binds of this recycled row skip the findViewById
			// lookups.
			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) view.getTag();
		}
		final CommonEntity entity = list.get(position);
		holder.title.setText(entity.getTitle());
		holder.subtitle1.setText(entity.getSubtitle1());
		holder.subtitle2.setText(entity.getSubtitle2());
		// Both labels are cleared first so a reused row shows no text left over from the record it
		// showed before.
		holder.labOffLine.setText("");
		holder.notice.setText("");
		if (entity.getNotice() != null)
		{
			holder.notice.setText(entity.getNotice());
		}
		// The icon source is chosen in order: the table's icon field, then the creator's face
		// image, then no icon at all.
		if (table.getIconField() != null)
		{
			ServerEntity fs = CloudUtil.BasePath(ctx, "FS");
			FieldEntity field = table.getIconField();
			String url;
			// For "image" fields the record's icon value is used as the address itself, with only
			// "&preview=true" appended.
			if (field.getDataType().equals("image"))
			{
				url = entity.getIconValue() + "&preview=true";
			}
			else
			{
				// attachment_record tables address the file by its stored filename. Other tables
				// address it by real name, field and record id; for example, field "photo" and id
				// 42 give "...api.do?op=Download&cloud=<real
				// name>&field=photo&id=42&preview=true".
				if (table.getKeyName().equals("attachment_record"))
				{
					url = fs.toVisitUrl() + "api.do?op=Download&cloud=" + table.getRealName() + "&filename=" + entity.getIconValue() + "&preview=true";
				}
				else
				{
					url = fs.toVisitUrl() + "api.do?op=Download&cloud=" + table.getRealName() + "&field=" + field.getKeyName() + "&id=" + entity.getId() + "&preview=true";
				}
			}
			// R.drawable.face is passed as the default image for the load.
			CloudUtil.LoadImage(this.ctx, holder.icon, url, R.drawable.face);
		}
		// 显示用户头像
		else if (entity.getJsonObject().has("create_entity"))
		{
			ServerEntity fs = CloudUtil.BasePath(ctx, "FS");
			// The face image is requested from the user cloud by the creator's id, read from
			// "create_entity_id".
			String url = fs.toVisitUrl() + "api.do?op=Download&cloud=user&field=face_image&id=" + entity.getJsonObject().getString("create_entity_id") + "&preview=true";
			CloudUtil.LoadImage(this.ctx, holder.icon, url, R.drawable.face);
		}
		else
		{
			// With no icon source, the ImageView is taken out of the row layout.
			holder.entityView.removeView(holder.icon);
		}
		if (entity.getOffLine())
		{
			holder.labOffLine.setVisibility(View.VISIBLE);
			holder.labOffLine.setText("离线");
		}
		// This check runs after the offline one, so a record that is both offline and dirty shows
		// the draft label.
		if (entity.getIsDirty())
		{
			holder.labOffLine.setVisibility(View.VISIBLE);
			holder.labOffLine.setText("草稿");
		}

		// The actions offered depend on the record's review state; 1 is passed as the fallback
		// value for that key.
		List<ActionEntity> actionList = table.getActionList(entity.getJsonObject().getInteger("review_state_id", 1));
		// The constant-first equals keeps a null mode from throwing.
		if (!"select".equals(mode) && actionList != null)
		{
			for (int i = 0; i < actionList.size(); i++)
			{
				final ActionEntity action = actionList.get(i);
				// Only "ajax" actions become buttons, and only for records whose "_action_right"
				// flag is true.
				if ("ajax".equals(action.getActionType()))
				{
					Boolean right = entity.getJsonObject().getBoolean("_action_right");
					if (right)
					{
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						params.setMargins(5, 5, 5, 5);
						Button button = new Button(ctx);
						// A focusable child inside a ListView row stops the row itself from
						// receiving item clicks, so the button is made non-focusable.
						button.setFocusable(false);
						button.setLayoutParams(params);
						button.setText(action.getKeyName());
						button.setTextColor(ctx.getResources().getColor(R.color.white));
						button.setBackgroundColor(ctx.getResources().getColor(R.color.button_green));
						holder.toolbar.addView(button);
						button.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// This cast needs ctx to be a PageListActivity; the captured
								// action and entity say which call to make on which record.
								PageListActivity page = (PageListActivity) ctx;
								page.CallAjax(action, entity, null);
							}
						});
					}
				}
			}
		}

		return view;
	}

	public final class ViewHolder
	{
		private LinearLayout entityView;
		private LinearLayout toolbar;
		private ImageView icon;
		private TextView title;
		private TextView subtitle1;
		private TextView subtitle2;
		private TextView labOffLine;
		private TextView notice;
	}
}
