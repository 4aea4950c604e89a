// Stand-in for xUtils 2, written for this project.
package com.lidroid.xutils.http.callback;

/**
 * Receives the events of a request on the main thread.
 */
public abstract class RequestCallBack<T> {
	private Object userTag;

	public Object getUserTag() {
		return userTag;
	}

	public void setUserTag(Object userTag) {
		this.userTag = userTag;
	}

	public void onStart() {
	}

	public void onCancelled() {
	}

	public void onLoading(long total, long current, boolean isUploading) {
	}

	public abstract void onSuccess(T result);

	public abstract void onFailure(Exception error, String msg);
}
