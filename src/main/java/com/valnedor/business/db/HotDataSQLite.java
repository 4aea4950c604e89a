/*
 * Holds the one helper for hot.db at version 1, whose onCreate makes hottab with the same app
 * columns as the ranking and category tables but no type column.
 */
package com.valnedor.business.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HotDataSQLite extends SQLiteOpenHelper {

	private static SQLiteOpenHelper mInstance = null;
	
	public static synchronized SQLiteOpenHelper getInstance(Context context) {//获取单例
		if (mInstance == null) {
			mInstance = new HotDataSQLite(context, "hot.db", null, 1);
		}
		return mInstance;
	}
	
	
	private HotDataSQLite(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Because there is no type column, tagname is the tenth column, index 9, when read by
		// position.
		db.execSQL("create table hottab(id INTEGER,apk_path VARCHAR,class_name VARCHAR,down_num INTEGER,logo VARCHAR,size TEXT,sort INTEGER,summary VARCHAR,title TEXT,tagname VARCHAR)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
