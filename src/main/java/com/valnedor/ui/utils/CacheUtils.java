/*
 * Stores and reads boolean and string values in one private preferences file named by
 * CACHE_FILL_NAME. Each method first creates the shared static preferences handle from the Context
 * it receives, if no earlier call has created it. The handle is then reused by every later call.
 * Writes use commit, so they finish before the method returns.
 */
package com.valnedor.ui.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * sharedpreferences缓存该类
 * 
 *
 */
public class CacheUtils {

	/**
	 * Created lazily by whichever method is called first and kept for the life of the process;
	 * later Context arguments are not used for it.
	 */
	private static SharedPreferences mSharedPreferences;
	private static final String CACHE_FILL_NAME = "guowan_config";

	/**
	 * 缓存Boolean类型
	 * 
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void saveCacheDate(Context context, String key, boolean value) {
		if (mSharedPreferences == null) {
			mSharedPreferences = context.getSharedPreferences(CACHE_FILL_NAME,
					Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putBoolean(key, value);
		// commit writes synchronously and blocks until the value is stored.
		edit.commit();
	}

	/**
	 * 获取Boolean类型
	 * 
	 * @param context
	 * @param key
	 * @param defValue
	 * @return
	 */
	public static boolean getCacheDate(Context context, String key,
			boolean defValue) {
		if (mSharedPreferences == null) {
			mSharedPreferences = context.getSharedPreferences(CACHE_FILL_NAME,
					Context.MODE_PRIVATE);
		}

		// Returns defValue when the key was never saved.
		return mSharedPreferences.getBoolean(key, defValue);
	}

	/**
	 * 缓存String类型
	 * 
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void cacheJsonData(Context context, String key, String value) {
		if (mSharedPreferences == null) {
			mSharedPreferences = context.getSharedPreferences(CACHE_FILL_NAME,
					Context.MODE_PRIVATE);
		}
		// Same synchronous commit as the boolean save, chained on one editor.
		mSharedPreferences.edit().putString(key, value).commit();

	}

	/**
	 * 获取String类型
	 * 
	 * @param context
	 * @param key
	 * @param defValue
	 * @return
	 */
	public static String getCacheJsonData(Context context, String key,
			String defValue) {

		if (mSharedPreferences == null) {
			mSharedPreferences = context.getSharedPreferences(CACHE_FILL_NAME,
					Context.MODE_PRIVATE);
		}
		return mSharedPreferences.getString(key, defValue);

	}

}
