package com.lannotix.cloudapps.uitl;

import android.content.Context;

import com.lannotix.cloudapps.bean.ChatEntity;
import com.lannotix.cloudapps.bean.MessageEntity;

/** 即时消息：会话列表、聊天记录、消息服务 */
public class MessageUtil {

	/** 加载会话列表 */
	public static void ListHistoryChat(Context ctx) {
		// gap: Chat: conversation list, chat window, message service and pushes
	}

	/** 向消息服务器注册 */
	public static void SendSetup(Context ctx) {
		// gap: Chat: conversation list, chat window, message service and pushes
	}

	/** 心跳 */
	public static void SendHeartBeat(Context ctx) {
		// gap: Chat: conversation list, chat window, message service and pushes
	}

	/** 发送退出广播，通知服务退出 */
	public static void SendShutdown(Context ctx) {
		// gap: Chat: conversation list, chat window, message service and pushes
	}

	/** 加载未读消息 */
	public static void LoadUnreadMsg(Context ctx) {
		// gap: Chat: conversation list, chat window, message service and pushes
	}

	/** 取得与某人的会话 */
	public static ChatEntity LoadChat(Context ctx, Integer fromId) {
		// gap: Chat: conversation list, chat window, message service and pushes
		return null;
	}

	/** 加载更早的聊天记录 */
	public static void ListMessage(Context ctx, ChatEntity chat) {
		// gap: Chat: conversation list, chat window, message service and pushes
	}

	/** 保存聊天记录 */
	public static void SaveMessage(Context ctx, MessageEntity msg) {
		// gap: Chat: conversation list, chat window, message service and pushes
	}

	/** 设置已读 */
	public static void ReadMessage(Context ctx, ChatEntity chat) {
		// gap: Chat: conversation list, chat window, message service and pushes
	}
}
