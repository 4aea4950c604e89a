/*
 * Turns every download event into a list-item refresh. Whatever the event, it looks up the holder
 * kept weakly in the user tag and asks it to redraw; the holder reads the actual state from the
 * DownloadInfo.
 */
package com.valnedor.business;

import com.lidroid.xutils.http.callback.RequestCallBack;
import com.valnedor.ui.BaseHolder;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 下载回调: 每个事件都刷新userTag中(弱引用)保存的holder, holder根据DownloadInfo的状态重画
 */
public class DownloadRequestCallBack extends RequestCallBack<File> {

	private void refreshListItem() {
		Object userTag = getUserTag();
		if (userTag instanceof WeakReference) {
			// A collected holder, or a tag of another type, is ignored, so a finished row's view
			// is not kept alive by the callback.
			Object holder = ((WeakReference<?>) userTag).get();
			if (holder instanceof BaseHolder) {
				((BaseHolder<?>) holder).refreshView();
			}
		}
	}

	@Override
	public void onStart() {
		refreshListItem();
	}

	@Override
	public void onLoading(long total, long current, boolean isUploading) {
		refreshListItem();
	}

	@Override
	public void onSuccess(File result) {
		refreshListItem();
	}

	@Override
	public void onFailure(Exception error, String msg) {
		refreshListItem();
	}

	@Override
	public void onCancelled() {
		refreshListItem();
	}
}
