package com.lannotix.cloudapps.uitl;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.lannotix.cloudapps.service.MessageService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/** 接收服务器推送 */
public class SocketUtil {

	// 本机接收推送的端口，注册时告诉服务器
	public static int port;

	// 推送端口用服务器设置里的通知端口（启用了服务器设置时），否则用默认的
	public static void Bind(final MessageService svc, int port) {
		// server_nport is only read when server_config is true. Otherwise the caller's port is
		// used.
		SharedPreferences userpwd = svc.getSharedPreferences("userpwd", Context.MODE_PRIVATE);
		if (userpwd.getBoolean("server_config", false))
			port = userpwd.getInt("server_nport", port);
		// Recorded here so the port can be reported to the server when registering.
		SocketUtil.port = port;
		final DatagramSocket socket;
		try {
			socket = new DatagramSocket(port);
		} catch (SocketException e) {
			SystemUtil.PrintLog(e);
			return;
		}
		// One receiver thread per successful Bind, looping forever. A failing packet is logged and
		// the loop goes on to the next one.
		new Thread() {
			public void run() {
				// The buffer is reused and read only up to getLength. A datagram longer than 1024
				// bytes is cut off at 1024.
				byte[] buf = new byte[1024];
				while (true) {
					try {
						DatagramPacket packet = new DatagramPacket(buf, buf.length);
						socket.receive(packet);
						// 推送内容: cloudapps://push?TYPE=HOME|CHAT|TASK&BADGE=n&TOTAL=n
						svc.app.setMainBadge(svc, Uri.parse(new String(packet.getData(), 0, packet.getLength(), "UTF-8")));
					} catch (Exception e) {
						SystemUtil.PrintLog(e);
					}
				}
			}
		}.start();
	}
}
