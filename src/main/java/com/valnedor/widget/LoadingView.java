/*
 * Shows a loading panel, runs the subclass's load() on the long thread pool, then, back on the
 * main thread, shows either the view from createLoadedView() or a tap-to-retry panel. The loading
 * and error panels are built once and stay as children, switched only by visibility. The loaded
 * view is made anew after each successful load and removed at the next show(). show() is the entry
 * point, and the error panel's click calls it too, so a retry repeats the whole cycle.
 */
package com.valnedor.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valnedor.business.ThreadManager;
import com.valnedor.ui.utils.UIUtils;

/**
 * 加载界面：先显示加载中，后台执行load()，成功后显示createLoadedView()，失败显示点击重试
 */
public abstract class LoadingView extends FrameLayout {

	/**
	 * ERROR is also the result when load() throws.
	 */
	public enum LoadResult {
		ERROR, SUCCEED
	}

	private View mLoadingView;// 加载中
	private View mErrorView;// 加载失败
	private View mLoadedView;// 加载成功后的界面

	public LoadingView(Context context) {
		super(context);
		LinearLayout loading = new LinearLayout(context);
		loading.setOrientation(LinearLayout.VERTICAL);
		loading.setGravity(Gravity.CENTER);
		loading.addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setText("加载中...");
		loading.addView(text);
		mLoadingView = loading;
		// Both panels fill the frame and lie on top of each other, so visibility alone decides
		// which one is seen.
		addView(loading, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		TextView error = new TextView(context);
		error.setText("加载失败，点击重试");
		error.setGravity(Gravity.CENTER);
		error.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A retry reruns the full cycle: the loading panel, then a new background load.
				show();
			}
		});
		// Hidden until a load fails.
		error.setVisibility(View.GONE);
		mErrorView = error;
		addView(error, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * 显示加载中，在子线程加载数据，再回到主线程显示结果
	 */
	public void show() {
		// Drops the view of an earlier success so that a reload does not stack two loaded views.
		if (mLoadedView != null) {
			removeView(mLoadedView);
			mLoadedView = null;
		}
		mErrorView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		ThreadManager.getLongPool().execute(new Runnable() {

			@Override
			public void run() {
				LoadResult result;
				// Any exception from load() becomes ERROR, so a failing load still ends on the
				// retry panel and never leaves the spinner up.
				try {
					result = load();
				} catch (Exception e) {
					e.printStackTrace();
					result = LoadResult.ERROR;
				}
				// A final copy is needed because the anonymous Runnable below captures it.
				final LoadResult loadResult = result;
				// Hands the result back to the main thread, where views may be changed.
				UIUtils.post(new Runnable() {

					@Override
					public void run() {
						showResult(loadResult);
					}
				});
			}
		});
	}

	private void showResult(LoadResult result) {
		mLoadingView.setVisibility(View.GONE);
		if (result == LoadResult.SUCCEED) {
			// createLoadedView() runs on the main thread after each success and must return a new
			// view each time.
			mLoadedView = createLoadedView();
			addView(mLoadedView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		} else {
			mErrorView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 加载数据，在子线程调用
	 */
	public abstract LoadResult load();

	/**
	 * 创建加载成功后的界面，在主线程调用
	 */
	public abstract View createLoadedView();
}
