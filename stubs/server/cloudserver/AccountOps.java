// Stand-in ops of the account and settings screens: password, bound number, the latest app version and its file.
package cloudserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

class AccountOps {
	// the files under <any path>/download/ (the app's update APK)
	static final String DOWNLOAD = "stubs/server/download/";

	// op=ChangePassword&old_password=&new_password= : the old one must be the user's
	static JSONObject ChangePassword(CloudServer s, CloudServer.Req r) throws Exception {
		if (!r.user.optString("password").equals(r.get("old_password")))
			return CloudServer.Result(403, "原密码不正确");
		r.user.put("password", r.get("new_password"));
		return CloudServer.Result(200, "密码修改成功");
	}

	// op=BindNumber&number= : a mobile number, stored on the user
	static JSONObject BindNumber(CloudServer s, CloudServer.Req r) throws Exception {
		if (!r.get("number").matches("1[3-9]\\d{9}"))
			return CloudServer.Result(400, "请输入正确的手机号码");
		r.user.put("bindnum", r.get("number"));
		return CloudServer.Result(200, "绑定成功");
	}

	// op=LatestVersion : params = the newest app_version record {key_name: version, remark: release notes}
	static JSONObject LatestVersion(CloudServer s, CloudServer.Req r) throws Exception {
		List<JSONObject> versions = s.store.rows("app_version");
		if (versions.isEmpty())
			return CloudServer.Result(404, "没有新版本");
		JSONObject version = versions.get(versions.size() - 1);
		JSONObject result = CloudServer.Result(200, "");
		result.put("params", new JSONObject().put("key_name", version.get("key_name")).put("remark", version.get("remark")));
		return result;
	}

	// GET <any path>/download/<name> : the file stubs/server/download/<name>
	static void Download(HttpExchange ex, String name) throws Exception {
		File file = new File(DOWNLOAD + name);
		if (!file.isFile()) {
			CloudServer.Send(ex, 404, "text/plain", "not found");
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		ex.sendResponseHeaders(200, file.length());
		OutputStream out = ex.getResponseBody();
		Files.copy(file.toPath(), out);
		out.close();
	}
}
