/*
 * Static helpers for device and app tasks. They query the telephony and connectivity services,
 * format a time, and build the intents used to install, open or uninstall an app. Other helpers
 * check whether a package is installed or read the package name of an APK file. Two helpers turn a
 * logo path from the server into a full image URL using the base URLs in Constans.
 */
package com.valnedor.ui.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;
import java.text.SimpleDateFormat;

// 通用方法类

public class CommonUtils {

	/**
	 * 手机IMEI号
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getPhoneIMEI(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);

		return tm.getDeviceId();
	}

	/**
	 * 安装apk
	 * 
	 * @param ctx
	 * @param file
	 */
	public static void installApk(Context ctx, File file) {

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		// NEW_TASK lets the activity start from a Context that is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		ctx.startActivity(intent);
	}

	/**
	 * sdcard是否存在
	 * 
	 * @return
	 */
	public static boolean isSdcardExist() {

		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * 网络链接判断
	 * 
	 * @param context
	 * @return
	 */
	public static boolean hasNetWorkInfo(Context context) {
		boolean has = false;
		ConnectivityManager systemService = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netWorkInfo = systemService.getActiveNetworkInfo();
		// A null active network means there is no connection. Only mobile and wifi types count as
		// connected; any other type returns false.
		if (netWorkInfo != null) {
			if (netWorkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				has = true;
			} else if (netWorkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				has = true;
			}
		}

		return has;
	}

	/**
	 * 判断网络状态
	 * 
	 * @param context
	 * @return
	 */
	public static int getNetWorkState(Context context) {
		ConnectivityManager systemService = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netWorkInfo = systemService.getActiveNetworkInfo();

		int netWork_state;

		// Maps the active network to Constans codes: 0 for none or any other type, 1 for mobile, 2
		// for wifi.
		if (netWorkInfo == null) {
			netWork_state = Constans.NONETWORKS;
		} else if (netWorkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			netWork_state = Constans.MOBILE;
		} else if (netWorkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			netWork_state = Constans.WIFI;
		} else {
			netWork_state = Constans.NONETWORKS;
		}

		return netWork_state;
	}

	/**
	 * 获取缓存系统时间
	 * 
	 * @param cacheTime
	 * @return
	 */
	public static String getStringDate(long cacheTime) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Formats epoch milliseconds in the device's default time zone.
		return sdf.format(cacheTime);
	}

	/**
	 * 打开应用
	 * @param context
	 * @param packageName
	 */
	public static void openApp(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = packageManager.getLaunchIntentForPackage(packageName);
		// Returns without doing anything when the package has no launch intent.
		if (intent == null) {// 未安装或没有启动界面
			return;
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		context.startActivity(intent);
	}

	/**
	 * 获取应用包名
	 * @param context
	 * @param apkpath
	 * @return
	 */
	public static String getPackageName(Context context, String apkpath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo packageArchiveInfo = pm.getPackageArchiveInfo(apkpath,
				PackageManager.GET_ACTIVITIES);
		String packageName = null;
		// The archive info is null when the file can't be read as a package, and then the method
		// returns null.
		if (packageArchiveInfo != null) {
			// 获取包名
			packageName = packageArchiveInfo.applicationInfo.packageName;
		}

		return packageName;
	}

	/**
	 * 获取加载网络图片
	 * 
	 * @param header
	 * @param logo
	 * @return
	 */
	public static String getLoadUrl(String header, String logo) {
		// The header argument is never used. The substring drops the first character, a leading
		// slash, because both bases end in "/", so "/download/a.png" becomes the download base
		// plus "download/a.png".
		if (logo != null && logo.contains("http://")) {
			return logo;
		} else if (logo != null && logo.contains("download")) {
			return Constans.DOWNLOAD_BASE_URL + logo.substring(1);
		} else if (logo != null) {

			return Constans.UPLOAD_BASE_URL + logo.substring(1);
		} else {
			return null;
		}
	}
	
	/**
	 * 获取图片地址
	 * 
	 * @param header
	 * @param logo
	 * @return
	 */
	public static String getBitmapUrl(String header, String logo) {
		if (logo != null && logo.contains("http://")) {
			return logo;
		} else if (logo != null && logo.contains("download")) {
			// Unlike getLoadUrl, the logo is appended whole, so any leading slash stays after the
			// base's trailing slash.
			return Constans.DOWNLOAD_BASE_URL + logo;
		} else {
			return Constans.UPLOAD_BASE_URL + logo;
		}
	}

	/**
	 * 检测应用是否安装
	 * @param context
	 * @return
	 */
	public static boolean checkAPP(Context context, String packageName) {
		boolean b = false;
		// Null or empty names return false without a lookup. GET_UNINSTALLED_PACKAGES also finds
		// packages that were removed but kept their data.
		if (packageName != null && !"".equals(packageName)) {
			try {
				context.getPackageManager().getApplicationInfo(packageName,
						PackageManager.GET_UNINSTALLED_PACKAGES);
				b = true;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return b;
	}
	
	/**
	 * 卸载应用
	 * @param context
	 * @param packageName
	 */
	public static void uninstallApp(Context context,String packageName){
		// ACTION_DELETE with a "package:" URI opens the system uninstall prompt for that package.
		Uri uri = Uri.parse("package:" + packageName);
		Intent intent = new Intent(Intent.ACTION_DELETE, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

}
