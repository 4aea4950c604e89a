/*
 * Owns the process-wide DownloadManager in a lazily created static field and saves the whole
 * download list to the database when the service is destroyed. The service accepts no binding.
 */
package com.valnedor.business;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;

/**
 * 下载服务: 持有唯一的下载管理器
 */
public class DownloadService extends Service {

	private static DownloadManager DOWNLOAD_MANAGER;

	/**
	 * 第一次调用时用application context创建下载管理器
	 * @param appContext
	 * @return
	 */
	public static synchronized DownloadManager getDownloadManager(Context appContext) {
		// Synchronized so concurrent first calls create only one manager. The application context
		// is used so the manager does not hold an Activity.
		if (DOWNLOAD_MANAGER == null) {
			Context context = appContext.getApplicationContext();
			DOWNLOAD_MANAGER = new DownloadManager(context != null ? context : appContext);
		}
		return DOWNLOAD_MANAGER;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Only a manager that was created is backed up. Failures are logged, and destruction
		// continues.
		if (DOWNLOAD_MANAGER != null) {
			try {
				DOWNLOAD_MANAGER.backupDownloadInfoList();
			} catch (DbException e) {
				LogUtils.e(e.getMessage(), e);
			}
		}
		super.onDestroy();
	}
}
