package com.lannotix.cloudapps.uitl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.bean.ChatEntity;
import com.lannotix.cloudapps.bean.MessageEntity;

import java.util.ArrayList;
import java.util.List;

/** 即时消息：会话列表、聊天记录、消息服务 */
public class MessageUtil {

	// 会话列表：每个联系人一个会话，收到的消息加到同一个对象上
	public static List<ChatEntity> chatList = new ArrayList<ChatEntity>();

	/** 加载会话列表 */
	public static synchronized void ListHistoryChat(Context ctx) {
		// The list is cleared and rebuilt under the class lock, so LoadChat never sees it half
		// built.
		chatList.clear();
		Cursor c = getDb(ctx).rawQuery("select userid, key_name, unread, department, face, modify_time from im_chat order by modify_time desc", null);
		while (c.moveToNext()) {
			ChatEntity chat = new ChatEntity();
			chat.setFromId(c.getInt(0));
			chat.setFromName(c.getString(1));
			chat.setUnread(c.getInt(2));
			chat.setDepartment(c.getString(3));
			chat.setFace(c.getString(4));
			chat.setFreshTime(ConvertUtil.StringToDateTime(c.getString(5)));
			chat.loadMessage(ctx);
			chatList.add(chat);
		}
		c.close();
	}

	/** 向消息服务器注册 */
	public static void SendSetup(Context ctx) {
		CloudJsonObject result = CloudUtil.getJSONObject(ctx, "op=Setup&_type=json&port=" + SocketUtil.port);
		((MyApplication) ctx.getApplicationContext()).setImActive(result.getInt("id") == 200);
	}

	/** 心跳 */
	public static void SendHeartBeat(Context ctx) {
		CloudJsonObject result = CloudUtil.getJSONObject(ctx, "op=HeartBeat&_type=json");
		((MyApplication) ctx.getApplicationContext()).setImActive(result.getInt("id") == 200);
	}

	/** 发送退出广播，通知服务退出 */
	public static void SendShutdown(final Context ctx) {
		MyApplication app = (MyApplication) ctx.getApplicationContext();
		app.setImActive(false);
		// The shutdown request runs in the background, and the service is stopped without waiting
		// for the reply.
		new Thread() {
			public void run() {
				CloudUtil.getJSONObject(ctx, "op=Shutdown&_type=json");
			}
		}.start();
		app.StopService();
	}

	/** 加载未读消息 */
	public static synchronized void LoadUnreadMsg(final Context ctx) {
		// If the request fails, there are no rows and nothing is loaded.
		CloudJsonArray rows = CloudUtil.getJSONObject(ctx, "op=UnreadMsg&_type=json").getJSONArray("rows");
		for (int i = 0; rows != null && i < rows.length(); i++) {
			CloudJsonObject row = rows.getJSONObject(i);
			final MessageEntity msg = new MessageEntity();
			msg.setFrom(row.getInteger("from_entity", 0));
			msg.setTo(row.getInteger("to_entity", 0));
			msg.setContent(row.getString("content"));
			msg.setCreateTime(row.getString("create_time"));
			// Runs on the calling thread and may make a network request for an unknown sender.
			final ChatEntity chat = LoadChat(ctx, msg.getFrom());
			// 列表的改动放到主线程，适配器随之得到通知
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					chat.addMessage(ctx, msg);
					// 有新消息的会话排到最前（与后台的查找同用一把锁）
					synchronized (MessageUtil.class) {
						chatList.remove(chat);
						chatList.add(0, chat);
					}
					((MyApplication) ctx.getApplicationContext()).noticeChat(chat);
				}
			});
		}
	}

	/** 取得与某人的会话 */
	public static synchronized ChatEntity LoadChat(Context ctx, Integer fromId) {
		for (ChatEntity chat : chatList) {
			if (chat.getFromId() == fromId)
				return chat;
		}
		// An unknown contact is fetched from the server and put first in the list. If the request
		// fails, the name fields come from the error reply.
		CloudJsonObject user = CloudUtil.getJSONObject(ctx, "op=Get&cloud=user&id=" + fromId);
		ChatEntity chat = new ChatEntity();
		chat.setFromId(fromId);
		chat.setFromName(user.getString("key_name"));
		chat.setDepartment(user.getString("department"));
		chat.setFace(user.getString("face_image"));
		chat.loadMessage(ctx);
		chatList.add(0, chat);
		return chat;
	}

	/** 加载更早的聊天记录 */
	public static synchronized void ListMessage(Context ctx, ChatEntity chat) {
		String myid = CloudUtil.getUserid(ctx);
		String peer = String.valueOf(chat.getFromId());
		// historyId is the smallest id loaded so far. When it is null, loading starts from the
		// newest message.
		String before = String.valueOf(chat.historyId == null ? Integer.MAX_VALUE : chat.historyId);
		Cursor c = getDb(ctx).rawQuery("select id, from_entity, to_entity, content, create_time from im_message where ((from_entity=? and to_entity=?) or (from_entity=? and to_entity=?)) and id<? order by id desc limit 20",
				new String[] { peer, myid, myid, peer, before });
		while (c.moveToNext()) {
			MessageEntity msg = new MessageEntity();
			msg.setFrom(c.getInt(1));
			msg.setTo(c.getInt(2));
			msg.setContent(c.getString(3));
			msg.setCreateTime(c.getString(4));
			// Rows come newest first, and each is inserted at index 0, so the list ends up oldest
			// first.
			chat.getMessageList().add(0, msg);
			chat.historyId = c.getInt(0);
		}
		// Fewer than 20 rows means there is no earlier history left.
		chat.setLoadAll(c.getCount() < 20);
		c.close();
	}

	/** 保存聊天记录 */
	public static synchronized void SaveMessage(Context ctx, MessageEntity msg) {
		Integer myid = ConvertUtil.StringToInteger(CloudUtil.getUserid(ctx));
		ContentValues values = new ContentValues();
		values.put("type", 0);
		values.put("from_entity", msg.getFrom());
		values.put("to_entity", msg.getTo());
		// Messages sent by the current user are stored as already read.
		values.put("read_flag", msg.getFrom().equals(myid) ? 1 : 0);
		values.put("content", msg.getContent());
		values.put("create_time", msg.getCreateTime());
		getDb(ctx).insert("im_message", null, values);

		// The chat is keyed by the other party, whichever direction the message went.
		ChatEntity chat = LoadChat(ctx, msg.getFrom().equals(myid) ? msg.getTo() : msg.getFrom());
		values = new ContentValues();
		values.put("userid", chat.getFromId());
		values.put("key_name", chat.getFromName());
		values.put("unread", chat.getUnread());
		values.put("department", chat.getDepartment());
		values.put("face", chat.getFace());
		values.put("modify_time", ConvertUtil.DataToString(chat.getFreshTime(), "yyyy-MM-dd HH:mm:ss"));
		// Updates the existing chat row and inserts one only when no row matched.
		if (getDb(ctx).update("im_chat", values, "userid=?", new String[] { String.valueOf(chat.getFromId()) }) == 0)
			getDb(ctx).insert("im_chat", null, values);
	}

	/** 设置已读 */
	public static void ReadMessage(Context ctx, ChatEntity chat) {
		String peer = String.valueOf(chat.getFromId());
		// Marks every message from this peer as read. Unlike the other methods, this one does not
		// take the class lock.
		getDb(ctx).execSQL("update im_message set read_flag=1 where from_entity=?", new String[] { peer });
		getDb(ctx).execSQL("update im_chat set unread=0 where userid=?", new String[] { peer });
	}

	private static SQLiteDatabase getDb(Context ctx) {
		return ((MyApplication) ctx.getApplicationContext()).getDb();
	}
}
