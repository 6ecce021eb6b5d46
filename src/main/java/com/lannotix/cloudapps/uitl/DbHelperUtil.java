/*
 * Defines and migrates the app's local SQLite database at schema version 4, which holds seven
 * tables: punch records, run logs, dictionary upload/define/record data, and chat messages and
 * chats. Android calls onCreate when no database file exists and onUpgrade when the stored version
 * is lower than 4. Every statement uses "create table if not exists", so re-running one has no
 * effect.
 */
package com.lannotix.cloudapps.uitl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelperUtil extends SQLiteOpenHelper {

	/**
	 * Passing version 4 here is what makes Android call onUpgrade with the stored old version on
	 * the next open of an older file.
	 */
	public DbHelperUtil(Context context) {
		super(context, "cloudapps.db", null, 4);
	}

	/**
	 * A fresh install gets all seven tables here and lands directly at version 4, so onUpgrade
	 * never runs for it.
	 */
	public void onCreate(SQLiteDatabase db) { 
		db.execSQL("create table if not exists hr_punch_record (id integer primary key autoincrement, gps_lat numeric(10.6), gps_lng numeric(10.6), punch_time varchar(20), stay_minutes int)");		
		db.execSQL("create table if not exists omc_run_log (id integer primary key autoincrement, level int, owner varchar(50), log varchar(100), create_time varchar(20))");
		db.execSQL("create table if not exists dic_upload (id integer primary key autoincrement, type int, key_name varchar(100), state int, create_time varchar(20))");
		db.execSQL("create table if not exists dic_define (id integer primary key autoincrement, type int, key_name varchar(50), content text, modify_time varchar(20))");
		db.execSQL("create table if not exists dic_record (id integer primary key autoincrement, table_name varchar(50), rid integer, dirty int, content text, modify_time varchar(20))");
		db.execSQL("create table if not exists im_message (id integer primary key autoincrement, sn int, type int, from_entity int, to_entity int, read_flag int, content text, ext varchar(100), create_time varchar(20))");
		db.execSQL("create table if not exists im_chat (id integer primary key autoincrement, userid int, key_name varchar(100), unread int, department varchar(100), face varchar(100), modify_time varchar(20))");
	}

	/**
	 * The blocks run cumulatively in version order; for example, oldVersion 2 and newVersion 4
	 * skip the first block and run the version 3 and 4 blocks. No block creates hr_punch_record,
	 * so an upgraded database must already have it.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Apply each schema step the old database is missing
		if (oldVersion<2&&newVersion>=2){
			// This DDL must stay identical to onCreate's, or upgraded and fresh databases diverge.
			db.execSQL("create table if not exists omc_run_log (id integer primary key autoincrement, level int, owner varchar(50), log varchar(100), create_time varchar(20))");			
		}
		if (oldVersion<3&&newVersion>=3){
			db.execSQL("create table if not exists dic_upload (id integer primary key autoincrement, type int, key_name varchar(100), state int, create_time varchar(20))");
			db.execSQL("create table if not exists dic_define (id integer primary key autoincrement, type int, key_name varchar(50), content text, modify_time varchar(20))");
			db.execSQL("create table if not exists dic_record (id integer primary key autoincrement, table_name varchar(50), rid integer, dirty int, content text, modify_time varchar(20))");
		}
		// A later version needs a matching block here, the same tables in onCreate, and a higher
		// number in the constructor.
		if(oldVersion<4&&newVersion>=4){
			db.execSQL("create table if not exists im_message (id integer primary key autoincrement, sn int, type int, from_entity int, to_entity int, read_flag int, content text, ext varchar(100), create_time varchar(20))");
			db.execSQL("create table if not exists im_chat (id integer primary key autoincrement, userid int, key_name varchar(100), unread int, department varchar(100), face varchar(100), modify_time varchar(20))");
		}
	} 
}
