// Stand-in of the company's CloudApps server: the records and table definitions it keeps in memory,
// loaded from seed.json. Records hold the stored values (a select/entity/image field as <field>_id);
// replies add the display text the app reads (<field>, create_entity, review_state, _action_right, _subcounts).
// In the seed, {date}, {date+N}, {date-N} stand for today's date (yyyy-MM-dd) moved by N days.
package cloudserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Store {
	final JSONObject settings;
	final JSONArray modules;
	final String modifyTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	final JSONObject tables;
	private final Map<String, List<JSONObject>> records = new HashMap<String, List<JSONObject>>();

	Store(String seed) throws Exception {
		Matcher m = Pattern.compile("\\{date([+-]\\d+)?\\}")
				.matcher(new String(Files.readAllBytes(Paths.get(seed)), "UTF-8"));
		StringBuffer text = new StringBuffer();
		while (m.find())
			m.appendReplacement(text, LocalDate.now().plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1))).toString());
		m.appendTail(text);
		JSONObject json = new JSONObject(text.toString());
		settings = json.getJSONObject("settings");
		modules = json.getJSONArray("modules");
		tables = json.getJSONObject("tables");
		JSONObject seedRecords = json.getJSONObject("records");
		for (Iterator<String> it = seedRecords.keys(); it.hasNext();) {
			String table = it.next();
			JSONArray array = seedRecords.getJSONArray(table);
			for (int i = 0; i < array.length(); i++) {
				JSONObject rec = array.getJSONObject(i);
				if (!rec.has("modify_time"))
					rec.put("modify_time", rec.optString("create_time", modifyTime));
				rows(table).add(rec);
			}
		}
	}

	static String Real(String cloud) {
		return cloud.contains("[") ? cloud.substring(0, cloud.indexOf('[')) : cloud;
	}

	// the cloud a foreigner "<prefix>_<cloud>" points to (as FieldEntity.getForeignerCloud)
	static String Foreign(JSONObject field) {
		String foreigner = field.optString("foreigner");
		return foreigner.substring(foreigner.indexOf('_') + 1);
	}

	List<JSONObject> rows(String table) {
		List<JSONObject> list = records.get(table);
		if (list == null)
			records.put(table, list = new ArrayList<JSONObject>());
		return list;
	}

	// the id a new record of the table gets
	int NextId(String table) {
		int id = 0;
		for (JSONObject rec : rows(table))
			id = Math.max(id, rec.optInt("id"));
		return id + 1;
	}

	JSONObject Find(String table, int id) {
		for (JSONObject rec : rows(table))
			if (rec.optInt("id") == id)
				return rec;
		return null;
	}

	JSONArray Fields(String table) throws Exception {
		return tables.getJSONObject(table).getJSONArray("fields");
	}

	// A table's definition, or a view's "name[view]": the table's, with the view's keys over it
	// ("fields" in a view may name the table's fields). Null when there is no such table.
	JSONObject Define(String cloud) throws Exception {
		JSONObject base = tables.optJSONObject(Real(cloud));
		if (base == null)
			return null;
		JSONObject def = new JSONObject(base.toString());
		JSONObject view = cloud.equals(Real(cloud)) ? null : tables.optJSONObject(cloud);
		for (Iterator<String> it = view == null ? null : view.keys(); it != null && it.hasNext();) {
			String key = it.next();
			def.put(key, view.get(key));
		}
		JSONArray fields = def.getJSONArray("fields");
		for (int i = 0; i < fields.length(); i++) {
			if (fields.get(i) instanceof String) {
				for (int j = 0; j < base.getJSONArray("fields").length(); j++)
					if (base.getJSONArray("fields").getJSONObject(j).getString("key_name").equals(fields.get(i)))
						fields.put(i, base.getJSONArray("fields").getJSONObject(j));
			}
			if (!fields.getJSONObject(i).has("edit_state")) // a field is editable in the first state unless it says
				fields.getJSONObject(i).put("edit_state", "1");
		}
		def.put("key_name", cloud);
		def.put("modify_time", modifyTime);
		return def;
	}

	// the stored records of a cloud that meet its view's "where", pid/pcloud and field conditions, newest first
	List<JSONObject> Select(String cloud, Map<String, String> params, String uid) throws Exception {
		Map<String, String> cond = new HashMap<String, String>(params);
		JSONObject where = Define(cloud).optJSONObject("where");
		for (Iterator<String> it = where == null ? null : where.keys(); it != null && it.hasNext();) {
			String key = it.next();
			cond.put(key, where.getString(key));
		}
		if (cond.containsKey("table_name")) // op_record and attachment rows are filed under the real table
			cond.put("table_name", Real(cond.get("table_name")));
		String pcloud = cond.get("pcloud");
		JSONArray fields = Fields(Real(cloud));
		for (int i = 0; pcloud != null && i < fields.length(); i++) {
			JSONObject f = fields.getJSONObject(i);
			if ("entity".equals(f.optString("data_type")) && (Foreign(f).equals(pcloud) || Foreign(f).equals(Real(pcloud)))) {
				cond.put(f.getString("key_name"), cond.get("pid"));
				break;
			}
		}
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject rec : rows(Real(cloud)))
			if (Match(fields, rec, cond, uid))
				list.add(rec);
		list.sort((a, b) -> b.optInt("id") - a.optInt("id"));
		return list;
	}

	// a field condition: "*" is the session's user; select/entity compare <field>_id, checkbox/entities
	// look for the id in the <field>_id list, date/datetime compare the day, other types the value
	private static boolean Match(JSONArray fields, JSONObject rec, Map<String, String> cond, String uid) throws Exception {
		for (int i = 0; i < fields.length(); i++) {
			String key = fields.getJSONObject(i).getString("key_name");
			String value = cond.get(key);
			if (value == null || value.isEmpty())
				continue;
			if (value.equals("*"))
				value = uid;
			switch (fields.getJSONObject(i).optString("data_type")) {
			case "select": case "radio": case "entity":
				if (!value.equals(rec.optString(key + "_id")))
					return false;
				break;
			case "checkbox": case "entities":
				if (!("," + rec.optString(key + "_id") + ",").contains("," + value + ","))
					return false;
				break;
			case "date": case "datetime":
				if (!rec.optString(key).startsWith(value))
					return false;
				break;
			default:
				if (!value.equals(rec.optString(key)))
					return false;
			}
		}
		return true;
	}

	// op=Page/List rows: the matching records as replies, then key_word (any shown field) and fields=a,b
	List<JSONObject> Query(CloudServer.Req r) throws Exception {
		String cloud = r.get("cloud");
		String word = r.get("key_word").toLowerCase();
		JSONArray fields = Fields(Real(cloud));
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject rec : Select(cloud, r.p, r.uid())) {
			JSONObject o = Out(cloud, rec, r, false);
			boolean found = word.isEmpty();
			for (int i = 0; !found && i < fields.length(); i++) {
				JSONObject f = fields.getJSONObject(i);
				found = !"image".equals(f.optString("data_type")) && o.optString(f.getString("key_name")).toLowerCase().contains(word);
			}
			if (!found)
				continue;
			if (!r.get("fields").isEmpty()) {
				JSONObject some = new JSONObject();
				for (String key : r.get("fields").split(","))
					if (o.has(key))
						some.put(key, o.get(key));
				o = some;
			}
			list.add(o);
		}
		return list;
	}

	// a record as the app reads it
	JSONObject Out(String cloud, JSONObject rec, CloudServer.Req r, boolean full) throws Exception {
		String real = Real(cloud);
		JSONObject def = tables.getJSONObject(real);
		JSONObject o = new JSONObject(rec.toString());
		o.remove("password");
		JSONArray fields = def.getJSONArray("fields");
		for (int i = 0; i < fields.length(); i++) {
			String key = fields.getJSONObject(i).getString("key_name");
			String text = rec.has(key + "_id") ? Text(fields.getJSONObject(i), rec.getString(key + "_id"), r.base, real) : null;
			if (text != null)
				o.put(key, text);
		}
		if (rec.has("create_entity_id"))
			o.put("create_entity", Text(new JSONObject().put("data_type", "entity").put("foreigner", "sys_user"),
					rec.getString("create_entity_id"), r.base, real));
		JSONArray states = def.optJSONArray("states");
		if (states != null) {
			String state = rec.optString("review_state_id", "1");
			o.put("review_state_id", Integer.parseInt(state));
			for (int i = 0; i < states.length(); i++)
				if (states.getJSONObject(i).getString("value").equals(state))
					o.put("review_state", states.getJSONObject(i).getString("key_name"));
		}
		// a flow record may be acted on by its current handler, or by its creator when it has none
		o.put("_action_right", !def.optBoolean("is_flow")
				|| r.uid().equals(rec.optString("review_entity_id", rec.optString("create_entity_id"))));
		if (full) {
			Map<String, String> cond = new HashMap<String, String>();
			JSONObject counts = new JSONObject();
			JSONArray subtables = def.optJSONArray("subtables");
			for (int i = 0; subtables != null && i < subtables.length(); i++) {
				String sub = subtables.getJSONObject(i).getString("key_name");
				cond.put("pid", rec.getString("id"));
				cond.put("pcloud", cloud);
				counts.put(sub, Select(sub, cond, r.uid()).size());
			}
			cond.clear();
			cond.put("table_name", cloud);
			cond.put("record_id", rec.getString("id"));
			counts.put("op_record", Select("op_record", cond, r.uid()).size());
			cond.remove("record_id");
			cond.put("entity_id", rec.getString("id"));
			counts.put("attachment_record", Select("attachment_record", cond, r.uid()).size());
			o.put("_subcounts", counts);
		}
		return o;
	}

	// the display text of stored ids: option names, foreign records' key_name, or image download urls
	private String Text(JSONObject field, String ids, String base, String table) throws Exception {
		StringBuilder text = new StringBuilder();
		for (String id : ids.split(",")) {
			String name = null;
			switch (field.optString("data_type")) {
			case "select": case "radio": case "checkbox":
				JSONArray items = field.optJSONArray("items");
				for (int i = 0; items != null && i < items.length(); i++)
					if (items.getJSONObject(i).getString("option_value").equals(id))
						name = items.getJSONObject(i).getString("option_name");
				break;
			case "entity": case "entities": case "link":
				JSONObject rec = id.matches("\\d+") ? Find(Real(Foreign(field)), Integer.parseInt(id)) : null;
				name = rec == null ? null : rec.optString("key_name");
				break;
			case "image":
				name = id.isEmpty() ? null : base + "api.do?op=Download&cloud=" + table + "&filename=" + URLEncoder.encode(id, "UTF-8");
				break;
			default:
				return null;
			}
			if (name != null)
				text.append(text.length() > 0 ? "," : "").append(name);
		}
		return text.toString();
	}
}
