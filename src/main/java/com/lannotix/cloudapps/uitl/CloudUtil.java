/*
 * Sends form-encoded "op=..." requests to the server's api.do and turns the replies into
 * CloudJsonObject results. Every request goes through Open, which adds the session cookie and
 * timeouts, then through Read or Reply, which store any new cookie in MyApplication and parse the
 * body. That cookie is the state all calls share, so a request sent after a reply with Set-Cookie
 * carries it. Network failures are not thrown but returned as JsonError objects with code 502, 503
 * or 504, so callers check "id" or "params". Table definitions and menus fall back to copies kept
 * by CacheUtil when the reply lacks their data.
 */
package com.lannotix.cloudapps.uitl;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.widget.ImageView;
import android.widget.Toast;

import com.amap.api.services.core.LatLonPoint;
import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.bean.ActionEntity;
import com.lannotix.cloudapps.bean.CommonEntity;
import com.lannotix.cloudapps.bean.EventEntity;
import com.lannotix.cloudapps.bean.FieldEntity;
import com.lannotix.cloudapps.bean.OptionEntity;
import com.lannotix.cloudapps.bean.ServerEntity;
import com.lannotix.cloudapps.bean.StateEntity;
import com.lannotix.cloudapps.bean.SubtableEntity;
import com.lannotix.cloudapps.bean.TableEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务器接口：每个请求都带着会话 cookie 发往 <BasePath>api.do
 */
public class CloudUtil {
	/**
	 * Sent as the battery parameter of every CheckIn request; it stays empty unless other code
	 * assigns it.
	 */
	public static String BATTERY = "";
	// 服务器地址缓存（按类型），服务器设置改变时清空
	public static Map<String, ServerEntity> basepath = new ConcurrentHashMap<String, ServerEntity>();

	/**
	 * Separates the parts of the multipart body in PostFile; the same text must not occur inside
	 * uploaded bytes, or the server would end the part early.
	 */
	private static final String BOUNDARY = "----CloudAppsBoundary7MA4YWxkTrZu0gW";

	/**
	 * GetURL and the request methods append a relative path such as "api.do" directly to this
	 * value, relying on the path built below ending in "/".
	 */
	public static String BasePath(Context ctx) {
		return BasePath(ctx, "WEB").toUrl();
	}

	// 服务器取自应用的设置（ConfigActivity）或内置默认值；文件服务器是同一个
	public static ServerEntity BasePath(Context ctx, String type) {
		// On a miss, the host and port come from string resources unless the user saved their own
		// server settings (server_config true), in which case the saved server_name and
		// server_sport win.
		ServerEntity server = basepath.get(type);
		if (server == null) {
			SharedPreferences userpwd = ctx.getSharedPreferences("userpwd", Context.MODE_PRIVATE);
			String host = ctx.getString(R.string.app_server);
			Integer port = ConvertUtil.StringToInteger(ctx.getString(R.string.svr_port));
			if (userpwd.getBoolean("server_config", false)) {
				host = userpwd.getString("server_name", host);
				port = userpwd.getInt("server_sport", port);
			}
			// Collapses repeated slashes so the path starts and ends with exactly one "/":
			// svr_path "cloud" gives "/cloud/", "cloud/" gives "//cloud//" and then "/cloud/", and
			// an empty value gives "/".
			String path = ("/" + ctx.getString(R.string.svr_path) + "/").replaceAll("/+", "/");
			// The same port is passed for both port arguments of ServerEntity.
			server = new ServerEntity(type, host, port, port, path);
			basepath.put(type, server);
		}
		return server;
	}

	public static String GetURL(Context ctx, String url) {
		// One leading slash is dropped, so "/a/b.do" and "a/b.do" both become the base URL
		// followed by "a/b.do".
		return BasePath(ctx) + (url.startsWith("/") ? url.substring(1) : url);
	}

	/**
	 * Posts params as the UTF-8 request body. Params is written verbatim, so callers URL-encode
	 * the values themselves (Encode does this). It never throws: a non-200 status yields 503
	 * through Reply, and an IOException yields 502 or 504 through Error.
	 */
	public static CloudJsonObject getJSONObject(Context ctx, String params) {
		try {
			HttpURLConnection conn = Open(ctx, BasePath(ctx) + "api.do");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(params.getBytes("UTF-8"));
			out.close();
			return Reply(ctx, conn);
		} catch (IOException e) {
			return Error(e);
		}
	}

	// 表定义：取自服务器，服务器给不出时取自缓存
	public static TableEntity LoadTable(Context ctx, String cloud) {
		CloudJsonObject result = getJSONObject(ctx, "op=Define&cloud=" + cloud);
		CloudJsonObject define = result.getJSONObject("params");
		// The server copy is used and cached only when the reply is id 200 with params present;
		// otherwise the last cached definition is used, which lets the table open offline.
		if (result.getInt("id") == 200 && define != null)
			CacheUtil.setTableDefine(ctx, cloud, define);
		else
			define = CacheUtil.getTableDefine(ctx, cloud);
		// Null only when the server gave nothing usable and no cached definition exists.
		if (define == null)
			return null;

		TableEntity table = new TableEntity();
		table.setId(define.getInteger("id", null));
		table.setKeyName(define.getString("key_name"));
		table.setTableName(define.getString("table_name"));
		table.setIsFlow(define.getBoolean("is_flow"));
		table.setAutoLoad(define.getBoolean("auto_load"));
		// inlined, continuous and auto_hint default to true when the key is missing, unlike the
		// other flags, which are read with getBoolean.
		table.setInlined(define.optBoolean("inlined", true));
		table.setContinuous(define.optBoolean("continuous", true));
		table.setShowAttach(define.getBoolean("show_attach"));
		table.setShowOpRecord(define.getBoolean("show_op_record"));
		table.setNeedGps(define.getBoolean("need_gps"));
		table.setOffLine(define.getBoolean("off_line"));
		table.setAutoHint(define.optBoolean("auto_hint", true));
		table.setViewField(define.getString("view_field"));
		CloudJsonObject views = define.getJSONObject("view_list");
		// A missing view_list leaves the iterator null, so the loop body never runs.
		for (Iterator<String> it = views == null ? null : views.keys(); it != null && it.hasNext();) {
			String value = it.next();
			table.getViewList().put(value, views.getString(value));
		}
		CloudJsonArray fields = define.getJSONArray("fields");
		for (int i = 0; fields != null && i < fields.length(); i++) {
			CloudJsonObject f = fields.getJSONObject(i);
			FieldEntity field = new FieldEntity(table, f.getString("key_name"), f.getString("field_name"), f.getString("data_type"));
			// The field id is the field's position in the fields array, so it changes if the
			// server reorders fields.
			field.setId(i);
			field.setSelectParam(f.getString("select_param"));
			field.setAddParam(f.getString("add_param"));
			field.setMin(f.getInteger("min", null));
			field.setMax(f.getInteger("max", null));
			field.setEditState(f.getString("edit_state"));
			field.setViewState(f.getString("view_state"));
			field.setNotnull(f.getBoolean("notnull"));
			field.setReadonly(f.getBoolean("readonly"));
			field.setHidden(f.getBoolean("hidden"));
			field.setForeigner(f.getString("foreigner"));
			field.setContinuous(f.getBoolean("continuous"));
			field.setAutoLoad(f.getBoolean("auto_load"));
			field.setSearchEnable(f.getBoolean("search_enable"));
			field.setAppType(f.getInteger("app_type", null));
			field.setAutoFill(f.getString("auto_fill"));
			// defvalue is set only when the key is present; otherwise the FieldEntity default
			// stays.
			if (f.has("defvalue"))
				field.setDefvalue(f.getJSONObject("defvalue"));
			CloudJsonArray items = f.getJSONArray("items");
			for (int k = 0; items != null && k < items.length(); k++) {
				OptionEntity option = new OptionEntity();
				option.setOptionName(items.getJSONObject(k).getString("option_name"));
				option.setOptionValue(items.getJSONObject(k).getString("option_value"));
				field.getItems().add(option);
			}
			table.getFieldList().add(field);
			// The icon field is the field whose key_name equals icon_field; with no match it stays
			// unset.
			if (field.getKeyName().equals(define.getString("icon_field")))
				table.setIconField(field);
		}
		// These are the table-level actions; each state below gets its own action list from the
		// same parser.
		table.setActionList(LoadActions(define.getJSONArray("actions")));
		CloudJsonArray states = define.getJSONArray("states");
		for (int i = 0; states != null && i < states.length(); i++) {
			StateEntity state = new StateEntity();
			state.setValue(states.getJSONObject(i).getString("value"));
			state.setActionList(LoadActions(states.getJSONObject(i).getJSONArray("actions")));
			table.getStateList().add(state);
		}
		CloudJsonArray subtables = define.getJSONArray("subtables");
		for (int i = 0; subtables != null && i < subtables.length(); i++) {
			CloudJsonObject s = subtables.getJSONObject(i);
			SubtableEntity subtable = new SubtableEntity();
			subtable.setKeyName(s.getString("key_name"));
			subtable.setTableName(s.getString("table_name"));
			subtable.setEditState(s.getString("edit_state"));
			subtable.setViewState(s.getString("view_state"));
			subtable.setBefore(s.getString("before"));
			subtable.setGroupField(s.getString("group_field"));
			subtable.setGroupName(s.getString("group_name"));
			subtable.setGroupValue(s.getString("group_value"));
			table.getSubtableList().add(subtable);
		}
		return table;
	}

	/**
	 * Parses an actions array. A null array gives an empty list rather than null, so callers can
	 * iterate without checks; action_url and valid_state default to "" and right_mode to 0 when
	 * missing.
	 */
	private static List<ActionEntity> LoadActions(CloudJsonArray actions) {
		List<ActionEntity> list = new ArrayList<ActionEntity>();
		for (int i = 0; actions != null && i < actions.length(); i++) {
			CloudJsonObject a = actions.getJSONObject(i);
			ActionEntity action = new ActionEntity(a.getString("key_name"), a.getString("action_param"));
			action.setActionType(a.getString("action_type"));
			action.setNeedGps(a.getBoolean("need_gps"));
			action.setActionUrl(a.optString("action_url", ""));
			action.setValidState(a.optString("valid_state", ""));
			action.setRightMode(a.getInteger("right_mode", 0));
			action.setActionField(a.getString("action_field"));
			action.setHaveHandler(a.getBoolean("have_handler"));
			CloudJsonArray events = a.getJSONArray("events");
			for (int k = 0; events != null && k < events.length(); k++) {
				CloudJsonObject e = events.getJSONObject(k);
				EventEntity event = new EventEntity();
				event.setId(e.getString("id"));
				event.setKeyName(e.getString("key_name"));
				event.setFieldName(e.getString("field_name"));
				event.setMinValue(e.getInteger("min_value", null));
				event.setMaxValue(e.getInteger("max_value", null));
				event.setNeedHandler(e.getBoolean("need_handler"));
				event.setNeedRemark(e.getBoolean("need_remark"));
				event.setReload(e.getBoolean("reload"));
				action.getEventList().add(event);
			}
			list.add(action);
		}
		return list;
	}

	/**
	 * A reply with "rows" replaces the cached menu. Otherwise the cached menu is returned if one
	 * exists, and only when there is none is the reply itself (for example an error object)
	 * returned.
	 */
	public static CloudJsonObject LoadNavMenu(Context ctx) {
		CloudJsonObject menu = getJSONObject(ctx, "op=NavMenu");
		if (menu.has("rows"))
			CacheUtil.setNavMenu(ctx, menu);
		else if (CacheUtil.getNavMenu(ctx) != null)
			menu = CacheUtil.getNavMenu(ctx);
		return menu;
	}

	/**
	 * Uses the same fallback as LoadNavMenu, with one cached menu per module_code.
	 */
	public static CloudJsonObject LoadModuleMenu(Context ctx, String module_code) {
		CloudJsonObject menu = getJSONObject(ctx, "op=ModuleMenu&module_code=" + module_code);
		if (menu.has("rows"))
			CacheUtil.setModuleMenu(ctx, module_code, menu);
		else if (CacheUtil.getModuleMenu(ctx, module_code) != null)
			menu = CacheUtil.getModuleMenu(ctx, module_code);
		return menu;
	}

	/**
	 * Appends one CommonEntity per row to list without clearing it, so repeated paging calls
	 * accumulate; null rows add nothing.
	 */
	public static void BindPage(TableEntity table, CloudJsonArray rows, List<CommonEntity> list) {
		for (int i = 0; rows != null && i < rows.length(); i++)
			list.add(new CommonEntity().LoadEntity(table, rows.getJSONObject(i)));
	}

	// 功能的 url 形如 "api.do?op=<op>&cloud=<cloud>"
	public static String getCloudByUrl(String url) {
		return UrlParam(url, "cloud");
	}

	public static String getCloudOpByUrl(String url) {
		return UrlParam(url, "op");
	}

	private static String UrlParam(String url, String key) {
		if (url == null || url.startsWith("web://"))
			return null;
		for (String pair : url.substring(url.indexOf('?') + 1).split("&"))
			if (pair.startsWith(key + "="))
				return pair.substring(key.length() + 1);
		return null;
	}

	/**
	 * Names come out in the same order as items, so an index chosen from the array maps back to
	 * items.get(index).
	 */
	public static String[] ListToArray(List<OptionEntity> items) {
		String[] names = new String[items.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = items.get(i).getOptionName();
		return names;
	}

	/**
	 * Encode(entity) supplies the "&name=value" pairs that follow the fixed parameters.
	 */
	public static CloudJsonObject SubmitForm(Context ctx, String op, TableEntity table, Map<String, String> entity) {
		return getJSONObject(ctx, "op=" + op + "&_type=json&cloud=" + table.getKeyName() + Encode(entity));
	}

	// 字段按表单提交；有文件时按 multipart 表单提交（进度记在各个 FormFile 中）
	public static CloudJsonObject PostFile(Context ctx, String params, Map<String, String> fields, FormFile[] files) {
		// Without files, the fields are sent as an ordinary form post through getJSONObject.
		if (files == null)
			return getJSONObject(ctx, params + Encode(fields));
		try {
			// In the multipart branch, params travels in the query string and the body holds only
			// the file parts.
			HttpURLConnection conn = Open(ctx, BasePath(ctx) + "api.do?" + params);
			conn.setDoOutput(true);
			// Chunked streaming sends each buffer as it is written instead of buffering the whole
			// body, so the progress below follows the actual upload.
			conn.setChunkedStreamingMode(8192);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = conn.getOutputStream();
			for (FormFile file : files) {
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + file.getParameterName()
						+ "\"; filename=\"" + file.getFilname() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				// In-memory data takes precedence over the file when both are set.
				long size = file.getData() != null ? file.getData().length : file.getFile().length();
				long sent = 0;
				InputStream in = file.getData() != null ? new ByteArrayInputStream(file.getData()) : new FileInputStream(file.getFile());
				byte[] buf = new byte[8192];
				try {
					for (int n; (n = in.read(buf)) > 0; sent += n) {
						out.write(buf, 0, n);
						// Reports the percentage of bytes written so far: a 20000-byte file read
						// in 8192-byte chunks reports 40, 81 and then 100. Math.max(size, 1)
						// avoids division by zero; an empty file reports nothing because the loop
						// never runs.
						file.setProgress((int) ((sent + n) * 100 / Math.max(size, 1)));
					}
				} finally {
					in.close();
				}
				// Each part ends with CRLF before the next boundary line.
				out.write("\r\n".getBytes("UTF-8"));
			}
			// The trailing "--" marks the last boundary and closes the body.
			out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.close();
			return Reply(ctx, conn);
		} catch (IOException e) {
			return Error(e);
		}
	}

	// 服务器没有给出值（params）时返回 null
	public static CloudJsonObject AutoLoad(Context ctx, TableEntity table, String op, FieldEntity field, Map<String, String> entity) {
		// The _field parameter is added only when a field is given.
		CloudJsonObject result = getJSONObject(ctx, "op=AutoLoad&_type=json&cloud=" + table.getKeyName() + "&_op=" + op
				+ (field == null ? "" : "&_field=" + field.getKeyName()) + Encode(entity));
		return result.has("params") ? result : null;
	}

	public static CloudJsonObject AutoHint(Context ctx, TableEntity table, Map<String, String> entity) {
		return getJSONObject(ctx, "op=AutoHint&_type=json&cloud=" + table.getKeyName() + Encode(entity));
	}

	// 默认处理人：一个表在某状态下上次选择的下一步处理人，保存在设备上
	public static void SaveReviewer(Context ctx, String cloud, String review_state, String id, String name) {
		// Keys combine the table key and the state: "reviewer_<cloud>_<state>" holds the id and
		// "reviewer_name_<cloud>_<state>" holds the name. commit writes synchronously.
		ctx.getSharedPreferences("userpwd", Context.MODE_PRIVATE).edit().putString("reviewer_" + cloud + "_" + review_state, id)
				.putString("reviewer_name_" + cloud + "_" + review_state, name).commit();
	}

	/**
	 * Null when no id is saved; otherwise {id, name}, with name "" if it was never stored.
	 */
	public static String[] GetReviewer(Context ctx, String cloud, String review_state) {
		SharedPreferences userpwd = ctx.getSharedPreferences("userpwd", Context.MODE_PRIVATE);
		String id = userpwd.getString("reviewer_" + cloud + "_" + review_state, "");
		return id.equals("") ? null : new String[] { id, userpwd.getString("reviewer_name_" + cloud + "_" + review_state, "") };
	}

	public static CloudJsonObject CheckIn(Context ctx, int type, LatLonPoint loc, Integer tag, String address, float accuracy, String provider) {
		// gps_params puts longitude before latitude.
		return getJSONObject(ctx, "op=CheckIn&_type=json&punch_type=" + type + "&gps_params=" + loc.getLongitude() + ","
				+ loc.getLatitude() + "&attendance_tag=" + tag + "&address=" + Encode(address) + "&accuracy=" + accuracy
				+ "&provider=" + Encode(provider) + "&battery=" + BATTERY);
	}

	public static CloudJsonObject UploadFile(Context ctx, FormFile file) {
		// Sends one file with no extra fields.
		return PostFile(ctx, "op=Upload&_type=json", null, new FormFile[] { file });
	}

	// 服务器已有完整文件时返回 200
	public static CloudJsonObject CheckFile(Context ctx, File file) {
		// The server identifies the file by its name and byte length only.
		return getJSONObject(ctx, "op=CheckFile&_type=json&key_name=" + Encode(file.getName()) + "&file_size=" + file.length());
	}

	// 带会话异步加载图片；加载期间和失败时显示默认图片
	public static void LoadImage(final Context ctx, final ImageView view, final String url, Integer defaultResId) {
		// The tag is set first so that when a reused view gets a new URL, the bitmap from an
		// earlier load fails the tag check on the main thread and is dropped.
		view.setTag(url);
		if (defaultResId != null)
			view.setImageResource(defaultResId);
		// Null or non-HTTP URLs just show the default image.
		if (url == null || !url.startsWith("http"))
			return;
		new Thread() {
			public void run() {
				Bitmap bitmap = null;
				try {
					// Download and decoding happen off the UI thread. A non-200 reply or
					// undecodable data leaves bitmap null, so the default image stays.
					byte[] data = Read(ctx, Open(ctx, url));
					if (data != null)
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				} catch (IOException e) {
					e.printStackTrace();
				}
				final Bitmap image = bitmap;
				// Views may only be touched on the main thread, so the result is posted to its
				// looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (image != null && url.equals(view.getTag()))
							view.setImageBitmap(image);
					}
				});
			}
		}.start();
	}

	public static CloudJsonObject SendMsg(Context ctx, Integer to, String content) {
		return getJSONObject(ctx, "op=SendMsg&_type=json&to=" + to + "&content=" + Encode(content));
	}

	/**
	 * The reply is ignored.
	 */
	public static void ReadMsg(Context ctx, Integer from) {
		getJSONObject(ctx, "op=ReadMsg&_type=json&from=" + from);
	}

	public static String getUserid(Context ctx) {
		// Returns "0" when no user id is stored.
		return ctx.getSharedPreferences("userpwd", Context.MODE_PRIVATE).getString("userid", "0");
	}

	public static String getAccount(Context ctx) {
		return ctx.getSharedPreferences("userpwd", Context.MODE_PRIVATE).getString("username", "");
	}

	public static CloudJsonObject BindNumber(Context ctx, String number) {
		return getJSONObject(ctx, "op=BindNumber&_type=json&number=" + Encode(number));
	}

	public static CloudJsonObject ChangePassword(Context ctx, String old_password, String new_password) {
		CloudJsonObject result = getJSONObject(ctx, "op=ChangePassword&_type=json&old_password=" + Encode(old_password)
				+ "&new_password=" + Encode(new_password));
		// Toast needs a thread with a Looper, so this method runs on the UI thread.
		if (result.getString("remark") != null)
			Toast.makeText(ctx, result.getString("remark"), Toast.LENGTH_SHORT).show();
		return result;
	}

	// 服务器没有给出版本（params）时返回 null
	public static CloudJsonObject LatestVersion(Context ctx) {
		CloudJsonObject result = getJSONObject(ctx, "op=LatestVersion&_type=json");
		return result.has("params") ? result : null;
	}

	// 带会话 cookie 的连接；调用方可以在 UI 线程上运行（应用的界面就是这样）
	static HttpURLConnection Open(Context ctx, String url) throws IOException {
		// Relaxes the calling thread's StrictMode policy so network use on the main thread is not
		// reported or rejected.
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
		// The connection is not opened yet; callers set output and headers before the request is
		// sent. Escape runs first so that spaces and non-ASCII characters survive.
		HttpURLConnection conn = (HttpURLConnection) new URL(Escape(url)).openConnection();
		// Exceeding either timeout throws SocketTimeoutException, which Error maps to 504.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		String cookie = ((MyApplication) ctx.getApplicationContext()).cookie;
		if (cookie != null)
			conn.setRequestProperty("Cookie", cookie);
		return conn;
	}

	// 响应的字节（不是 HTTP 200 时为 null）；保存新的会话 cookie
	static byte[] Read(Context ctx, HttpURLConnection conn) throws IOException {
		// Any status other than 200 returns null without reading the body; Reply turns that into
		// 503.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			return null;
		String cookie = conn.getHeaderField("Set-Cookie");
		if (cookie != null) {
			MyApplication app = (MyApplication) ctx.getApplicationContext();
			// Only the part before the first ";" is kept, so "JSESSIONID=abc; Path=/" becomes
			// "JSESSIONID=abc", which Open sends back as is. Only the first Set-Cookie header is
			// read.
			app.cookie = cookie.split(";")[0];
			// sessionTime records when the session cookie was last renewed.
			app.sessionTime = new Date();
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		try {
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	private static CloudJsonObject Reply(Context ctx, HttpURLConnection conn) throws IOException {
		byte[] data = Read(ctx, conn);
		// The body is decoded as UTF-8 before parsing.
		return data == null ? CloudJsonObject.JsonError(new Integer[] { 503 }) : CloudJsonObject.Parse(new String(data, "UTF-8"));
	}

	private static CloudJsonObject Error(IOException e) {
		e.printStackTrace();
		// A timeout gives 504 and any other I/O failure gives 502, matching the messages in
		// WebUtil.getErrorString.
		return CloudJsonObject.JsonError(new Integer[] { e instanceof SocketTimeoutException ? 504 : 502 });
	}

	// 对 url 不能原样携带的字符（空格、[ ]、非 ASCII 字符……）做 url 编码，保留 %XX、& 和 =
	private static String Escape(String url) throws UnsupportedEncodingException {
		// Works on UTF-8 bytes. Printable ASCII from 33 to 126 is kept except the listed
		// characters, while space, control bytes and every byte of a multi-byte character become
		// %XX: "a b" gives "a%20b" and "é" (bytes C3 A9) gives "%C3%A9". "%", "?", "&" and "="
		// pass unchanged, so an already encoded URL is not encoded twice.
		StringBuilder text = new StringBuilder();
		for (byte b : url.getBytes("UTF-8")) {
			int c = b & 0xff;
			if (c > 32 && c < 127 && "\"<>[]\\^`{|}#".indexOf(c) < 0)
				text.append((char) c);
			else
				text.append(String.format("%%%02X", c));
		}
		return text.toString();
	}

	/**
	 * Null becomes "", so a missing value is sent as "name=".
	 */
	private static String Encode(String value) {
		try {
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Each entry becomes "&name=value", ready to append after existing parameters, in the map's
	 * iteration order; a null map gives "".
	 */
	private static String Encode(Map<String, String> fields) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> field : fields != null ? fields.entrySet() : new HashMap<String, String>().entrySet())
			text.append("&").append(Encode(field.getKey())).append("=").append(Encode(field.getValue()));
		return text.toString();
	}
}
