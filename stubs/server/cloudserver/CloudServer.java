// Stand-in of the company's CloudApps server (the app's back end, which can't be had here): a small
// working replacement on the JDK's HTTP server. It answers <any path>/api.do?op=... (query string and/or
// form body) and the files of stubs/server/download/ under <any path>/download/, keeps its records in memory
// (Store, seeded from seed.json) and a session per login cookie.
// Each op is one entry in the ops map.
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CloudServer {
	public static final String SEED = "stubs/server/seed.json";

	interface Op {
		JSONObject run(Req r) throws Exception;
	}

	// one request: its parameters, the session's user (null when not logged in) and the base url
	static class Req {
		Map<String, String> p = new LinkedHashMap<String, String>();
		JSONObject user;
		String base;
		HttpExchange ex;
		byte[] body;

		String get(String key) {
			String value = p.get(key);
			return value == null ? "" : value;
		}

		int getInt(String key, int defvalue) {
			try {
				return Integer.parseInt(get(key));
			} catch (NumberFormatException e) {
				return defvalue;
			}
		}

		String uid() {
			return String.valueOf(user.optInt("id"));
		}
	}

	final Store store;
	final Map<String, Op> ops = new HashMap<String, Op>();
	final Map<String, JSONObject> sessions = new ConcurrentHashMap<String, JSONObject>();
	final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private HttpServer http;

	public CloudServer(String seed) throws Exception {
		store = new Store(seed);
		ops.put("Login", this::Login);
		ops.put("Get", this::Get);
		ops.put("Define", this::Define);
		ops.put("Page", this::Page);
		ops.put("List", this::List);
		ops.put("NavMenu", this::NavMenu);
		ops.put("ModuleMenu", this::ModuleMenu);
		ops.put("CallOut", r -> CallOps.CallOut(this, r));
		ops.put("CallState", r -> CallOps.CallState(this, r));
		ops.put("CallBreak", r -> CallOps.CallBreak(this, r));
		ops.put("Home", r -> HomeOps.Home(this, r));
		ops.put("Upload", r -> FileOps.Upload(this, r));
		ops.put("CheckFile", r -> FileOps.CheckFile(this, r));
		ops.put("Download", r -> FileOps.Download(this, r));
		ops.put("ChangePassword", r -> AccountOps.ChangePassword(this, r));
		ops.put("BindNumber", r -> AccountOps.BindNumber(this, r));
		ops.put("LatestVersion", r -> AccountOps.LatestVersion(this, r));
		ops.put("Ajax", r -> ListOps.Ajax(this, r));
		ops.put("SendMsg", r -> ChatOps.SendMsg(this, r));
		ops.put("ReadMsg", r -> ChatOps.ReadMsg(this, r));
		ops.put("UnreadMsg", r -> ChatOps.UnreadMsg(this, r));
		ops.put("Setup", r -> ChatOps.Setup(this, r));
		ops.put("HeartBeat", r -> ChatOps.HeartBeat(this, r));
		ops.put("Shutdown", r -> ChatOps.Shutdown(this, r));
		ops.put("Add", r -> FormOps.Add(this, r));
		ops.put("Modify", r -> FormOps.Add(this, r));
		ops.put("Review", r -> FormOps.Add(this, r));
		ops.put("Delete", r -> FormOps.Delete(this, r));
		ops.put("AutoLoad", r -> FormOps.AutoLoad(this, r));
		ops.put("AutoHint", r -> FormOps.AutoHint(this, r));
		ops.put("Help", r -> r.p.containsKey("field") ? FormOps.Help(this, r) : HomeOps.Help(this, r));
		ops.put("CheckIn", r -> AttendanceOps.CheckIn(this, r));
		ops.put("Task", r -> ApprovalOps.Task(this, r));
	}

	public static CloudServer start(String host, int port) throws Exception {
		return start(host, port, SEED);
	}

	public static CloudServer start(String host, int port, String seed) throws Exception {
		CloudServer server = new CloudServer(seed);
		server.http = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.http.createContext("/", server::Handle);
		server.http.start();
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		CloudServer server = start(args.length > 0 ? args[0] : "localhost",
				args.length > 1 ? Integer.parseInt(args[1]) : 8080, args.length > 2 ? args[2] : SEED);
		System.out.println("CloudServer listening on port " + server.getPort());
	}

	private void Handle(HttpExchange ex) {
		JSONObject reply;
		try {
			String path = ex.getRequestURI().getRawPath();
			if (path.matches(".*/(metro/images|images/features)/[^/]+\\.png")) {
				HomeOps.Image(ex);
				return;
			}
			if (path.contains("/download/")) {
				AccountOps.Download(ex, path.substring(path.indexOf("/download/") + 10));
				return;
			}
			if (!path.endsWith("/api.do")) {
				Send(ex, 404, "text/plain", "not found");
				return;
			}
			Req r = new Req();
			r.ex = ex;
			r.base = "http://" + ex.getRequestHeaders().getFirst("Host") + path.substring(0, path.length() - 6);
			Parse(r.p, ex.getRequestURI().getRawQuery());
			byte[] body = r.body = Read(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type == null || !type.startsWith("multipart/"))
				Parse(r.p, new String(body, "UTF-8"));
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			if (cookie != null && cookie.contains("JSESSIONID="))
				r.user = sessions.get(cookie.replaceAll(".*JSESSIONID=([^;]*).*", "$1"));
			Op op = ops.get(r.get("op"));
			if (op == null)
				reply = Result(400, "未知的操作: " + r.get("op"));
			else if (r.user == null && !"Login".equals(r.get("op")))
				reply = Result(401, "未登录或登录已过期，请重新登录");
			else
				reply = op.run(r);
		} catch (Exception e) {
			e.printStackTrace();
			reply = Result(500, "服务器内部错误: " + e);
		}
		try {
			if (reply != null) // an op that sent its own reply (a file)
				Send(ex, 200, "application/json;charset=UTF-8", reply.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void Parse(Map<String, String> p, String query) throws Exception {
		if (query == null)
			return;
		for (String pair : query.split("&")) {
			int pos = pair.indexOf('=');
			if (pair.length() == 0 || pos == 0)
				continue;
			String key = pos < 0 ? pair : pair.substring(0, pos);
			String value = pos < 0 ? "" : pair.substring(pos + 1);
			try {
				value = URLDecoder.decode(value, "UTF-8");
			} catch (IllegalArgumentException e) {
				// a raw value that isn't url-encoded: keep it as it came
			}
			p.put(URLDecoder.decode(key, "UTF-8"), value);
		}
	}

	static byte[] Read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	static void Send(HttpExchange ex, int code, String type, String text) throws Exception {
		byte[] data = text.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	static JSONObject Result(int id, String remark) {
		JSONObject result = new JSONObject();
		try {
			result.put("id", id);
			result.put("remark", remark);
		} catch (Exception e) {
		}
		return result;
	}

	static JSONObject Rows(List<JSONObject> rows, int total) throws Exception {
		JSONObject result = new JSONObject();
		result.put("total", total);
		result.put("rows", new JSONArray(rows));
		return result;
	}

	// op=Login&account=&password= : sets the session cookie; params = the user, settings = the app's user settings
	JSONObject Login(Req r) throws Exception {
		for (JSONObject user : store.rows("user")) {
			if (user.optString("account").equals(r.get("account")) && r.p.containsKey("password")
					&& user.optString("password").equals(r.get("password"))) {
				if (!"1".equals(user.optString("state_id", "1")))
					return Result(403, "该账号已停用");
				String sid = UUID.randomUUID().toString();
				sessions.put(sid, user);
				r.ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid + "; Path=/");
				r.user = user;
				JSONObject settings = new JSONObject(store.settings.toString());
				settings.put("userid", r.uid());
				settings.put("username", user.getString("account"));
				List<JSONObject> versions = store.rows("app_version"); // the newest version, as LatestVersion gives it
				if (!versions.isEmpty())
					settings.put("new_version", versions.get(versions.size() - 1).get("key_name"));
				JSONObject result = Result(200, "登录成功");
				result.put("params", store.Out("user", user, r, false));
				result.put("settings", settings);
				return result;
			}
		}
		return Result(403, "用户名或密码错误");
	}

	// op=Get&cloud=&id= : the record itself (with _action_right and _subcounts)
	JSONObject Get(Req r) throws Exception {
		String cloud = r.get("cloud");
		if (store.Define(cloud) == null)
			return Result(404, "没有这个表: " + cloud);
		JSONObject rec = store.Find(Store.Real(cloud), r.getInt("id", 0));
		if (rec == null)
			return Result(404, "记录不存在");
		return store.Out(cloud, rec, r, true);
	}

	// op=Define&cloud= : {id:200, params: table definition (see Store.Define)}
	JSONObject Define(Req r) throws Exception {
		JSONObject def = store.Define(r.get("cloud"));
		if (def == null)
			return Result(404, "没有这个表: " + r.get("cloud"));
		def.remove("where");
		JSONObject result = Result(200, "");
		result.put("params", def);
		return result;
	}

	// op=Page&cloud=[&<field>=v][&key_word=][&pid=&pcloud=][&fields=a,b][&page=1&rows=10] : {total, rows}
	JSONObject Page(Req r) throws Exception {
		if (store.Define(r.get("cloud")) == null)
			return Result(404, "没有这个表: " + r.get("cloud"));
		List<JSONObject> rows = store.Query(r);
		int size = Math.max(1, r.getInt("rows", 10));
		int from = Math.min(rows.size(), (Math.max(1, r.getInt("page", 1)) - 1) * size);
		return Rows(rows.subList(from, Math.min(rows.size(), from + size)), rows.size());
	}

	// op=List : as Page, all rows
	JSONObject List(Req r) throws Exception {
		if (store.Define(r.get("cloud")) == null)
			return Result(404, "没有这个表: " + r.get("cloud"));
		List<JSONObject> rows = store.Query(r);
		return Rows(rows, rows.size());
	}

	// op=NavMenu : {total, rows:[{module_code, key_name}], modify_time}
	JSONObject NavMenu(Req r) throws Exception {
		JSONArray rows = new JSONArray();
		for (int i = 0; i < store.modules.length(); i++) {
			JSONObject module = store.modules.getJSONObject(i);
			rows.put(new JSONObject().put("module_code", module.get("module_code")).put("key_name", module.get("key_name")));
		}
		return new JSONObject().put("total", rows.length()).put("rows", rows).put("modify_time", store.modifyTime);
	}

	// op=ModuleMenu&module_code= : {total, rows:[{key_name, featureList:[{key_name, url, defquery, mode}]}], modify_time}
	JSONObject ModuleMenu(Req r) throws Exception {
		for (int i = 0; i < store.modules.length(); i++) {
			JSONObject module = store.modules.getJSONObject(i);
			if (module.getString("module_code").equals(r.get("module_code"))) {
				JSONArray rows = module.getJSONArray("groups");
				return new JSONObject().put("total", rows.length()).put("rows", rows).put("modify_time", store.modifyTime);
			}
		}
		return Result(404, "没有这个模块: " + r.get("module_code"));
	}
}
