// Home dashboard ops of the stand-in server: op=Home (the user's items and the week's schedules), op=Help
// (a record as a web page, for WebviewActivity) and the plain icons under metro/images and images/features.
package cloudserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

class HomeOps {

	// op=Home&_type=json : {id:200, cells:[{title, href?}], schedules:[the user's schedules of this week (Sunday to Saturday)]}
	static JSONObject Home(CloudServer s, CloudServer.Req r) throws Exception {
		LocalDate sunday = LocalDate.now().minusDays(LocalDate.now().getDayOfWeek().getValue() % 7);
		Map<String, String> cond = new HashMap<String, String>();
		cond.put("handle_entity", "*");
		JSONArray cells = new JSONArray();
		JSONArray schedules = new JSONArray();
		for (JSONObject rec : s.store.Select("schedule", cond, r.uid())) {
			String date = rec.optString("expire_date");
			if (date.compareTo(sunday.toString()) >= 0 && date.compareTo(sunday.plusDays(6).toString()) <= 0) {
				schedules.put(s.store.Out("schedule", rec, r, false));
				cells.put(new JSONObject().put("title", "日程 " + date + " " + rec.optString("key_name")));
			}
		}
		for (JSONObject rec : s.store.Select("notice", new HashMap<String, String>(), r.uid()))
			cells.put(new JSONObject().put("title", "通知: " + rec.optString("key_name"))
					.put("href", "api.do?op=Help&cloud=notice&id=" + rec.getInt("id")));
		return CloudServer.Result(200, "").put("cells", cells).put("schedules", schedules);
	}

	// op=Help&cloud=&id= : the record's shown fields as an html page
	static JSONObject Help(CloudServer s, CloudServer.Req r) throws Exception {
		JSONObject def = s.store.Define(r.get("cloud"));
		JSONObject rec = def == null ? null : s.store.Find(Store.Real(r.get("cloud")), r.getInt("id", 0));
		if (rec == null)
			return CloudServer.Result(404, "记录不存在");
		rec = s.store.Out(r.get("cloud"), rec, r, false);
		StringBuilder html = new StringBuilder("<html><body><h3>" + rec.optString("key_name") + "</h3>");
		JSONArray fields = def.getJSONArray("fields");
		for (int i = 0; i < fields.length(); i++) {
			JSONObject f = fields.getJSONObject(i);
			if (!f.optBoolean("hidden") && !"key_name".equals(f.getString("key_name")) && rec.has(f.getString("key_name")))
				html.append("<p>").append(f.optString("field_name")).append(": ").append(rec.get(f.getString("key_name"))).append("</p>");
		}
		CloudServer.Send(r.ex, 200, "text/html;charset=UTF-8", html.append("</body></html>").toString());
		return null;
	}

	// icon names in the order they were first asked for: each gets its own colour
	private static final Map<String, Integer> icons = new HashMap<String, Integer>();

	// a plain square icon (40x40, the size of the menus' icons) for any icon the app asks for, one colour per name
	static void Image(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath(), name = path.substring(path.lastIndexOf('/') + 1);
		if (!icons.containsKey(name))
			icons.put(name, icons.size());
		BufferedImage icon = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = icon.createGraphics();
		g.setColor(Color.getHSBColor(icons.get(name) * 0.618f % 1, 0.6f, 0.8f));
		g.fillRect(0, 0, 40, 40);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(icon, "png", png);
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, png.size());
		OutputStream out = ex.getResponseBody();
		out.write(png.toByteArray());
		out.close();
	}
}
