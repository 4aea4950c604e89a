/*
 * A single SQLiteOpenHelper for download.db at schema version 1 that creates the downloadtab table
 * DownloadManager reads and writes.
 */
package com.valnedor.business.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadSQLite extends SQLiteOpenHelper {

	private static SQLiteOpenHelper mInstance = null;

	/**
	 * A synchronized lazy singleton; the context passed on the first call is the one kept.
	 */
	public static synchronized SQLiteOpenHelper getInstance(Context context) {//获取单例
		if (mInstance == null) {
			mInstance = new DownloadSQLite(context, "download.db", null, 1);
		}
		return mInstance;
	}

	private DownloadSQLite(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	/**
	 * id has no unique constraint, so DownloadManager keeps one row per id by updating before
	 * inserting.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 一行一个下载; tagname为逗号连接的标签, state为HttpHandler.State的name()
		db.execSQL("create table downloadtab(id INTEGER,appName TEXT,className VARCHAR,size TEXT,downNum INTEGER,logo VARCHAR,tagname VARCHAR,path VARCHAR,packageName VARCHAR,state VARCHAR,currentSize INTEGER,appSize INTEGER,downloadUrl VARCHAR)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
