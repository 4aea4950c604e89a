// Stand-in for xUtils 2, written for this project.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.http.callback.RequestCallBack;

/**
 * State of one request and the way to cancel it. Events reach the callback on the main thread, and the state
 * changes there just before each event; once cancelled, only onCancelled is delivered.
 */
public class HttpHandler<T> {

	public enum State {
		WAITING, STARTED, LOADING, FAILURE, CANCELLED, SUCCESS
	}

	private final RequestCallBack<T> callBack;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile State state = State.WAITING;

	protected HttpHandler(RequestCallBack<T> callBack) {
		this.callBack = callBack;
	}

	public State getState() {
		return state;
	}

	public RequestCallBack<T> getRequestCallBack() {
		return callBack;
	}

	public boolean isCancelled() {
		return state == State.CANCELLED;
	}

	/**
	 * Does nothing once success or failure has been delivered.
	 */
	public void cancel() {
		synchronized (this) {
			if (state == State.CANCELLED || state == State.SUCCESS || state == State.FAILURE) {
				return;
			}
			state = State.CANCELLED;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onCancelled();
			}
		});
	}

	/**
	 * On the main thread, unless the request is cancelled by then, sets the new state and runs the event.
	 */
	protected void deliver(final State newState, final Runnable event) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (HttpHandler.this) {
					if (state == State.CANCELLED) {
						return;
					}
					state = newState;
				}
				event.run();
			}
		});
	}
}
