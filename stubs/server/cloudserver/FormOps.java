// Stand-in server ops of the record form: Add/Modify/Review/Delete as CloudUtil.SubmitForm sends them (the event's
// next state and handler applied, an op_record row written), attachment_record Add (a file name registered),
// AutoLoad (fields filled from the picked record, as the field's load_fields declare), AutoHint and Help (the
// table's hints).
package cloudserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

class FormOps {

	// op=Add|Modify|Review&_type=json&cloud=&[id=]&<field>=<value or id>...[&_event=][&op_remark=][&review_entity=]
	static JSONObject Add(CloudServer s, CloudServer.Req r) throws Exception {
		String cloud = r.get("cloud");
		JSONObject def = s.store.Define(cloud);
		if (def == null)
			return CloudServer.Result(404, "没有这个表: " + cloud);
		if (Store.Real(cloud).equals("mail_record"))
			return MailOps.Save(s, r);
		String op = r.get("op");
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		List<JSONObject> rows = s.store.rows(Store.Real(cloud));
		JSONObject rec;
		if (op.equals("Add")) {
			rec = new JSONObject().put("id", s.store.NextId(Store.Real(cloud))).put("create_entity_id", r.uid()).put("create_time", now);
			if (def.has("states"))
				rec.put("review_state_id", "1");
			if (Store.Real(cloud).equals("attachment_record"))
				rec.put("key_name", r.get("file_name")); // the name the file is uploaded under
			if (Store.Real(cloud).equals("punch_record")) // a sign-in of the user, now, in the state it is sent with
				rec.put("user_entity_id", r.uid()).put("punch_time", now.substring(0, 16)).put("key_name", "异常打卡")
						.put("review_state_id", r.get("review_state").isEmpty() ? "1" : r.get("review_state"));
			rows.add(rec);
		} else {
			rec = s.store.Find(Store.Real(cloud), r.getInt("id", 0));
			if (rec == null)
				return CloudServer.Result(404, "记录不存在");
			if (!s.store.Out(cloud, rec, r, false).getBoolean("_action_right"))
				return CloudServer.Result(403, "没有操作权限");
		}
		String state = rec.optString("review_state_id", "1");
		JSONObject action = null;
		JSONArray actions = def.optJSONArray("actions");
		for (int i = 0; actions != null && i < actions.length(); i++)
			if (actions.getJSONObject(i).optString("action_param").equals(op.toLowerCase()))
				action = actions.getJSONObject(i);
		if (def.optBoolean("is_flow") && !op.equals("Add")
				&& (action == null || !("," + action.optString("valid_state") + ",").contains("," + state + ",")))
			return CloudServer.Result(403, "当前状态不能" + (action == null ? op : action.getString("key_name")));
		JSONArray fields = def.getJSONArray("fields");
		for (int i = 0; i < fields.length(); i++) {
			String key = fields.getJSONObject(i).getString("key_name");
			if (!r.p.containsKey(key) || key.equals("review_entity"))
				continue;
			if (fields.getJSONObject(i).optString("data_type").matches("select|radio|checkbox|entity|entities|link|image"))
				rec.put(key + "_id", r.get(key));
			else // rows of a record opened through a view (customer[vip]) are filed under the real table
				rec.put(key, key.equals("table_name") ? Store.Real(r.get(key)) : r.get(key));
		}
		String fill = null;
		for (int i = 0; op.equals("Add") && i < fields.length(); i++)
			if ((fill = fields.getJSONObject(i).optString("auto_fill", null)) != null)
				rec.put(fields.getJSONObject(i).getString("key_name"), fill.replace("{yyyyMM}", now.substring(0, 7).replace("-", ""))
						.replace("{000}", String.format("%03d", rec.getInt("id"))));
		JSONObject event = null;
		JSONArray events = action == null ? null : action.optJSONArray("events");
		for (int i = 0; events != null && i < events.length(); i++)
			if (events.getJSONObject(i).getString("id").equals(r.get("_event")))
				event = events.getJSONObject(i);
		if (event != null && event.has("next_state")) {
			rec.put("review_state_id", event.getString("next_state"));
			rec.remove("review_entity_id");
		}
		if (!r.get("review_entity").isEmpty()) {
			rec.put("review_entity_id", r.get("review_entity"));
			ApprovalOps.Push(s, r, r.get("review_entity"));
		}
		rec.put("modify_time", now);
		String name = event != null ? event.getString("key_name") : action != null ? action.getString("key_name") : "保存";
		Log(s, r, cloud, rec, name, now);
		JSONObject result = CloudServer.Result(200, name + "成功");
		result.put("value", rec.getInt("id"));
		result.put("params", s.store.Out(cloud, rec, r, true));
		return result;
	}

	// op=Delete&_type=json&cloud=&id= : only in a state whose actions hold "del"
	static JSONObject Delete(CloudServer s, CloudServer.Req r) throws Exception {
		String cloud = r.get("cloud");
		JSONObject def = s.store.Define(cloud);
		JSONObject rec = def == null ? null : s.store.Find(Store.Real(cloud), r.getInt("id", 0));
		if (rec == null)
			return CloudServer.Result(404, "记录不存在");
		JSONArray states = def.optJSONArray("states");
		boolean del = states == null;
		for (int i = 0; states != null && i < states.length(); i++)
			if (states.getJSONObject(i).getString("value").equals(rec.optString("review_state_id", "1")))
				del = states.getJSONObject(i).getJSONArray("actions").toString().contains("\"action_param\":\"del\"");
		if (!del)
			return CloudServer.Result(403, "当前状态不能删除");
		s.store.rows(Store.Real(cloud)).remove(rec);
		Log(s, r, cloud, rec, "删除", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		return CloudServer.Result(200, "删除成功");
	}

	static void Log(CloudServer s, CloudServer.Req r, String cloud, JSONObject rec, String name, String now) throws Exception {
		if (Store.Real(cloud).matches("op_record|attachment_record"))
			return;
		List<JSONObject> log = s.store.rows("op_record");
		JSONObject row = new JSONObject().put("id", s.store.NextId("op_record")).put("key_name", name)
				.put("table_name", Store.Real(cloud)).put("record_id", rec.getString("id")).put("create_entity_id", r.uid()).put("create_time", now);
		if (!r.get("op_remark").isEmpty())
			row.put("op_remark", r.get("op_remark"));
		log.add(row);
	}

	// op=AutoLoad&cloud=&_op=[&_field=]&<field>=... : {id:200, params:{<field>: text, <field>_id: id}} from the records
	// the entity fields with auto_load point to, as their load_fields ({target: source field}) say
	static JSONObject AutoLoad(CloudServer s, CloudServer.Req r) throws Exception {
		JSONObject def = s.store.Define(r.get("cloud"));
		if (def == null)
			return CloudServer.Result(404, "没有这个表: " + r.get("cloud"));
		JSONObject params = new JSONObject();
		JSONArray fields = def.getJSONArray("fields");
		for (int i = 0; i < fields.length(); i++) {
			JSONObject f = fields.getJSONObject(i);
			String key = f.getString("key_name");
			JSONObject load = f.optJSONObject("load_fields");
			if (load == null || !f.optBoolean("auto_load") || !r.get(key).matches("\\d+")
					|| !(r.get("_field").isEmpty() || r.get("_field").equals(key)))
				continue;
			JSONObject rec = s.store.Find(Store.Real(Store.Foreign(f)), Integer.parseInt(r.get(key)));
			JSONObject o = rec == null ? new JSONObject() : s.store.Out(Store.Foreign(f), rec, r, false);
			for (Iterator<String> it = load.keys(); it.hasNext();) {
				String target = it.next();
				if (o.has(load.getString(target)))
					params.put(target, o.get(load.getString(target)));
				if (o.has(load.getString(target) + "_id"))
					params.put(target + "_id", o.get(load.getString(target) + "_id"));
			}
		}
		JSONObject result = CloudServer.Result(200, "");
		result.put("params", params);
		return result;
	}

	// op=AutoHint&cloud=&... : {total, rows:[{field, hint, link}]} as the table's hints declare
	static JSONObject AutoHint(CloudServer s, CloudServer.Req r) throws Exception {
		JSONObject def = s.store.Define(r.get("cloud"));
		if (def == null)
			return CloudServer.Result(404, "没有这个表: " + r.get("cloud"));
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray hints = def.optJSONArray("hints");
		for (int i = 0; hints != null && i < hints.length(); i++)
			rows.add(new JSONObject().put("field", hints.getJSONObject(i).get("field")).put("hint", hints.getJSONObject(i).get("hint"))
					.put("link", "field=" + hints.getJSONObject(i).get("field")));
		return CloudServer.Rows(rows, rows.size());
	}

	// op=Help&cloud=&field= : the hint's help as a web page
	static JSONObject Help(CloudServer s, CloudServer.Req r) throws Exception {
		JSONObject def = s.store.Define(r.get("cloud"));
		JSONArray hints = def == null ? null : def.optJSONArray("hints");
		for (int i = 0; hints != null && i < hints.length(); i++) {
			JSONObject hint = hints.getJSONObject(i);
			if (hint.getString("field").equals(r.get("field"))) {
				CloudServer.Send(r.ex, 200, "text/html;charset=UTF-8", "<html><body><h3>" + hint.getString("hint") + "</h3>"
						+ hint.optString("help") + "</body></html>");
				return null;
			}
		}
		return CloudServer.Result(404, "没有帮助");
	}
}
