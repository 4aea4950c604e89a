/*
 * Supplies a lazily created helper for install.db at version 1, whose installtab holds installed
 * app rows under their own column names, including packagename.
 */
package com.valnedor.business.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class InstallSQLite extends SQLiteOpenHelper {

	private static SQLiteOpenHelper mInstance = null;
	
	public static synchronized SQLiteOpenHelper getInstance(Context context) {//获取单例
		if (mInstance == null) {
			mInstance = new InstallSQLite(context, "install.db", null, 1);
		}
		return mInstance;
	}

	/**
	 * Unlike the other helpers, this constructor is public, so a caller can build a second helper
	 * apart from getInstance.
	 */
	public InstallSQLite(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table installtab(id INTEGER,className VARCHAR,downNum INTEGER,logo VARCHAR,size TEXT,path VARCHAR,appName TEXT,packagename VARCHAR)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
