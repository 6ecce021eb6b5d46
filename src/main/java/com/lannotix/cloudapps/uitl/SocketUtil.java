package com.lannotix.cloudapps.uitl;

import com.lannotix.cloudapps.service.MessageService;

/** 接收服务器推送 */
public class SocketUtil {

	public static void Bind(MessageService svc, int port) {
		// gap: Chat: conversation list, chat window, message service and pushes
	}
}
