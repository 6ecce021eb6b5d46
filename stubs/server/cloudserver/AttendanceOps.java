// Stand-in server ops of attendance: map sign-in against the company's sign-in point (settings sign_gps,
// sign_range in metres), location reports with the battery level (location_report); photo sign-in posts the record form's Add (FormOps).
package cloudserver;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

class AttendanceOps {

	// op=CheckIn&punch_type=&gps_params=lng,lat&attendance_tag=&address=&accuracy=&provider=&battery=[&punch_time=]
	// punch_type 1: arrive (tag 1) or leave (tag 2) sign-in, a punch_record of the user; 2: a location report
	static JSONObject CheckIn(CloudServer s, CloudServer.Req r) throws Exception {
		String[] gps = r.get("gps_params").split(",");
		if (gps.length != 2 || !gps[0].matches("-?[0-9.]+") || !gps[1].matches("-?[0-9.]+"))
			return CloudServer.Result(400, "没有位置信息，请重新定位");
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		String time = r.get("punch_time").isEmpty() ? now : r.get("punch_time");
		if (r.get("punch_type").equals("2")) {
			JSONObject report = new JSONObject().put("id", s.store.NextId("location_report")).put("user_entity_id", r.uid())
					.put("punch_time", time).put("gps_params", r.get("gps_params")).put("battery", r.get("battery"))
					.put("accuracy", r.get("accuracy")).put("provider", r.get("provider")).put("stay_minutes", r.getInt("stay_minutes", 0));
			s.store.rows("location_report").add(report);
			return CloudServer.Result(200, "位置已上报");
		}
		String tag = r.get("attendance_tag");
		if (!tag.equals("1") && !tag.equals("2"))
			return CloudServer.Result(400, "请选择上班签到或下班签退");
		String[] point = s.store.settings.getString("sign_gps").split(",");
		double distance = Distance(Double.parseDouble(gps[1]), Double.parseDouble(gps[0]), Double.parseDouble(point[1]),
				Double.parseDouble(point[0]));
		if (distance > s.store.settings.getInt("sign_range"))
			return CloudServer.Result(403, String.format("不在考勤范围内：距签到地点%d米（允许%d米）", (int) distance,
					s.store.settings.getInt("sign_range")));
		String name = tag.equals("1") ? "上班签到" : "下班签退";
		JSONObject rec = new JSONObject().put("id", s.store.NextId("punch_record")).put("key_name", name)
				.put("user_entity_id", r.uid()).put("punch_type_id", "1").put("attendance_tag_id", tag)
				.put("punch_time", time).put("gps_params", r.get("gps_params")).put("address", r.get("address"))
				.put("review_state_id", "1").put("create_entity_id", r.uid()).put("create_time", now + ":00")
				.put("modify_time", now + ":00");
		s.store.rows("punch_record").add(rec);
		return CloudServer.Result(200, name + "成功 " + time.substring(11));
	}


	// metres between two points, as SystemUtil.Distance
	private static double Distance(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.toRadians(lat1) - Math.toRadians(lat2);
		double b = Math.toRadians(lng1) - Math.toRadians(lng2);
		return 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(b / 2), 2))) * 6378137;
	}
}
