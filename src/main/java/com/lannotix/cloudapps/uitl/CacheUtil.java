/*
 * Caches app data in the SQLite database held by the application object, using three tables.
 * dic_define holds JSON definitions keyed by a numeric type and a key name. dic_record holds
 * per-table JSON records whose dirty flag marks local edits. dic_upload tracks files queued for
 * upload, each with a state and a creation time. The nav, module, table and select setter/getter
 * pairs all go through setDictDefine and getDictDefine, while many lookups rely on countBySql
 * returning the first column of the last result row.
 */
package com.lannotix.cloudapps.uitl;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.bean.CommonEntity;
import com.lannotix.cloudapps.bean.FieldEntity;
import com.lannotix.cloudapps.bean.TableEntity;
import com.lannotix.cloudapps.service.CoreService;
import com.lannotix.cloudapps.view.ui.FormFieldLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CacheUtil {
	/**
	 * Stored under the fixed key "NAV", so only one navigation menu is kept and each call replaces
	 * the previous content.
	 */
	public static void setNavMenu(Context context, CloudJsonObject value) {
		setDictDefine(context, TYPE_NAV, "NAV", value, value
				.getString("modify_time"));
	}

	public static CloudJsonObject getNavMenu(Context context) {
		return getDictDefine(context, TYPE_NAV, "NAV");
	}

	public static void setModuleMenu(Context context, String key_name,
			CloudJsonObject value) {
		setDictDefine(context, TYPE_MODULE, key_name, value, value
				.getString("modify_time"));
	}

	public static CloudJsonObject getModuleMenu(Context context, String key_name) {
		return getDictDefine(context, TYPE_MODULE, key_name);
	}

	public static void setTableDefine(Context context, String key_name,
			CloudJsonObject value) {
		setDictDefine(context, TYPE_TABLE, key_name, value, value
				.getString("modify_time"));
	}

	public static CloudJsonObject getTableDefine(Context context, String key_name) {
		return getDictDefine(context, TYPE_TABLE, key_name);
	}

	/**
	 * Stores the current time, to the second, as the select-data load time for a table. The stored
	 * JSON holds only modify_time, so getSelectLoadTime hands it back, or returns null when
	 * nothing was ever recorded.
	 */
	public static void setSelectLoadTime(Context context, String table_name) {
		String modify_time = ConvertUtil.DataToString(new Date(),
				"yyyy-MM-dd HH:mm:ss");
		CloudJsonObject value = CloudJsonObject.Parse(String.format(
				"{\"modify_time\":\"%s\"}", modify_time));
		setDictDefine(context, TYPE_SELECT, table_name, value, modify_time);
	}

	public static String getSelectLoadTime(Context context, String key_name) {
		CloudJsonObject value = getDictDefine(context, TYPE_SELECT, key_name);
		return value == null ? null : value.getString("modify_time");
	}
	
	/**
	 * Queues a file for upload once, keyed by its absolute path. If a dic_upload row already
	 * exists for that path, nothing is written; otherwise a waiting row is inserted with a
	 * minute-precision timestamp. Apostrophes in the path are doubled because it is placed
	 * directly into the count query text.
	 */
	public static void addCacheFile(Context context, FormFile cfile){		
		MyApplication app = (MyApplication) context.getApplicationContext();
		SQLiteDatabase db = app.getDb();
		Integer count = countBySql(context,
				String.format("select count(*) from dic_upload where key_name='%s'",
						String.valueOf(cfile.getFile().getAbsoluteFile()).replace("'", "''")));
		if (count != null && count > 0) {
			
		} else {
			db
					.execSQL(
							"insert into dic_upload ( key_name, state, create_time) values (?, ?, ? )",
							new Object[] { cfile.getFile().getAbsoluteFile(),
								FormFile.StateWaiting,
									ConvertUtil.DataToString(new Date(), "yyyy-MM-dd HH:mm")});
		}
		
	}
	
	/**
	 * Updates the state both on the in-memory object and on every dic_upload row keyed by the
	 * file's absolute path.
	 */
	public static void setCacheFile(Context context, FormFile cfile, Integer state){		
		cfile.setState(state);
		MyApplication app = (MyApplication) context.getApplicationContext();
		SQLiteDatabase db = app.getDb();
			db
					.execSQL(
							"update dic_upload set state=? where key_name= ? ",
							new Object[] { state, cfile.getFile().getAbsoluteFile()});
		}
	
	/**
	 * The where text is appended raw after "1=1", so callers pass either an empty string or a
	 * fragment beginning with "and", for example " and state=0". Rows whose file no longer exists
	 * on disk are deleted during the scan and left out of the returned list.
	 */
	public static List<FormFile> lstCacheFile(Context context, String where){
		MyApplication app = (MyApplication) context.getApplicationContext();
		SQLiteDatabase db = app.getDb();
		Cursor cursor = db.rawQuery("select * from dic_upload where 1=1 " + where + " order by id", new String[0]);
		List<FormFile> lst=new ArrayList<FormFile>();
		while (cursor.moveToNext()) {
			FormFile cfile=new FormFile(cursor.getString(cursor.getColumnIndex("key_name")));
			
			cfile.setState(cursor.getInt(cursor.getColumnIndex("state")));
			cfile.setCreateTime(cursor.getString(cursor.getColumnIndex("create_time")));
			if(cfile.getState() == FormFile.StateSuccess){
				//如果已经上传成功的，直接进度为100%，便于统计
				cfile.setProgress(100);
			}
			if(cfile.getFile().exists()){				
				lst.add(cfile);
			}else{
				//如果文件已经不存在了，把记录删除掉
				db.execSQL("delete from dic_upload where id=" + cursor.getString(cursor.getColumnIndex("id")));
			}
		}
		cursor.close();
		return lst;
	}
	
	/**
	 * Empties the whole upload queue, whatever the state of each row.
	 */
	public static void clrCacheFile(Context context){
		MyApplication app = (MyApplication) context.getApplicationContext();
		SQLiteDatabase db = app.getDb();
			db
					.execSQL(
							"delete from dic_upload ", new Object[0]);
	}

	/**
	 * Updates an existing entry or inserts a new one. Here countBySql returns the id of the
	 * matching (type, key_name) row, or 0 when there is none, so id > 0 means an update. The
	 * update leaves type and id unchanged.
	 */
	private static void setDictDefine(Context context, Integer type,
			String key_name, CloudJsonObject value, String modify_time) {
		MyApplication app = (MyApplication) context.getApplicationContext();
		SQLiteDatabase db = app.getDb();
		int id = countBySql(context,
				String.format("select id from dic_define where type=%d and key_name='%s'", type,
						String.valueOf(key_name).replace("'", "''")));
		if (id > 0) {
			db
					.execSQL(
							"update dic_define set  key_name=?, content=?, modify_time=? where id=?",
							new Object[] { key_name, value.toString(),
									modify_time, id });
		} else {
			db
					.execSQL(
							"insert into dic_define (type, key_name, content, modify_time) values (?, ?, ?, ? )",
							new Object[] { type, key_name, value.toString(),
									modify_time });
		}
	}

	/**
	 * When several rows match, the loop keeps the content of the last one; when none match, the
	 * method returns null. Stored text that fails to parse comes back as the Parse error object,
	 * not null.
	 */
	private static CloudJsonObject getDictDefine(Context context, Integer type,
			String key_name) {
		MyApplication app = (MyApplication) context.getApplicationContext();
		SQLiteDatabase db = app.getDb();
		Cursor cursor = db.rawQuery(
				"select * from dic_define where type=? and key_name=?",
				new String[] { type.toString(), key_name });
		String content = null;
		while (cursor.moveToNext()) {
			content = cursor.getString(cursor.getColumnIndex("content"));
		}
		cursor.close();
		CloudJsonObject value = null;
		if (content != null) {
			value = CloudJsonObject.Parse(content);
		}
		return value;
	}

	public static void clrDictDefine(Context context) {
		MyApplication app = (MyApplication) context.getApplicationContext();
		SQLiteDatabase db = app.getDb();
		db.execSQL("delete from dic_define ", new Object[0]);
	}

	/**
	 * Type codes that partition dic_define, so the same key_name can exist separately under each
	 * kind of entry.
	 */
	private final static Integer TYPE_NAV = 1;

	private final static Integer TYPE_MODULE = 2;

	private final static Integer TYPE_TABLE = 3;

	private final static Integer TYPE_SELECT = 4;

	/**
	 * Saves a record keyed by table name and the object's "id" field. dirty 1 marks a local edit.
	 * A refresh with dirty 0 returns early when the existing row already has dirty 1. For example,
	 * a form saved through SaveCacheEntity (dirty 1) is not replaced by a later download that
	 * calls this method with dirty 0.
	 */
	public static void setCacheRecord(Context context, String table_name,
			CloudJsonObject object, int dirty) {
		MyApplication app = (MyApplication) context.getApplicationContext();
		SQLiteDatabase db = app.getDb();

		String modify_time = object.getString("modify_time");
		// getInt yields 0 when the object has no "id", so all such objects share rid 0 for a
		// table.
		Integer rid = object.getInt("id");
		int id = countBySql(context,
				String.format("select id from dic_record where table_name='%s' and rid=%d",
						String.valueOf(table_name).replace("'", "''"), rid));
		if (id > 0) {
			if (dirty == 0) {
				int old_dirty = countBySql(context, String.format(
						"select dirty from dic_record where id=%d", id));
				if (old_dirty == 1) {
					System.out.println("缓存数据初始化的值不能覆盖修改后的值");
					return; //修改后的值，不能覆盖
				}
			}
			db
					.execSQL(
							"update dic_record set rid=?, content=?, dirty=?, modify_time=? where id=?",
							new Object[] { rid.toString(), object.toString(),
									dirty, modify_time, id });
		} else {
			db
					.execSQL(
							"insert into dic_record (table_name, rid, content, dirty, modify_time) values (?, ?, ?, ?, ? )",
							new Object[] { table_name, rid, object.toString(),
									dirty, modify_time });

		}
	}
	
	/**
	 * For each entity that has a cached copy, compares review_state_id. When it differs, the cache
	 * is dropped; otherwise the entity is flagged when the cached copy carries _dirty 1, a key
	 * added by getCacheRecord. Entities with no JSON or no review_state_id are skipped.
	 */
	public static void chkCacheRecord(Context context, String table_name, List<CommonEntity> list) {		
		for(CommonEntity entity: list){
			CloudJsonObject cache_record=getCacheRecord(context, table_name, entity.getId());
			if(cache_record==null) continue;
			if(entity.getJsonObject()==null) continue;
			if(entity.getJsonObject().getString("review_state_id")==null) continue;			
			if(!entity.getJsonObject().getString("review_state_id").equals(cache_record.getString("review_state_id"))){
				//当主记录的状态发生变化时，需要删除缓存，以便重新下载数据
				rmvCacheRecord(context, table_name, entity.getId());
			}else{
				Integer dirty=cache_record.getInteger("_dirty", 0);
				if(dirty==1){
					//标记该数据在缓存中被修改过
					entity.setIsDirty(true);
				}
			}
		}				
	}
	
	/**
	 * Clears a table's cached records but keeps locally edited ones (dirty 1) so they can still be
	 * uploaded.
	 */
	public static void clrCacheRecord(Context context, String table_name) {
		MyApplication app = (MyApplication) context.getApplicationContext();
		SQLiteDatabase db = app.getDb();
			db
					.execSQL(
							"delete from dic_record where table_name=? and dirty!=1", new Object[]{table_name});
	}
	
	/**
	 * Unlike clrCacheRecord, this deletes the record even when it holds local edits.
	 */
	public static void rmvCacheRecord(Context context, String table_name, Integer rid) {
		MyApplication app = (MyApplication) context.getApplicationContext();
		SQLiteDatabase db = app.getDb();
			db
					.execSQL(
							"delete from dic_record where table_name=? and rid=?", new Object[]{table_name, rid.toString()});
	}

	/**
	 * Returns the stored JSON with an extra "_dirty" key holding the row's flag, or null when no
	 * row matches. With several matching rows, the last one read wins.
	 */
	public static CloudJsonObject getCacheRecord(Context context,
			String table_name, Integer rid) {
		MyApplication app = (MyApplication) context.getApplicationContext();
		SQLiteDatabase db = app.getDb();
		Cursor cursor = db.rawQuery(
				"select * from dic_record where table_name=? and rid=?",
				new String[] { table_name, rid.toString() });
		String content = null;
		int dirty = 0;
		while (cursor.moveToNext()) {
			content = cursor.getString(cursor.getColumnIndex("content"));
			dirty = cursor.getInt(cursor.getColumnIndex("dirty"));
		}
		cursor.close();
		CloudJsonObject cjsonObject = null;
		if (content != null) {
			cjsonObject = CloudJsonObject.Parse(content);
			cjsonObject.put("_dirty", dirty);
		}
		return cjsonObject;
	}

	/**
	 * Pages cached records with the highest rid first. page is 1-based, so skip = (page-1)*rows;
	 * page 3 with rows 20 gives offset 40. where is inserted raw after the table filter, so it
	 * must be empty or start with "and". total counts every matching row, regardless of paging.
	 */
	public static CloudJsonObject pageCacheRecord(Context context,
			String table_name, Integer page, Integer rows, String where) {
		MyApplication app = (MyApplication) context.getApplicationContext();
		SQLiteDatabase db = app.getDb();
		CloudJsonObject json = new CloudJsonObject();

		String safe_table_name = String.valueOf(table_name).replace("'", "''");
		Integer skip = (page - 1) * rows;
		Integer total = countBySql(context,
				String.format("select count(*) from dic_record where table_name='%s' %s",
						safe_table_name, where));
		json.put("total", total);

		Cursor cursor = db.rawQuery(String.format(
				"select * from dic_record where table_name='%s' %s order by rid desc limit %d offset %d", safe_table_name, where, rows, skip ),
				new String[] {});
		CloudJsonArray rowsArray = new CloudJsonArray();
		while (cursor.moveToNext()) {
			String content = cursor
					.getString(cursor.getColumnIndex("content"));
			CloudJsonObject cjsonObject = CloudJsonObject.Parse(content);
			// Each row is tagged as offline data and carries its dirty flag, so callers can tell
			// cached rows from server rows.
			cjsonObject.put("_off_line", "true");
			Integer dirty = cursor.getInt(cursor.getColumnIndex("dirty"));
			cjsonObject.put("_dirty", dirty);
			rowsArray.put(cjsonObject);
		}
		json.put("rows", rowsArray);
		cursor.close();
		return json;
	}

	/**
	 * Collects every locally edited record across all tables, in insertion order. Each one is
	 * tagged with _table_name so the caller knows where it belongs, and total equals the number of
	 * rows returned.
	 */
	public static CloudJsonObject getDirtyRecord(Context context) {
		MyApplication app = (MyApplication) context.getApplicationContext();
		SQLiteDatabase db = app.getDb();
		CloudJsonObject json = new CloudJsonObject();
		Cursor cursor = db.rawQuery(
				"select * from dic_record where dirty=1 order by id", new String[] {});
		CloudJsonArray rowsArray = new CloudJsonArray();
		while (cursor.moveToNext()) {
			String content = cursor
					.getString(cursor.getColumnIndex("content"));
			String table_name = cursor.getString(cursor.getColumnIndex("table_name"));
			CloudJsonObject cjsonObject = CloudJsonObject.Parse(content);
			cjsonObject.put("_table_name", table_name);
			rowsArray.put(cjsonObject);
		}
		json.put("rows", rowsArray);
		json.put("total", rowsArray.length());
		cursor.close();
		return json;
	}

	/**
	 * Returns the int in the first column of the last result row, or 0 when the query returns no
	 * rows; a SQL NULL also reads as 0. Callers use it for count(*) as well as to fetch a single
	 * id or dirty value.
	 */
	public static int countBySql(Context context, String strSQL) {
		MyApplication app = (MyApplication) context.getApplicationContext();
		SQLiteDatabase db = app.getDb();
		Cursor cursor = db.rawQuery(strSQL, new String[] {});
		Integer count = 0;
		while (cursor.moveToNext()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		if (count == null) {
			count = 0;
		}
		return count;
	}
	
	/**
	 * Starts the upload service on Wi-Fi, or on any internet connection when the "cache_file"
	 * preference in "userpwd" is false. When that preference is true, uploads wait for Wi-Fi.
	 */
	public static void startUploadCache(Context context){
		boolean cache_file=context.getSharedPreferences(
	  				"userpwd", 0).getBoolean("cache_file", false);
            if(SystemUtil.isWifiConnect(context) || (SystemUtil.IsHaveInternet(context) && !cache_file)) {
    				Intent i = new Intent(context, CoreService.class);
    					i.putExtra("action", "UPLOAD_CACHE_FILE");
    					context.startService(i);
  				}
	}
	
	/**
	 * Copies each form field's current input into the object under the field key and saves it as a
	 * dirty record for the table's key name. Returns false, writing nothing, when any argument is
	 * null. Choice-type fields store the display text under the key and the selected value under
	 * key + "_id". Image fields join their values with a trailing comma, e.g. "a.jpg,b.jpg,".
	 */
	public static boolean SaveCacheEntity(Context context, TableEntity table, CloudJsonObject object, Map<String, FormFieldLayout> views, Map<String, String> entity){
		if(table==null || object==null || entity==null || views==null) return false;
		FormFieldLayout view;
		FieldEntity field;
		for (Map.Entry<String, FormFieldLayout> item:views.entrySet()) {
			view = item.getValue();
			field = view.getField();
			String id =view.getText();
			String value =view.getValue();
			if (field.getDataType().equals("select") || field.getDataType().equals("radio") || field.getDataType().equals("entity")
					|| field.getDataType().equals("checkbox")) {
				object.put(item.getKey(), id);
				object.put(item.getKey() + "_id", value);
			}else if(field.getDataType().equals("image")){
				String values="";
				for (String val:view.getValues()) {
					values = values + val +",";
				}
				object.put(item.getKey(), values);
			} else {
				object.put(item.getKey(), id);
			}
		}
		if(entity.containsKey("next_state")){
			object.put("next_state", entity.get("next_state"));
		}	
		// When entity has no "op", the null value removes any "op" key already in the object.
		object.put("op", entity.get("op"));				
		setCacheRecord(context, table.getKeyName(), object, 1);
		
		return true;
	}

}
