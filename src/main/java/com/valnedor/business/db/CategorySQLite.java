/*
 * Lazily creates one helper for category.db at version 1, which builds categorytab, a table of app
 * rows tagged with a type, when the file is first made.
 */
package com.valnedor.business.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CategorySQLite extends SQLiteOpenHelper {
	
	private static SQLiteOpenHelper mInstance = null;
	
	public static synchronized SQLiteOpenHelper getInstance(Context context) {//获取单例
		// The method is synchronized, so concurrent first callers still get a single helper.
		if (mInstance == null) {
			mInstance = new CategorySQLite(context, "category.db", null, 1);
		}
		return mInstance;
	}

	private CategorySQLite(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table categorytab(id INTEGER,apk_path VARCHAR,class_name VARCHAR,down_num INTEGER,logo VARCHAR,size TEXT,sort INTEGER,summary VARCHAR,title TEXT,type INTEGER,tagname VARCHAR)");
	}

	/**
	 * Nothing runs here, so a higher version number leaves the existing table unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
