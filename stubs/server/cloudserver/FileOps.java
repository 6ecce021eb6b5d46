// Stand-in server: the files the app uploads (CloudUtil.UploadFile / CheckFile) and serves back (op=Download).
// A file is kept under the key_name of the attachment record whose file_name it came with, else under its own name.
package cloudserver;

import org.json.JSONObject;

import java.io.OutputStream;

class FileOps {

	// the key_name of the newest attachment record given this file name, else the name itself
	static String Name(CloudServer s, String name) {
		String key = name;
		for (JSONObject rec : s.store.rows("attachment_record"))
			if (name.equals(rec.optString("file_name")))
				key = rec.optString("key_name", name);
		return key;
	}

	// op=Upload : multipart parts with a filename are stored
	static JSONObject Upload(CloudServer s, CloudServer.Req r) throws Exception {
		String type = r.ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.contains("boundary="))
			return CloudServer.Result(400, "没有上传文件");
		String text = new String(r.body, "ISO-8859-1");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		int count = 0;
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			int pos = part.indexOf("filename=\"");
			if (head < 0 || pos < 0 || pos > head)
				continue;
			String name = new String(part.substring(pos + 10, part.indexOf('"', pos + 10)).getBytes("ISO-8859-1"), "UTF-8");
			s.files.put(Name(s, name), part.substring(head + 4, part.length() - 2).getBytes("ISO-8859-1"));
			count++;
		}
		return count == 0 ? CloudServer.Result(400, "没有上传文件") : CloudServer.Result(200, "上传成功");
	}

	// op=CheckFile&key_name=&file_size= : 200 when the whole file is held
	static JSONObject CheckFile(CloudServer s, CloudServer.Req r) throws Exception {
		byte[] data = s.files.get(Name(s, r.get("key_name")));
		if (data == null || !String.valueOf(data.length).equals(r.get("file_size")))
			return CloudServer.Result(404, "文件不完整");
		return CloudServer.Result(200, "");
	}

	// op=Download&filename=<key_name>, or &cloud=&field=&id= (the file a record's image field holds): the stored bytes
	static JSONObject Download(CloudServer s, CloudServer.Req r) throws Exception {
		JSONObject rec = s.store.Find(Store.Real(r.get("cloud")), r.getInt("id", 0));
		String name = r.p.containsKey("field") ? (rec == null ? "" : rec.optString(r.get("field") + "_id").split(",")[0]) : r.get("filename");
		byte[] data = s.files.get(name);
		if (data == null)
			return CloudServer.Result(404, "文件不存在");
		r.ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		r.ex.sendResponseHeaders(200, data.length);
		OutputStream out = r.ex.getResponseBody();
		out.write(data);
		out.close();
		return null;
	}
}
