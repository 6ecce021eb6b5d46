// Stand-in ops for mail (EmailActivity, EmailEditActivity). Each mail_record is one user's copy ("owner") in
// one folder (1 inbox, 2 drafts, 3 sent, 4 deleted); the views mail_record[inbox|draft|send|delete] in
// seed.json list the logged-in user's folders through the generic Page.
package cloudserver;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MailOps {

	// op=Add|Modify&cloud=mail_record&send_to=name <email>;...&key_name=&content=&review_state=1|2[&id=] :
	// review_state 1 keeps a draft in the sender's drafts; 2 sends it: the sender's copy goes to the send folder
	// and a copy to each receiver's inbox. {id:200, remark, value: the sender's copy's id, params: that copy}
	static JSONObject Save(CloudServer s, CloudServer.Req r) throws Exception {
		boolean send = "2".equals(r.get("review_state"));
		List<String> receivers = new ArrayList<String>();
		Matcher m = Pattern.compile("<([^>]*)>").matcher(r.get("send_to"));
		while (m.find()) {
			String id = null;
			for (JSONObject user : s.store.rows("user"))
				if (user.optString("email").equalsIgnoreCase(m.group(1).trim()))
					id = user.optString("id");
			if (id == null)
				return CloudServer.Result(404, "收件人不存在: " + m.group(1));
			receivers.add(id);
		}
		if (send && receivers.isEmpty())
			return CloudServer.Result(300, "请选择收件人");
		JSONObject mail = null;
		if ("Modify".equals(r.get("op"))) {
			mail = s.store.Find("mail_record", r.getInt("id", 0));
			if (mail == null || !r.uid().equals(mail.optString("owner_id")) || !"2".equals(mail.optString("folder_id")))
				return CloudServer.Result(404, "草稿不存在");
		}
		mail = Copy(s, r, mail, r.uid(), send ? "3" : "2");
		for (int i = 0; send && i < receivers.size(); i++)
			Copy(s, r, null, receivers.get(i), "1");
		JSONObject result = CloudServer.Result(200, send ? "发送成功" : "草稿已保存");
		result.put("value", mail.getInt("id"));
		result.put("params", s.store.Out("mail_record", mail, r, false));
		return result;
	}

	// the mail as the request gives it, in the owner's folder (a new record when mail is null)
	private static JSONObject Copy(CloudServer s, CloudServer.Req r, JSONObject mail, String owner, String folder) throws Exception {
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		if (mail == null) {
			mail = new JSONObject().put("id", s.store.NextId("mail_record")).put("create_entity_id", r.uid()).put("create_time", now);
			s.store.rows("mail_record").add(mail);
		}
		return mail.put("key_name", r.get("key_name")).put("send_to", r.get("send_to")).put("content", r.get("content"))
				.put("owner_id", owner).put("folder_id", folder).put("direction_id", "1".equals(folder) ? "1" : "0")
				.put("review_state_id", "2".equals(folder) ? "1" : "2").put("modify_time", now);
	}
}
