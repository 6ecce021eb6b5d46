/*
 * Feeds a chat ListView from a list of MessageEntity. A message whose sender equals the chat's
 * from id is drawn with the left layout, showing the other party's name and face. Any other
 * message uses the right layout, showing the current user's name and an avatar from the file
 * server. Rows are recycled through a ViewHolder stored as the view tag.
 */
package com.lannotix.cloudapps.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.bean.ChatEntity;
import com.lannotix.cloudapps.bean.MessageEntity;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;

import java.util.List;

/**
 * 聊天窗口的数据适配器：左边是对方的消息，右边是自己的消息
 * 
 */
public class ChatAdapter extends BaseAdapter
{

	private LayoutInflater inflater;
	private Context ctx;
	private List<MessageEntity> list;
	private ChatEntity chat;
	private CloudJsonObject me;

	public ChatAdapter(Context ctx, List<MessageEntity> list, ChatEntity chat, CloudJsonObject me)
	{
		this.ctx = ctx;
		this.inflater = LayoutInflater.from(ctx);
		this.list = list;
		this.chat = chat;
		this.me = me;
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
	public int getViewTypeCount()
	{
		// Two view types let the ListView recycle left and right rows separately, so getView can
		// reuse a convertView without checking which layout it holds.
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		// 0: 对方发来的 1: 自己发出的
		return list.get(position).getFrom() == chat.getFromId() ? 0 : 1;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent)
	{
		ViewHolder holder;
		// from is recomputed on each call and decides both the layout to inflate and whose name
		// and face are shown.
		boolean from = getItemViewType(position) == 0;
		if (view == null)
		{
			holder = new ViewHolder();
			if (from)
				view = inflater.inflate(R.layout.chatting_item_msg_text_left, parent, false);
			else
				view = inflater.inflate(R.layout.chatting_item_msg_text_right, parent, false);

			holder.sendTime = (TextView) view.findViewById(R.id.tv_sendtime);
			holder.userName = (TextView) view.findViewById(R.id.tv_username);
			holder.content = (TextView) view.findViewById(R.id.tv_chatcontent);
			holder.userHead = (ImageView) view.findViewById(R.id.iv_userhead);

			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) view.getTag();
		}
		MessageEntity msg = list.get(position);
		holder.sendTime.setText(msg.getCreateTime());
		holder.content.setText(msg.getContent());
		if (from)
		{
			holder.userName.setText(chat.getFromName());
			CloudUtil.LoadImage(ctx, holder.userHead, chat.getFace(), R.drawable.face);
		}
		else if (me != null)
		{
			// 显示自己的头像
			holder.userName.setText(me.getString("key_name"));
			// The avatar address appends a download query for the user's face_image field, with
			// preview on, to the visit URL of the "FS" base path, using the id from me.
			String url = CloudUtil.BasePath(ctx, "FS").toVisitUrl() + "api.do?op=Download&cloud=user&field=face_image&id=" + me.getString("id") + "&preview=true";
			CloudUtil.LoadImage(ctx, holder.userHead, url, R.drawable.face);
		}
		return view;
	}

	public final class ViewHolder
	{
		private TextView sendTime;
		private TextView userName;
		private TextView content;
		private ImageView userHead;
	}
}
