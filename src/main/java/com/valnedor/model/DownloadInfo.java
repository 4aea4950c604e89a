/*
 * Describes one download: the app's display data copied from an AppInfo, plus the file location,
 * URL, progress and state. DownloadManager owns these records and persists every field except the
 * handler. Its callbacks update the state, sizes, path and package name as the request proceeds.
 * clone builds a fresh record from an AppInfo, while update refreshes only the display fields and
 * keeps the progress.
 */
package com.valnedor.model;

import android.os.Environment;

import com.lidroid.xutils.http.HttpHandler;
import com.valnedor.ui.utils.CommonUtils;

import java.io.File;
import java.util.List;

/**
 * 下载信息: 一个应用的显示信息加上下载的状态、进度和文件位置。
 * handler 只在内存中, 不保存到数据库。
 */
public class DownloadInfo {

	/**
	 * The same as the AppInfo id. DownloadManager uses it as the row key and to find an existing
	 * record.
	 */
	private long id;
	private String appName;
	private String className;
	private String size;
	private long downNum;
	private String logo;
	private List<String> tags_name;
	private String path;// 保存的文件路径
	private String packageName;
	private HttpHandler.State state;// null表示还没有下载
	private HttpHandler<File> handler;// 不保存
	/**
	 * Bytes received so far; reset sets it back to 0.
	 */
	private long currentSize;
	/**
	 * The total size reported by the request, raised to the file length on success.
	 */
	private long appSize;
	private String downloadUrl;

	/**
	 * 根据应用信息生成新的下载信息(还没有状态)
	 * @param app
	 * @return
	 */
	public static DownloadInfo clone(AppInfo app) {
		DownloadInfo info = new DownloadInfo();
		info.setId(app.getId());
		info.update(info, app);
		// Without an APK path the URL stays null.
		if (app.getApk_path() != null) {
			info.setDownloadUrl(CommonUtils.getLoadUrl(null, app.getApk_path()));
		}
		info.setPath(Environment.getExternalStorageDirectory() + "/guowan/download/" + app.getId() + ".apk");
		return info;
	}

	/**
	 * 用最新的应用信息更新显示的字段
	 * @param info
	 * @param app
	 */
	public void update(DownloadInfo info, AppInfo app) {
		info.setAppName(app.getTitle());
		info.setClassName(app.getClass_name());
		info.setSize(app.getSize());
		info.setDownNum(app.getDown_num());
		info.setLogo(CommonUtils.getBitmapUrl(null, app.getLogo()));
		info.setTags_name(app.getTags_name());
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public long getDownNum() {
		return downNum;
	}

	public void setDownNum(long downNum) {
		this.downNum = downNum;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public List<String> getTags_name() {
		return tags_name;
	}

	public void setTags_name(List<String> tags_name) {
		this.tags_name = tags_name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public HttpHandler.State getState() {
		return state;
	}

	public void setState(HttpHandler.State state) {
		this.state = state;
	}

	public HttpHandler<File> getHandler() {
		return handler;
	}

	public void setHandler(HttpHandler<File> handler) {
		this.handler = handler;
	}

	public long getCurrentSize() {
		return currentSize;
	}

	public void setCurrentSize(long currentSize) {
		this.currentSize = currentSize;
	}

	public long getAppSize() {
		return appSize;
	}

	public void setAppSize(long appSize) {
		this.appSize = appSize;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
}
