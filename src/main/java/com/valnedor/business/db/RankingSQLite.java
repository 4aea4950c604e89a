/*
 * Lazily creates one helper for ranking.db at version 1, shared by every RankingInfoDao; onCreate
 * builds rankingtab the first time the file is created.
 */
package com.valnedor.business.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RankingSQLite extends SQLiteOpenHelper{

	private static SQLiteOpenHelper mInstance = null;
	
	public static synchronized SQLiteOpenHelper getInstance(Context context) {//获取单例
		if (mInstance == null) {
			mInstance = new RankingSQLite(context, "ranking.db", null, 1);
		}
		return mInstance;
	}

	private RankingSQLite(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// RankingInfoDao reads this table by position, so reordering these columns shifts the
		// indices it uses, such as type at 9 and tagname at 10.
		db.execSQL("create table rankingtab(id INTEGER,apk_path VARCHAR,class_name VARCHAR,down_num INTEGER,logo VARCHAR,size TEXT,sort INTEGER,summary VARCHAR,title TEXT,type INTEGER,tagname VARCHAR)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
