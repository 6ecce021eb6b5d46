// Stand-in ops of the record list: a row's ajax action.
package cloudserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

class ListOps {
	// op=Ajax&cloud=&id=&_action=<action_param>[&gps_params=lng,lat&address=] : an ajax action of the record's
	// state, done by a user with the action right; a fix goes into the record's address fields, and op_record notes it
	static JSONObject Ajax(CloudServer s, CloudServer.Req r) throws Exception {
		String cloud = r.get("cloud");
		JSONObject def = s.store.Define(cloud);
		JSONObject rec = def == null ? null : s.store.Find(Store.Real(cloud), r.getInt("id", 0));
		if (rec == null)
			return CloudServer.Result(404, "记录不存在");
		if (!s.store.Out(cloud, rec, r, false).getBoolean("_action_right"))
			return CloudServer.Result(403, "没有操作权限");
		JSONArray states = def.optJSONArray("states");
		for (int i = 0; states != null && i < states.length(); i++) {
			JSONArray actions = states.getJSONObject(i).getJSONArray("actions");
			if (!states.getJSONObject(i).getString("value").equals(rec.optString("review_state_id", "1")))
				continue;
			for (int k = 0; k < actions.length(); k++) {
				JSONObject action = actions.getJSONObject(k);
				if (!"ajax".equals(action.optString("action_type")) || !action.getString("action_param").equals(r.get("_action")))
					continue;
				if (action.optBoolean("need_gps") && r.get("gps_params").isEmpty())
					return CloudServer.Result(400, "请先定位");
				String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				JSONArray fields = s.store.Fields(Store.Real(cloud));
				for (int f = 0; !r.get("gps_params").isEmpty() && f < fields.length(); f++) {
					String key = fields.getJSONObject(f).getString("key_name");
					if ("address".equals(fields.getJSONObject(f).optString("data_type")))
						rec.put(key, r.get("gps_params"));
					else if ("address".equals(key))
						rec.put(key, r.get("address"));
				}
				rec.put("modify_time", now);
				FormOps.Log(s, r, Store.Real(cloud), rec, action.getString("key_name"), now);
				return CloudServer.Result(200, action.getString("key_name") + "成功");
			}
		}
		return CloudServer.Result(400, "当前状态不能执行该操作");
	}
}
