/*
 * Stores app lists in a local SQLite table, with one group of rows per type value, and reads them
 * back as AppInfo objects, either all at once or one page at a time. Each instance takes the
 * database from the singleton helper and should call close() when it is done. Tag lists are
 * flattened to one string by StringUtils.getString on save and split back by getStringList on
 * read.
 */
package com.valnedor.business;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valnedor.business.db.CategorySQLite;
import com.valnedor.model.AppInfo;
import com.valnedor.ui.utils.StringUtils;
import com.valnedor.ui.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class CategoryInfoDao {
	private String TAB_NAME = "categorytab" ;
	/**
	 * Static field, assigned again in every constructor from CategorySQLite.getInstance.
	 */
	private static SQLiteOpenHelper helper ;
	private SQLiteDatabase db ;
	private Context context = UIUtils.getContext();
	public CategoryInfoDao(){
		helper	=  CategorySQLite.getInstance(context);
		db = helper.getReadableDatabase();
		// 单例helper的数据库各实例共用：每个实例持有一份引用，close()只释放自己的那份
		db.acquireReference();
	}
	
	public List<AppInfo> queryAll(long tag){
		List<AppInfo> lists = new ArrayList<AppInfo>();
		// If the database is closed, no query runs and an empty list is returned.
		if (db.isOpen()) {
		    Cursor cursor = db.query(TAB_NAME, new String[]{"*"}, "type = ?", new String[]{tag+""}, null, null, null);
			while (cursor.moveToNext()) {
				// Columns are read by position, so these indexes must follow the table's column
				// order. Index 9 is skipped, and the tag string is taken from index 10.
				long id = cursor.getLong(0);
				String apk_path = cursor.getString(1);
				String class_name = cursor.getString(2);
				long down_num = cursor.getLong(3);
				String logo = cursor.getString(4);
				String size = cursor.getString(5);
				long sort = cursor.getLong(6);
				String summary = cursor.getString(7);
				String title = cursor.getString(8);
				String tagname = cursor.getString(10);
				// A null tag column becomes an empty string before it is split.
				if (tagname == null) {
					tagname = "";
				}
				List<String> tags_name = StringUtils.getStringList(tagname);
				//思路：将list转化为String,再将String转化为List
				
				AppInfo appInfo = new AppInfo() ;
				appInfo.setId(id);
				appInfo.setApk_path(apk_path);
				appInfo.setClass_name(class_name);
				appInfo.setDown_num(down_num);
				appInfo.setLogo(logo);
				appInfo.setSize(size);
				appInfo.setSort(sort);
				appInfo.setSummary(summary);
				appInfo.setTitle(title);
				appInfo.setTags_name(tags_name);
				
				lists.add(appInfo);
			}
			cursor.close() ;
		}
		return lists ;
	}
	
	public void saveAll(long tag,List<AppInfo> lists){
		if (db.isOpen()) {
			// Each item becomes a new row stamped with the type. Rows already stored for that type
			// are kept; only clean(type) removes them.
			for (AppInfo info : lists) {
				ContentValues values = new ContentValues() ;
				values.put("id", info.getId());
				values.put("apk_path", info.getApk_path());
				values.put("class_name", info.getClass_name());
				values.put("down_num", info.getDown_num());
				values.put("logo", info.getLogo());
				values.put("size", info.getSize());
				values.put("sort", info.getSort());
				values.put("summary", info.getSummary());
				values.put("title", info.getTitle());
				List<String> tags_name2 = info.getTags_name();
				String tag_name = StringUtils.getString(tags_name2);
				values.put("tagname", tag_name);
				
				values.put("type", tag);
				// insert returns -1 rather than throwing when a row cannot be written, so that row
				// is simply missing.
				db.insert(TAB_NAME, null, values);
				
			}
		}
	}
	
	public List<AppInfo> queryRow(long tag,int pageNumber,int pageSize){
		List<AppInfo> lists = new ArrayList<AppInfo>() ;
		if (db.isOpen()) {
			// pageNumber starts at 1 and the limit has the form "offset,count". For example, page
			// 3 with size 10 gives "20,10", which selects rows 21 to 30 of the type.
			String limit = (pageNumber-1)*pageSize+","+pageSize;
			Cursor cursor = db.query(TAB_NAME, new String[]{"*"}, "type = ?", new String[]{tag+""}, null, null, null, limit);
			while (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				String apk_path = cursor.getString(1);
				String class_name = cursor.getString(2);
				long down_num = cursor.getLong(3);
				String logo = cursor.getString(4);
				String size = cursor.getString(5);
				long sort = cursor.getLong(6);
				String summary = cursor.getString(7);
				String title = cursor.getString(8);
				String tagname = cursor.getString(10);
				if (tagname == null) {
					tagname = "";
				}
				List<String> tags_name = StringUtils.getStringList(tagname);
				AppInfo appInfo = new AppInfo() ;
				appInfo.setId(id);
				appInfo.setApk_path(apk_path);
				appInfo.setClass_name(class_name);
				appInfo.setDown_num(down_num);
				appInfo.setLogo(logo);
				appInfo.setSize(size);
				appInfo.setSort(sort);
				appInfo.setSummary(summary);
				appInfo.setTitle(title);
				appInfo.setTags_name(tags_name);
				lists.add(appInfo) ;
			}
			cursor.close() ;
		}
		return lists ;
	}
	
	public void close(){
		db.close();
	}

	/**
	 * Returns the number of rows for the type, not a number of pages. It is 0 when there are no
	 * rows or the database is closed.
	 */
	public int getPageCount(long tag) {
		int count = 0 ;
		if (db.isOpen()) {
			Cursor queryCount = db.query(TAB_NAME, new String[]{"id"}, "type = ?", new String[]{tag+""}, null, null, null);
			if (queryCount.moveToFirst()) {
				count = queryCount.getCount();
			}
			queryCount.close();
		}
		return count;
	}
	
	public void clean(long type){
		if(db.isOpen()){
			String whereClause = "type = ?";
			String[] whereArgs = new String[]{type+""};
			db.delete(TAB_NAME, whereClause, whereArgs);
		}
	}
}
