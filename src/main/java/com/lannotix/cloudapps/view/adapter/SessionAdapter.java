/*
 * Lists chat sessions. Each row shows the sender name, the last message, a relative timestamp and
 * a badge with the unread count. Rows are reused through a ViewHolder tag, and the BadgeView is
 * created once per inflated row and then shown or hidden on each bind. The timestamp chooses
 * between today, yesterday and month-day forms by comparing ConvertUtil.DataToString strings of
 * the session's fresh time against today's and yesterday's.
 */
package com.lannotix.cloudapps.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.bean.ChatEntity;
import com.lannotix.cloudapps.uitl.BadgeView;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.uitl.ConvertUtil;

import java.util.Date;
import java.util.List;

/**
 * 会话列表的数据适配器
 * 
 */
public class SessionAdapter extends BaseAdapter
{

	private LayoutInflater inflater;
	private Context ctx;
	private List<ChatEntity> list;
	private MyApplication application;

	public SessionAdapter(Context ctx, List<ChatEntity> list)
	{
		this.ctx = ctx;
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

	public void remove(int position)
	{
		list.remove(position);
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent)
	{
		ViewHolder holder;
		if (view == null)
		{
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.adapter_chat_list, parent, false);

			holder.entityView = view.findViewById(R.id.entity_view);
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.subtitle1 = (TextView) view.findViewById(R.id.subtitle1);
			holder.notice = (TextView) view.findViewById(R.id.notice);
			// The badge is attached to entity_view and made only once per inflated row; later
			// binds only change its text and visibility.
			holder.badge = new BadgeView(ctx, holder.entityView);
			holder.badge.setTextColor(Color.YELLOW);
			holder.badge.setTextSize(12);
			holder.badge.setBadgePosition(2);
			// A new row starts with its badge hidden until the bind decides whether to show it.
			holder.badge.hide();

			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) view.getTag();
		}
		ChatEntity entity = list.get(position);
		holder.title.setText(entity.getFromName());
		holder.subtitle1.setText(entity.getLastMessage());
		String today, yesterday;
		Date date = new Date();
		// Both the reference days and the session time go through the one-argument DataToString,
		// so that format decides what counts as the same day.
		today = ConvertUtil.DataToString(date);
		// Date rolls day 0 back into the previous month, so on March 1st this gives the last day
		// of February.
		date.setDate(date.getDate() - 1);
		yesterday = ConvertUtil.DataToString(date);
		// Today's and yesterday's sessions show a day word plus "HH:mm". Older ones show "MM-dd
		// HH:mm", for example "03-05 14:20".
		if (today.equals(ConvertUtil.DataToString(entity.getFreshTime())))
			holder.notice.setText("今天 " + ConvertUtil.DataToString(entity.getFreshTime(), "HH:mm"));
		else if (yesterday.equals(ConvertUtil.DataToString(entity.getFreshTime())))
			holder.notice.setText("昨天 " + ConvertUtil.DataToString(entity.getFreshTime(), "HH:mm"));
		else
			holder.notice.setText(ConvertUtil.DataToString(entity.getFreshTime(), "MM-dd HH:mm"));

		// Hiding the badge in the else branch keeps a recycled row from showing another session's
		// unread count.
		if (entity.getUnread() > 0)
		{
			holder.badge.setText(String.valueOf(entity.getUnread()));
			holder.badge.show();
		}
		else
		{
			holder.badge.hide();
		}
		// R.drawable.face is passed as the default image for the session's face address.
		CloudUtil.LoadImage(ctx, holder.icon, entity.getFace(), R.drawable.face);
		return view;
	}

	public final class ViewHolder
	{
		private View entityView;
		private ImageView icon;
		private TextView title;
		private TextView subtitle1;
		private TextView notice;
		private BadgeView badge;
	}
}
