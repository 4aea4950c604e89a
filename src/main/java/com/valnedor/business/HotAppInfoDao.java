/*
 * Caches one list of hot apps in a local SQLite table that has no grouping column, and maps rows
 * to and from AppInfo. Rows can be read all at once, read by page or counted, and clean() empties
 * the table. Each instance holds its own reference on the database taken from the singleton
 * helper, and close() releases it. Tag lists are stored as one string through StringUtils and
 * split again when read.
 */
package com.valnedor.business;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valnedor.business.db.HotDataSQLite;
import com.valnedor.model.AppInfo;
import com.valnedor.ui.utils.StringUtils;
import com.valnedor.ui.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class HotAppInfoDao {
	
	
	/**
	 * Field initializers run in the order they are written, so context must be declared before
	 * helper, which uses it.
	 */
	private Context context = UIUtils.getContext();
	private SQLiteOpenHelper helper = HotDataSQLite.getInstance(context) ;
	private SQLiteDatabase db ;
	private String TABLE_NAME = "hottab";
	
	public HotAppInfoDao() {
		db = helper.getReadableDatabase();
		// 单例helper的数据库各实例共用：每个实例持有一份引用，close()只释放自己的那份
		db.acquireReference();
	}
	/**
	 * 查询所有
	 * @return 查询数据集合 
	 */
	
	public List<AppInfo> queryAll(){
		List<AppInfo> lists = new ArrayList<AppInfo>();
		if (db.isOpen()) {
			// This local variable shadows the field but refers to the same database.
			SQLiteDatabase db = this.db;
			String table = TABLE_NAME;
			String[] columns = new String[]{"*"};
			String selection = null;
			String[] selectionArgs = null;
			String groupBy = null;
			String having = null;
			String orderBy = null;
			Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
			// Columns are read by position. In this table the tag string is at index 9, unlike the
			// category table, where it is at index 10.
			while (cursor.moveToNext()) {
				long id = cursor.getLong(0); //获取id所在列的数据
				String apk_path = cursor.getString(1);//获取apk_path所在列的数据
				String class_name = cursor.getString(2);
				long down_num = cursor.getLong(3);
				String logo = cursor.getString(4); //获取logo所在列的数据
				String size = cursor.getString(5);
				long sort = cursor.getLong(6);
				String summary = cursor.getString(7);//获取summary所在列的数据
				String title = cursor.getString(8);
				String tagname = cursor.getString(9);
				// A null tag column becomes an empty string before it is split.
				if (tagname == null) {
					tagname = "";
				}
				List<String> tags_name = StringUtils.getStringList(tagname);
				//将获取的数据从集合中取出，用对象保存起来
				AppInfo appInfo = new AppInfo();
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
			cursor.close();
		}
		return lists;
	}
	/**
	 * 保存热点数据 
	 * @param lists
	 */
	public void saveAll(List<AppInfo> lists){
		if (db.isOpen()) {
			// Every call appends rows; rows already stored stay until clean() deletes them.
			for (AppInfo info : lists) {
				ContentValues contentValues = new ContentValues(); //保存数据集合
				contentValues.put("id", info.getId());
				contentValues.put("apk_path", info.getApk_path());
				contentValues.put("class_name", info.getClass_name());
				contentValues.put("down_num", info.getDown_num());
				contentValues.put("logo", info.getLogo());
				contentValues.put("size", info.getSize());
				contentValues.put("sort", info.getSort());
				contentValues.put("summary", info.getSummary());
				contentValues.put("title", info.getTitle());
				List<String> tags_name2 = info.getTags_name();
				String tag_name = StringUtils.getString(tags_name2);
				contentValues.put("tagname", tag_name);
				
				// insert returns -1 rather than throwing when a row cannot be written, so that row
				// is simply missing from the cache.
				db.insert(TABLE_NAME, null, contentValues);
			}
		}
	}
		
	 /**
	  * 关闭数据库
	  */
		
	public void close(){
		db.close();
	}
	
	/**
	 * 分页数据查询
	 * @param pageNumber 当前页
	 * @param pageSize 最大显示
	 * @return 查询出的数据集合
	 */
		
	public List<AppInfo> queryRow(int pageNumber,int pageSize){
		List<AppInfo> lists = new ArrayList<AppInfo>(); //装载数据的集合
		if (db.isOpen()) {
			// pageNumber starts at 1. For example, page 2 with size 15 gives "15,15", which
			// selects rows 16 to 30. With no ORDER BY, pages follow whatever order SQLite returns
			// the rows in.
			String limit = (pageNumber-1)*pageSize+","+pageSize; //偏移量,最大显示数
			Cursor cursor = db.query(TABLE_NAME, new String[]{"*"}, null, null, null, null, null, limit);
			
			
			while (cursor.moveToNext()) {
				long id = cursor.getLong(0); //取出id 
				String apk_path = cursor.getString(1);//取出apk_path
				String class_name = cursor.getString(2);
				long down_num = cursor.getLong(3);
				String logo = cursor.getString(4); //url
				String size = cursor.getString(5);
				long sort = cursor.getLong(6);
				String summary = cursor.getString(7);
				String title = cursor.getString(8);
				String tagname = cursor.getString(9);
				if (tagname == null) {
					tagname = "";
				}
				List<String> tags_name = StringUtils.getStringList(tagname);
				//将取出的数据保存到bean对象中
				AppInfo appInfo = new AppInfo();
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
			cursor.close();
			
		}
		
		
		return lists;
	}
	/**
	 *查询总数量
	 * @return 查询所得的总条数
	 */
	
	public int getPageCount(){
		int count = 0 ;
		if (db.isOpen()) {
			SQLiteDatabase db = this.db ;
			String table = TABLE_NAME ;
			String[] columns = new String[]{"id"};
			String selection = null ;
			String[] selectionArgs = null;
			String groupBy = null ;
			String having = null ;
			String orderBy = null ;
			Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
			// The count is the cursor's row count. moveToFirst fails only when there are no rows,
			// which leaves count at 0.
			if (cursor.moveToFirst()) {//移动光标的位置：
				count = cursor.getCount();//获取总条数
			}
			
			cursor.close();
		}
		return count;
	}
	/**
	 * 清空数据库
	 */
	public void clean(){
		if (db.isOpen()) {
			// The statement has no WHERE clause, so it deletes every row.
			String sql = "DELETE FROM "+TABLE_NAME ;
			db.execSQL(sql);
		}
	}
}
