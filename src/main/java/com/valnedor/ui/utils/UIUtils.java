/*
 * Static helpers that reach the app context through BaseApplication and run code on the main
 * thread through a Handler bound to the main Looper.
 */
package com.valnedor.ui.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.valnedor.BaseApplication;

/**
 * UI相关的工具类
 */
public class UIUtils {

	private static Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Returns null before BaseApplication.onCreate has run.
	 */
	public static Context getContext() {
		return BaseApplication.getApplication();
	}

	/**
	 * 填充布局
	 */
	public static View inflate(int resId) {
		// Inflates with no parent, so the root layout params in the XML are not applied.
		return View.inflate(getContext(), resId, null);
	}

	/**
	 * 在主线程执行
	 */
	public static void post(Runnable runnable) {
		mHandler.post(runnable);
	}

	public static String getString(int resId) {
		return getContext().getResources().getString(resId);
	}
}
