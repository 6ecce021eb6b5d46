// Stand-in server ops of chat: messages between users (records "im_message"), the clients registered for pushes (records
// "im_client": a user's address and the port its SocketUtil listens on) and the push of a CHAT or TASK badge to them.
package cloudserver;

import org.json.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class ChatOps {

	// op=SendMsg&to=&content= : stores the message and pushes the receiver's unread total to its client
	static JSONObject SendMsg(CloudServer s, CloudServer.Req r) throws Exception {
		JSONObject to = s.store.Find("user", r.getInt("to", 0));
		if (to == null || !"1".equals(to.optString("state_id", "1")))
			return CloudServer.Result(404, "接收人不存在或已停用");
		if (r.get("content").trim().isEmpty())
			return CloudServer.Result(400, "消息内容不能为空");
		List<JSONObject> messages = s.store.rows("im_message");
		JSONObject msg = new JSONObject().put("id", s.store.NextId("im_message")).put("from_entity", r.user.getInt("id"))
				.put("to_entity", to.getInt("id")).put("content", r.get("content"))
				.put("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).put("read_flag", 0);
		messages.add(msg);
		Push(s, to.getInt("id"), "CHAT", Messages(s, to.getInt("id"), 0).size());
		return CloudServer.Result(200, "发送成功");
	}

	// op=ReadMsg&from= : the messages from that user to me are read
	static JSONObject ReadMsg(CloudServer s, CloudServer.Req r) throws Exception {
		for (JSONObject msg : Messages(s, r.user.getInt("id"), r.getInt("from", 0)))
			msg.put("read_flag", 1);
		return CloudServer.Result(200, "");
	}

	// op=UnreadMsg : {total, rows} my unread messages not yet fetched by my client (each is given once)
	static JSONObject UnreadMsg(CloudServer s, CloudServer.Req r) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject msg : Messages(s, r.user.getInt("id"), 0))
			if (!msg.optBoolean("fetched")) {
				msg.put("fetched", true);
				rows.add(msg);
			}
		return CloudServer.Rows(rows, rows.size());
	}

	// op=Setup&port= : registers my client at the request's address; a waiting unread total and task count are pushed at once
	static JSONObject Setup(CloudServer s, CloudServer.Req r) throws Exception {
		JSONObject client = s.store.Find("im_client", r.user.getInt("id"));
		if (client == null)
			s.store.rows("im_client").add(client = new JSONObject().put("id", r.user.getInt("id")));
		client.put("host", r.ex.getRemoteAddress().getAddress().getHostAddress()).put("port", r.getInt("port", 8086));
		Push(s, r.user.getInt("id"), "CHAT", Messages(s, r.user.getInt("id"), 0).size());
		ApprovalOps.Push(s, r, r.uid());
		return CloudServer.Result(200, "");
	}

	// op=HeartBeat : 404 when my client is not registered (it then sends Setup again)
	static JSONObject HeartBeat(CloudServer s, CloudServer.Req r) throws Exception {
		if (s.store.Find("im_client", r.user.getInt("id")) == null)
			return CloudServer.Result(404, "客户端未注册");
		return CloudServer.Result(200, "");
	}

	// op=Shutdown : my client is forgotten
	static JSONObject Shutdown(CloudServer s, CloudServer.Req r) throws Exception {
		s.store.rows("im_client").remove(s.store.Find("im_client", r.user.getInt("id")));
		return CloudServer.Result(200, "");
	}

	// the messages to a user (from one user, or from anyone when from is 0) that are unread
	private static List<JSONObject> Messages(CloudServer s, int to, int from) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject msg : s.store.rows("im_message"))
			if (msg.optInt("to_entity") == to && (from == 0 || msg.optInt("from_entity") == from) && msg.optInt("read_flag") == 0)
				list.add(msg);
		return list;
	}

	// a datagram "cloudapps://push?TYPE=<type>&BADGE=n&TOTAL=n" to the user's client, if it has one and n > 0
	static void Push(CloudServer s, int user, String type, int total) throws Exception {
		JSONObject client = s.store.Find("im_client", user);
		if (client == null || total == 0)
			return;
		byte[] data = ("cloudapps://push?TYPE=" + type + "&BADGE=" + total + "&TOTAL=" + total).getBytes("UTF-8");
		DatagramSocket socket = new DatagramSocket();
		socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(client.getString("host")), client.getInt("port")));
		socket.close();
	}
}
