// Stand-in ops of the pending-approvals tab: the flow records whose handler, as the last event stored it,
// is the session's user.
package cloudserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ApprovalOps {
	// op=Task&_type=json : {total, rows:[the record as the app reads it, with cloud and title]}
	static JSONObject Task(CloudServer s, CloudServer.Req r) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Iterator<String> it = s.store.tables.keys(); it.hasNext();) {
			String cloud = it.next();
			JSONObject def = s.store.tables.getJSONObject(cloud);
			if (!def.optBoolean("is_flow"))
				continue;
			for (JSONObject rec : s.store.rows(cloud))
				if (r.uid().equals(rec.optString("review_entity_id")))
					rows.add(s.store.Out(cloud, rec, r, false).put("cloud", cloud)
							.put("title", def.getString("table_name") + ": " + rec.optString("key_name")));
		}
		return CloudServer.Rows(rows, rows.size());
	}

	// the user's count of op=Task, pushed to the user's client as a TASK badge
	static void Push(CloudServer s, CloudServer.Req r, String uid) throws Exception {
		CloudServer.Req as = new CloudServer.Req();
		as.user = s.store.Find("user", Integer.parseInt(uid));
		as.base = r.base;
		if (as.user != null)
			ChatOps.Push(s, as.user.getInt("id"), "TASK", Task(s, as).getInt("total"));
	}
}
