/*
 * Keeps records of downloaded apps in the installtab table and maps them to and from DownloadInfo.
 * Records can be listed, looked up by id, checked for by id or package name, and deleted by id or
 * package name. Reads and save() use the database reference taken in the constructor and released
 * by close(). The two delete methods instead get the writable database from the helper on each
 * call.
 */
package com.valnedor.business;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valnedor.business.db.InstallSQLite;
import com.valnedor.model.DownloadInfo;
import com.valnedor.ui.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class InstallInfoDao {
	/**
	 * Static field, assigned again in every constructor from InstallSQLite.getInstance.
	 */
	private static SQLiteOpenHelper helper ;
	private SQLiteDatabase db ;
	private Context context = UIUtils.getContext() ;
	public InstallInfoDao(){
		helper = InstallSQLite.getInstance(context);
		db = helper.getReadableDatabase();
		// 单例helper的数据库各实例共用：每个实例持有一份引用，close()只释放自己的那份
		db.acquireReference();
	}
	
	public List<DownloadInfo> queryAllDownloadInfo(){
		List<DownloadInfo> downloadInfos = new ArrayList<DownloadInfo>();
		if(db.isOpen()){
			String table = "installtab";
			String[] columns = new String[]{"*"};
			String selection= null;
			String[] selectionArgs= null;
			String groupBy= null;
			String having= null;
			String orderBy = null;
			Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
			// Positions 0 to 7 map onto the fields in the same sequence in which save() names its
			// columns. Any change to the table's column order must also be made here and in
			// getDownloadInfoById.
			while(cursor.moveToNext()){
				DownloadInfo downloadInfo = new  DownloadInfo();
				downloadInfo.setId(cursor.getLong(0));
				downloadInfo.setClassName(cursor.getString(1));
				downloadInfo.setDownNum(cursor.getLong(2));
				downloadInfo.setLogo(cursor.getString(3));
				downloadInfo.setSize(cursor.getString(4));
				downloadInfo.setPath(cursor.getString(5));
				downloadInfo.setAppName(cursor.getString(6));
				downloadInfo.setPackageName(cursor.getString(7));
				
				downloadInfos.add(downloadInfo);
			}
			cursor.close();
		}
		return downloadInfos ;
	}
	
	public void save(DownloadInfo entity){
		if(db.isOpen()){
			// A new row is inserted without checking for an existing id or package; isExistById
			// and isExistByPackageName report whether one is already stored.
			ContentValues values = new ContentValues();
			values.put("id", entity.getId());
			values.put("className", entity.getClassName());
			values.put("downNum", entity.getDownNum());
			values.put("logo", entity.getLogo());
			values.put("size", entity.getSize());
			values.put("path", entity.getPath());
			values.put("appName", entity.getAppName());
			values.put("packagename", entity.getPackageName());
			db.insert("installtab", null, values);
		}
	}
	
	public void delete(long id){
		// This method takes the writable database from the helper instead of using the db field,
		// and binds the id as a parameter.
		SQLiteDatabase db = helper.getWritableDatabase();
		if(db.isOpen()){
			db.execSQL("delete from installtab where id=?", new Object[]{id});
		}
	}
	
	public void deleteByPackageName(String packageName){
		SQLiteDatabase db = helper.getWritableDatabase();
		if(db.isOpen()){
			db.execSQL("delete from installtab where packagename = ?", new Object[]{packageName});
		}
	}
	
	/**
	 * Returns null when no row has this id or when the database is closed. If several rows match,
	 * only the first is mapped.
	 */
	public DownloadInfo getDownloadInfoById(long id){
		DownloadInfo downloadInfo = null ;
		if(db.isOpen()){
			String table = "installtab";
			String[] columns = new String[]{"*"};
			String selection= "id = ?";
			String[] selectionArgs= new String[]{id+""};
			String groupBy= null;
			String having= null;
			String orderBy = null;
			Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
			if(cursor.moveToFirst()){
				downloadInfo = new DownloadInfo();
				downloadInfo.setId(cursor.getLong(0));
				downloadInfo.setClassName(cursor.getString(1));
				downloadInfo.setDownNum(cursor.getLong(2));
				downloadInfo.setLogo(cursor.getString(3));
				downloadInfo.setSize(cursor.getString(4));
				downloadInfo.setPath(cursor.getString(5));
				downloadInfo.setAppName(cursor.getString(6));
				downloadInfo.setPackageName(cursor.getString(7));
			}
			cursor.close(); 
		}
		return downloadInfo;
	}
	
	public boolean isExistById(long id){
		boolean isExist = false ;
		if(db.isOpen()){
			String table = "installtab";
			String[] columns = new String[]{"*"};
			String selection= "id = ?";
			String[] selectionArgs= new String[]{id+""};
			String groupBy= null;
			String having= null;
			String orderBy = null;
			Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
			// Returns true as soon as one row matches; the row's columns are not read.
			if (cursor.moveToFirst()) {
				isExist = true ;
			}
			cursor.close();
		}
		return isExist ;
	} 
	
	public boolean isExistByPackageName(String packageName){
		boolean isExist = false ;
		if(db.isOpen()){
			String table = "installtab";
			String[] columns = new String[]{"*"};
			String selection= "packagename = ?";
			String[] selectionArgs= new String[]{packageName};
			String groupBy= null;
			String having= null;
			String orderBy = null;
			Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
			// Returns true as soon as one row has this package name; the row's columns are not
			// read.
			if (cursor.moveToFirst()) {
				isExist = true ;
			}
			cursor.close();
		}
		return isExist ;
	} 
	
	public void close(){
		db.close();
	}
}
