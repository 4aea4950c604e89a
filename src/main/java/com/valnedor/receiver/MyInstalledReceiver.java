/*
 * Listens for package broadcasts. When a package is added, it looks up the download record for
 * that package name and saves it through InstallInfoDao.
 */
package com.valnedor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lidroid.xutils.exception.DbException;
import com.valnedor.business.DownloadManager;
import com.valnedor.business.DownloadService;
import com.valnedor.business.InstallInfoDao;
import com.valnedor.model.DownloadInfo;

public class MyInstalledReceiver extends BroadcastReceiver {

	InstallInfoDao dao;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		DownloadManager downloadManager = DownloadService.getDownloadManager(context);
		// The DAO is created on the first broadcast this receiver instance handles and is reused
		// after that.
		if(dao==null)
			dao = new InstallInfoDao();
		// Broadcasts with any other action fall through and do nothing.
		if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)){
			String packageNameUri = intent.getDataString(); // package:com.valnedor  获取到安装包名
			// Example: "package:com.valnedor" yields "com.valnedor"; only the text after the last
			// colon is kept.
			String packageName = packageNameUri.substring(packageNameUri.lastIndexOf(":")+1);
			try {
				DownloadInfo downloadinfo = downloadManager.getDownloadInfoByPackageName(packageName);
				// A package with no matching download record yields null and is not saved; a
				// DbException is printed and dropped.
				if(downloadinfo!=null){
					dao.save(downloadinfo);
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		
	}

}
