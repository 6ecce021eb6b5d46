// Stand-in of the company's call-back service (part of the stand-in server): CallOut opens a call session for
// the logged-in user and a number, CallState reports it as it moves (0 calling the user, 1 talking, 2 ended,
// 3 hung up, 4 failed), CallBreak hangs it up.
package cloudserver;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class CallOps {
	static final Map<String, JSONObject> calls = new ConcurrentHashMap<String, JSONObject>();
	static final String[] REMARKS = { "呼叫中...", "通话中", "通话结束", "已挂断", "呼叫失败：号码无效" };

	// op=CallOut&telephone= : {id:200, params:{sessionid}}
	static JSONObject CallOut(CloudServer s, CloudServer.Req r) throws Exception {
		String telephone = r.get("telephone").replaceAll("[^0-9]", "");
		if (telephone.length() == 0)
			return CloudServer.Result(400, "没有可呼叫的号码");
		String id = UUID.randomUUID().toString();
		calls.put(id, new JSONObject().put("userid", r.uid()).put("telephone", telephone)
				.put("call_state", telephone.length() < 7 ? 4 : 0));
		JSONObject result = CloudServer.Result(200, REMARKS[0]);
		result.put("params", new JSONObject().put("sessionid", id));
		return result;
	}

	// op=CallState&sessionid= : {id:200, params:{call_state, remark}}; each query moves a live call on one step
	static JSONObject CallState(CloudServer s, CloudServer.Req r) throws Exception {
		JSONObject call = calls.get(r.get("sessionid"));
		if (call == null || !call.getString("userid").equals(r.uid()))
			return CloudServer.Result(404, "没有这个通话");
		int state = call.getInt("call_state");
		JSONObject result = CloudServer.Result(200, "");
		result.put("params", new JSONObject().put("call_state", state).put("remark", REMARKS[state]));
		if (state < 2)
			call.put("call_state", state + 1);
		return result;
	}

	// op=CallBreak&sessionid= : hangs the call up
	static JSONObject CallBreak(CloudServer s, CloudServer.Req r) throws Exception {
		JSONObject call = calls.get(r.get("sessionid"));
		if (call == null || !call.getString("userid").equals(r.uid()))
			return CloudServer.Result(404, "没有这个通话");
		if (call.getInt("call_state") < 2)
			call.put("call_state", 3);
		return CloudServer.Result(200, REMARKS[3]);
	}
}
