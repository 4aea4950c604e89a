/*
 * Caches app lists per numeric type in the rankingtab table of the shared ranking database, and
 * reads them back whole or a page at a time. Every method uses the one connection opened in the
 * constructor. Once that connection is closed, each method does nothing or returns an empty list
 * or zero, so close() should come last. saveAll writes the rows, and the query methods turn them
 * back into AppInfo objects by reading columns by position.
 */
package com.valnedor.business;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valnedor.business.db.RankingSQLite;
import com.valnedor.model.AppInfo;
import com.valnedor.ui.utils.StringUtils;
import com.valnedor.ui.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class RankingInfoDao {
	
	private SQLiteDatabase db;
	/**
	 * The field is static, yet every constructor call stores the same singleton from
	 * RankingSQLite.getInstance into it.
	 */
	private static SQLiteOpenHelper helper;
	private String TAB_NAME = "rankingtab";
	private Context context;
	
	public RankingInfoDao() {
		context = UIUtils.getContext();
		helper = RankingSQLite.getInstance(context);
		db = helper.getReadableDatabase();
		// 单例helper的数据库各实例共用：每个实例持有一份引用，close()只释放自己的那份
		db.acquireReference();
	}
	
	//查询
	public List<AppInfo> queryAll(long type){
		List<AppInfo> infos = new ArrayList<AppInfo>();
		if(db.isOpen()){
			// The "*" projection returns columns in table creation order, so index 9 is type,
			// which is skipped here, and index 10 is tagname.
			Cursor cursor = db.query(TAB_NAME, new String[] {"*"}, "type = ?", new String[] {type+""},null, null, null);
			while(cursor.moveToNext()){
				long id = cursor.getLong(0);
				String apk_path = cursor.getString(1);
				String class_name = cursor.getString(2);
				long down_num = cursor.getLong(3);
				String logo = cursor.getString(4);
				String size = cursor.getString(5);
				long sort = cursor.getLong(6);
				String summary = cursor.getString(7);
				String title = cursor.getString(8);
				String tagName = cursor.getString(10);
				// Turning a null tagname into an empty string means StringUtils.getStringList is
				// never handed null.
				if(tagName==null)
					tagName="";
				List<String> tagNames = StringUtils.getStringList(tagName);
				
				AppInfo info = new AppInfo();
				info.setId(id);
				info.setApk_path(apk_path);
				info.setClass_name(class_name);
				info.setDown_num(down_num);
				info.setLogo(logo);
				info.setSize(size);
				info.setSort(sort);
				info.setSummary(summary);
				info.setTitle(title);
				info.setTags_name(tagNames);
				infos.add(info);
			}
			cursor.close();
			
			return infos;
		}else{
			return infos;
		}
	}
	
	//保存
	public void saveAll(long type,List<AppInfo> infos){
		if(db.isOpen()){
			// Each AppInfo becomes a separate insert, with no transaction and no unique key, so
			// saving the same list twice stores every row twice; clean(type) removes the old rows
			// first.
			for(AppInfo info : infos){
				ContentValues values = new ContentValues();
				
				values.put("id", info.getId());
				values.put("apk_path", info.getApk_path());
				values.put("class_name", info.getClass_name());
				values.put("down_num", info.getDown_num());
				values.put("logo", info.getLogo());
				values.put("size", info.getSize());
				values.put("sort", info.getSort());
				values.put("summary", info.getSummary());
				values.put("title", info.getTitle());
				List<String> tags_name = info.getTags_name();
				String str = StringUtils.getString(tags_name);
				values.put("tagname", str);
				values.put("type", type);
				
				db.insert(TAB_NAME, null, values);
			}
		}
	}
	
	//关闭数据库
	public void close(){
		// Releases the reference this instance holds; the database stays open for the other
		// instances of the shared helper.
		db.close();
	}
	
	//分页查询
	public List<AppInfo> queryRow(long type,int page,int max){
		List<AppInfo> infos = new ArrayList<AppInfo>();
		if(db.isOpen()){
			// Pages start at 1 and the limit is "offset,count": page 3 with max 10 gives "20,10",
			// which skips 20 rows and returns the next 10. With no ORDER BY, the row order is
			// whatever SQLite returns.
			String limit = (page-1)*max+","+max;
			Cursor cursor = db.query(TAB_NAME, new String[] {"*"}, "type = ?", new String[] {type+""},null, null, null,limit);
			while(cursor.moveToNext()){
				long id = cursor.getLong(0);
				String apk_path = cursor.getString(1);
				String class_name = cursor.getString(2);
				long down_num = cursor.getLong(3);
				String logo = cursor.getString(4);
				String size = cursor.getString(5);
				long sort = cursor.getLong(6);
				String summary = cursor.getString(7);
				String title = cursor.getString(8);
				String tagName = cursor.getString(10);
				if(tagName==null)
					tagName="";
				List<String> tagNames = StringUtils.getStringList(tagName);
				
				AppInfo info = new AppInfo();
				info.setId(id);
				info.setApk_path(apk_path);
				info.setClass_name(class_name);
				info.setDown_num(down_num);
				info.setLogo(logo);
				info.setSize(size);
				info.setSort(sort);
				info.setSummary(summary);
				info.setTitle(title);
				info.setTags_name(tagNames);
				infos.add(info);
			}
			cursor.close();
		}
		return infos;
	}
	
	public int getPageCount(long type){
		int count =0;
		if(db.isOpen()){
			Cursor cursor = db.query(TAB_NAME, new String[] {"id"}, "type = ?", new String[] {type+""},null, null, null);
			if(cursor.moveToFirst()){
				// The result is the number of matching rows, not a number of pages; an empty
				// result keeps 0.
				count = cursor.getCount();
			}
			cursor.close();
		}
		return count;
	}
	
	public void clean(long type){
		if(db.isOpen()){
			// Deletes every row of the given type and leaves the other types.
			db.delete(TAB_NAME, "type = ?", new String[] {type+""});
		}
	}

}
