/*
 * Lazily creates two shared fixed-size thread pools, five threads for long tasks and three for
 * short ones. Each getter is synchronized so a pool is created once.
 */
package com.valnedor.business;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池管理：耗时的网络请求用长线程池，短任务用短线程池
 */
public class ThreadManager {

	private static ExecutorService mLongPool;
	private static ExecutorService mShortPool;

	public static synchronized ExecutorService getLongPool() {
		if (mLongPool == null) {
			mLongPool = Executors.newFixedThreadPool(5);
		}
		return mLongPool;
	}

	public static synchronized ExecutorService getShortPool() {
		if (mShortPool == null) {
			mShortPool = Executors.newFixedThreadPool(3);
		}
		return mShortPool;
	}
}
