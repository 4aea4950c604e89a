/*
 * Keeps an in-memory list of download records, mirrored one row per id in the downloadtab SQLite
 * table, and drives each download through xUtils HttpUtils. Start, resume, add, stop and remove
 * each change the list, cancel or create the HTTP request, and write the row. A ManagerCallBack
 * bound to each request turns its events into state, progress and path updates on the record,
 * saves them, and forwards them to the caller's callback. Each record holds at most one live
 * handler, and events from a replaced handler are dropped. On construction the saved rows are
 * loaded, and interrupted downloads become paused ones.
 */
package com.valnedor.business;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.valnedor.business.db.DownloadSQLite;
import com.valnedor.model.DownloadInfo;
import com.valnedor.ui.utils.CommonUtils;
import com.valnedor.ui.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理: 持有全部下载信息, 开始/暂停/继续/删除下载。
 * 列表保存在download.db的downloadtab中, 库里只有列表中的下载(一个id一行)。
 */
public class DownloadManager {

	private static final String TABLE_NAME = "downloadtab";

	/**
	 * Rows come back ordered by rowid, and later additions are appended. Membership in this list
	 * decides whether a record may be written to the database.
	 */
	private List<DownloadInfo> downloadInfoList = new ArrayList<DownloadInfo>();
	private Context mContext;
	private SQLiteOpenHelper helper;
	/**
	 * One HttpUtils is shared by every download this manager starts.
	 */
	private HttpUtils httpUtils = new HttpUtils();

	/**
	 * Package-private, so DownloadService creates the single instance. A database read failure is
	 * only logged, which leaves the list empty instead of failing construction.
	 */
	DownloadManager(Context appContext) {
		mContext = appContext;
		helper = DownloadSQLite.getInstance(appContext);
		try {
			downloadInfoList.addAll(queryAll());
		} catch (DbException e) {
			LogUtils.e(e.getMessage(), e);
		}
	}

	public int getDownloadInfoListCount() {
		return downloadInfoList.size();
	}

	public DownloadInfo getDownloadInfo(int index) {
		return downloadInfoList.get(index);
	}

	public boolean isExist(long id) {
		return getDownloadInfoById(id) != null;
	}

	/**
	 * Compares the stored id, not object identity, so a fresh DownloadInfo built for the same app
	 * finds the listed record. Returns the first match, or null.
	 */
	public DownloadInfo getDownloadInfoById(long id) {
		for (DownloadInfo info : downloadInfoList) {
			if (info.getId() == id) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Searches only the in-memory list. A null packageName or no match returns null.
	 */
	public DownloadInfo getDownloadInfoByPackageName(String packageName) throws DbException {
		if (packageName == null) {
			return null;
		}
		for (DownloadInfo info : downloadInfoList) {
			if (packageName.equals(info.getPackageName())) {
				return info;
			}
		}
		return null;
	}

	/**
	 * 新的下载: 加入列表并开始。列表中已有同一id的另一个下载时不重复下载, 只在它没有运行且没有完成时继续它。
	 */
	public void addNewDownload(DownloadInfo info, boolean autoResume, boolean autoRename,
			RequestCallBack<File> callback) throws DbException {
		// A different object with the same id means the app is already listed. The listed record
		// is resumed unless it is running or finished, and the new object is discarded. For
		// example, an old record in FAILURE with no live handler is resumed, while one in SUCCESS
		// is left alone. Passing the very object that is already listed falls through and restarts
		// it.
		DownloadInfo old = getDownloadInfoById(info.getId());
		if (old != null && old != info) {
			if (!isRunning(old) && old.getState() != HttpHandler.State.SUCCESS) {
				resumeDownload(old, callback);
			}
			return;
		}
		startDownload(info, autoResume, autoRename, callback);
	}

	/**
	 * 继续(或重试): 新的请求从已下载文件的长度处续传
	 */
	public void resumeDownload(DownloadInfo info, RequestCallBack<File> callback) throws DbException {
		// autoResume is true and autoRename is false, so the request continues into the same file
		// at info.getPath().
		startDownload(info, true, false, callback);
	}

	private void startDownload(DownloadInfo info, boolean autoResume, boolean autoRename,
			RequestCallBack<File> callback) throws DbException {
		cancelHandler(info);// 同一个文件只允许一个请求
		if (!downloadInfoList.contains(info)) {
			downloadInfoList.add(info);
		}
		ManagerCallBack managerCallBack = new ManagerCallBack(info, callback);
		HttpHandler<File> handler = httpUtils.download(info.getDownloadUrl(), info.getPath(),
				autoResume, autoRename, managerCallBack);
		// The callback learns its own handler only after download() returns. Events that arrive
		// before this point still pass isCurrent, because the callback's handler field is still
		// null.
		managerCallBack.handler = handler;
		info.setHandler(handler);
		// 状态跟着送到的事件走(请求在后台可能已经更快), 还没有事件时为WAITING
		info.setState(HttpHandler.State.WAITING);
		// Inserts the row the first time, since the record was just added to the list above.
		saveOrUpdateDownloadInfo(info);
	}

	/**
	 * 暂停: 取消正在运行的请求, 状态为CANCELLED(已完成的不变)
	 */
	public void stopDownload(DownloadInfo info) throws DbException {
		// A finished download keeps SUCCESS and its handler. Anything else becomes CANCELLED,
		// including a record that was never started.
		if (info.getState() != HttpHandler.State.SUCCESS) {
			cancelHandler(info);
			info.setState(HttpHandler.State.CANCELLED);
		}
		saveOrUpdateDownloadInfo(info);
	}

	public void stopAllDownload() throws DbException {
		for (DownloadInfo info : new ArrayList<DownloadInfo>(downloadInfoList)) {
			// Only records whose handler is live and in WAITING, STARTED or LOADING are stopped.
			// Idle records are not rewritten.
			if (isRunning(info)) {
				stopDownload(info);
			}
		}
	}

	/**
	 * 继续所有没有完成的下载(FAILURE和CANCELLED)
	 */
	public void resumeAllDownload() throws DbException {
		for (DownloadInfo info : new ArrayList<DownloadInfo>(downloadInfoList)) {
			HttpHandler.State state = info.getState();
			if (!isRunning(info) && (state == HttpHandler.State.FAILURE
					|| state == HttpHandler.State.CANCELLED)) {
				// Each resumed download gets a new DownloadRequestCallBack, not the callback it
				// was started with.
				resumeDownload(info, new DownloadRequestCallBack());
			}
		}
	}

	/**
	 * 删除下载(文件不删): 取消请求, 从列表和数据库中删除, info恢复为没有下载的状态
	 */
	public void removeDownload(DownloadInfo info) throws DbException {
		// reset clears the record's handler, so any later event from the cancelled request fails
		// isCurrent. Once the record is removed from the list, saveOrUpdateDownloadInfo also
		// refuses to write it back.
		reset(info);
		downloadInfoList.remove(info);
		try {
			helper.getWritableDatabase().delete(TABLE_NAME, "id = ?",
					new String[] { String.valueOf(info.getId()) });
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	/**
	 * Resets every record, empties the list, then clears the whole table in one delete.
	 */
	public void removeAllDownload() throws DbException {
		for (DownloadInfo info : downloadInfoList) {
			reset(info);
		}
		downloadInfoList.clear();
		try {
			helper.getWritableDatabase().delete(TABLE_NAME, null, null);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	/**
	 * 保存整个列表, 状态取自各自请求的当前状态(请求还在运行时保留事件给出的运行状态, 与进度一致)
	 */
	public void backupDownloadInfoList() throws DbException {
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			// All rows are written in one transaction, so either every update commits or, on an
			// SQLException, none does.
			db.beginTransaction();
			try {
				for (DownloadInfo info : downloadInfoList) {
					HttpHandler<File> handler = info.getHandler();
					// Uses the state-only overload. For example, a handler already CANCELLED while
					// the record still says LOADING causes CANCELLED to be saved.
					if (handler != null && !isRunning(handler.getState())) {
						info.setState(handler.getState());
					}
					saveOrUpdateDownloadInfo(info);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	/**
	 * 保存或更新一个下载; 不在列表中的(例如已删除的)不写入
	 */
	public void saveOrUpdateDownloadInfo(DownloadInfo info) throws DbException {
		if (!downloadInfoList.contains(info)) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("id", info.getId());
		values.put("appName", info.getAppName());
		values.put("className", info.getClassName());
		values.put("size", info.getSize());
		values.put("downNum", info.getDownNum());
		values.put("logo", info.getLogo());
		// Tags are stored as one string via StringUtils and read back in queryAll with
		// StringUtils.getStringList.
		values.put("tagname", info.getTags_name() == null ? null : StringUtils.getString(info.getTags_name()));
		values.put("path", info.getPath());
		values.put("packageName", info.getPackageName());
		// State is stored by enum name so queryAll can restore it with valueOf. A null state,
		// meaning never started, stays null.
		values.put("state", info.getState() == null ? null : info.getState().name());
		values.put("currentSize", info.getCurrentSize());
		values.put("appSize", info.getAppSize());
		values.put("downloadUrl", info.getDownloadUrl());
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			String[] whereArgs = new String[] { String.valueOf(info.getId()) };
			// Updates first and inserts only when no row matched. This keeps one row per id, since
			// the table has no unique constraint.
			if (db.update(TABLE_NAME, values, "id = ?", whereArgs) == 0) {
				db.insertOrThrow(TABLE_NAME, null, values);
			}
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	/**
	 * 读出保存的列表。重启后没有请求在运行, 所以WAITING/STARTED/LOADING恢复为CANCELLED(暂停)
	 */
	private List<DownloadInfo> queryAll() throws DbException {
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		Cursor cursor = null;
		try {
			// Ordered by rowid so the list comes back in row insertion order.
			cursor = helper.getReadableDatabase().query(TABLE_NAME, null, null, null, null,
					null, "rowid");
			while (cursor.moveToNext()) {
				DownloadInfo info = new DownloadInfo();
				info.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
				info.setAppName(getString(cursor, "appName"));
				info.setClassName(getString(cursor, "className"));
				info.setSize(getString(cursor, "size"));
				info.setDownNum(cursor.getLong(cursor.getColumnIndexOrThrow("downNum")));
				info.setLogo(getString(cursor, "logo"));
				String tagname = getString(cursor, "tagname");
				// An empty or missing tag string gives an empty list, not null.
				info.setTags_name(tagname == null || tagname.length() == 0 ? new ArrayList<String>()
						: StringUtils.getStringList(tagname));
				info.setPath(getString(cursor, "path"));
				info.setPackageName(getString(cursor, "packageName"));
				info.setCurrentSize(cursor.getLong(cursor.getColumnIndexOrThrow("currentSize")));
				info.setAppSize(cursor.getLong(cursor.getColumnIndexOrThrow("appSize")));
				info.setDownloadUrl(getString(cursor, "downloadUrl"));
				HttpHandler.State state = HttpHandler.State.CANCELLED;
				try {
					state = HttpHandler.State.valueOf(getString(cursor, "state"));
				} catch (RuntimeException e) {
					// 没有或不认识的状态按暂停处理
				}
				if (state == HttpHandler.State.WAITING || state == HttpHandler.State.STARTED
						|| state == HttpHandler.State.LOADING) {
					state = HttpHandler.State.CANCELLED;
				}
				info.setState(state);
				list.add(info);
			}
		} catch (SQLException e) {
			throw new DbException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	private static String getString(Cursor cursor, String column) {
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}

	/**
	 * Checks the state only. The DownloadInfo overload below also requires a live, uncancelled
	 * handler.
	 */
	private static boolean isRunning(HttpHandler.State state) {
		return state == HttpHandler.State.WAITING || state == HttpHandler.State.STARTED
				|| state == HttpHandler.State.LOADING;
	}

	/**
	 * Returns false for a record with no handler, such as every record loaded by queryAll. Such
	 * records are never cancelled and can always be resumed.
	 */
	private static boolean isRunning(DownloadInfo info) {
		HttpHandler<File> handler = info.getHandler();
		return handler != null && !handler.isCancelled() && isRunning(handler.getState());
	}

	/**
	 * Only a running request is cancelled. A finished or already-cancelled handler is left as it
	 * is.
	 */
	private static void cancelHandler(DownloadInfo info) {
		if (isRunning(info)) {
			info.getHandler().cancel();
		}
	}

	/** 取消请求并把info恢复为没有下载的状态(文件路径不变) */
	private static void reset(DownloadInfo info) {
		// Cancels before dropping the handler, because afterwards no reference remains to cancel
		// it.
		cancelHandler(info);
		info.setHandler(null);
		info.setState(null);
		info.setCurrentSize(0);
		info.setAppSize(0);
	}

	/**
	 * 下载请求的回调: 让info的状态、进度、路径与请求同步并保存, 再转给baseCallBack(带上userTag)。
	 * 状态取自事件本身(onStart为STARTED, onLoading为LOADING ...): 请求的getState()可能已经
	 * 超前于送到的事件, 例如已是LOADING而appSize还是0。
	 * 已被新请求替换或已删除的下载的旧请求, 其事件不再处理。
	 */
	public class ManagerCallBack extends RequestCallBack<File> {
		private DownloadInfo downloadInfo;
		private RequestCallBack<File> baseCallBack;
		private HttpHandler<File> handler;// 本回调所属的请求

		private ManagerCallBack(DownloadInfo downloadInfo, RequestCallBack<File> baseCallBack) {
			this.downloadInfo = downloadInfo;
			this.baseCallBack = baseCallBack;
		}

		public RequestCallBack<File> getBaseCallBack() {
			return baseCallBack;
		}

		public void setBaseCallBack(RequestCallBack<File> baseCallBack) {
			this.baseCallBack = baseCallBack;
		}

		/**
		 * True while the handler is not yet known, or while the record still points at this
		 * handler. It becomes false once a newer request or reset has replaced it. For example, a
		 * late onLoading from a cancelled request must not overwrite the new request's progress.
		 */
		private boolean isCurrent() {
			return handler == null || downloadInfo.getHandler() == handler;
		}

		/** 同步状态并保存; 返回是否有baseCallBack要通知 */
		private boolean sync(HttpHandler.State state) {
			// Save errors are only logged, so the event still reaches baseCallBack.
			downloadInfo.setState(state);
			try {
				saveOrUpdateDownloadInfo(downloadInfo);
			} catch (DbException e) {
				LogUtils.e(e.getMessage(), e);
			}
			if (baseCallBack == null) {
				return false;
			}
			// Copies the tag set on this callback to the base callback, which is how
			// DownloadRequestCallBack finds the holder to refresh. A null tag leaves the base
			// callback's own tag untouched.
			if (getUserTag() != null) {
				baseCallBack.setUserTag(getUserTag());
			}
			return true;
		}

		@Override
		public void onStart() {
			if (isCurrent() && sync(HttpHandler.State.STARTED)) {
				baseCallBack.onStart();
			}
		}

		@Override
		public void onCancelled() {
			if (isCurrent() && sync(HttpHandler.State.CANCELLED)) {
				baseCallBack.onCancelled();
			}
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			if (!isCurrent()) {
				return;
			}
			// Size and progress are set before sync so the saved row and the forwarded event
			// agree.
			downloadInfo.setAppSize(total);
			downloadInfo.setCurrentSize(current);
			if (sync(HttpHandler.State.LOADING)) {
				baseCallBack.onLoading(total, current, isUploading);
			}
		}

		@Override
		public void onSuccess(File result) {
			if (!isCurrent()) {
				return;
			}
			// A null result skips the path, size and package updates but still marks SUCCESS.
			if (result != null) {
				String path = result.getAbsolutePath();
				downloadInfo.setPath(path);
				// The finished file's length becomes the progress. It also raises appSize if the
				// reported total was smaller, so current never exceeds total: for example, a total
				// of 0 and a 5 MB file give an appSize of 5 MB.
				downloadInfo.setCurrentSize(result.length());
				if (downloadInfo.getAppSize() < result.length()) {
					downloadInfo.setAppSize(result.length());
				}
				// 安装广播按包名找下载, 所以完成时就读出包名
				String packageName = CommonUtils.getPackageName(mContext, path);
				// A null package name keeps any name already on the record.
				if (packageName != null) {
					downloadInfo.setPackageName(packageName);
				}
			}
			if (sync(HttpHandler.State.SUCCESS)) {
				baseCallBack.onSuccess(result);
			}
		}

		@Override
		public void onFailure(Exception error, String msg) {
			if (isCurrent() && sync(HttpHandler.State.FAILURE)) {
				baseCallBack.onFailure(error, msg);
			}
		}
	}
}
