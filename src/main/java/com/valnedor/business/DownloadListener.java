package com.valnedor.business;

import java.io.File;

/**
 * 下载文件监听器
 */
public interface DownloadListener {
	/**
	 * 通知下载结果
	 * @param file
	 * @param code
	 */
	public void notifyDownloadResult(File file, int code);
}
