/*
 * Stores the Application instance in a static field at creation so other code can fetch the app
 * context.
 */
package com.valnedor;

import android.app.Application;

/**
 * 应用入口，保存全局的Context
 */
public class BaseApplication extends Application {

	private static BaseApplication mInstance;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static BaseApplication getApplication() {
		return mInstance;
	}
}
