/*
 * A ListView with a pull-down header that calls onRefresh and an optional tap-to-load footer that
 * calls onLoadMore. The header row wraps an inner layout whose height is set straight from touch
 * moves. That height and mLastY are the only state of the pull gesture. mRefreshing and mLoading
 * block repeat callbacks until the caller ends them with stopRefresh or stopLoadMore, and neither
 * callback fires without a listener.
 */
package com.valnedor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、点击加载更多的ListView。自带一个头部（下拉刷新）和一个尾部（查看更多）
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener mListener;

	private LinearLayout mHeaderContent;// 头部可见部分，通过高度控制显示
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private TextView mFooterView;

	/**
	 * Pull-to-refresh starts on; the footer stays out of the list until setPullLoadEnable(true).
	 */
	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad;
	private boolean mRefreshing;
	private boolean mLoading;

	/**
	 * -1 means no move has been tracked since the last release.
	 */
	private float mLastY = -1;
	private int mRefreshHeight;// 松开刷新的高度

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// The release threshold is 60dp, for example 120 px at density 2.
		mRefreshHeight = (int) (60 * density);

		// 头部：外层包裹内容，内层的高度就是可见高度
		LinearLayout header = new LinearLayout(context);
		header.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		mHeaderContent = new LinearLayout(context);
		mHeaderContent.setOrientation(LinearLayout.VERTICAL);
		mHeaderContent.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		mHeaderContent.setPadding(0, 0, 0, (int) (8 * density));
		mHeaderHint = new TextView(context);
		mHeaderHint.setText("下拉刷新");
		mHeaderContent.addView(mHeaderHint);
		mHeaderTime = new TextView(context);
		mHeaderTime.setVisibility(View.GONE);
		mHeaderContent.addView(mHeaderTime);
		// Starts at height 0, so the header is hidden until pulled.
		header.addView(mHeaderContent, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		// Added as not selectable, so taps on the header are not list item clicks.
		addHeaderView(header, null, false);

		// 尾部：点击加载更多
		mFooterView = new TextView(context);
		mFooterView.setGravity(Gravity.CENTER);
		int padding = (int) (12 * density);
		mFooterView.setPadding(0, padding, 0, padding);
		mFooterView.setText("查看更多");
		// Built here but added to the list only by setPullLoadEnable.
		mFooterView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// Collapses a header that is open when pulling is turned off.
		if (!enable) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		// Compared with the current flag so that the footer is added or removed only once, even if
		// the same value is set twice.
		if (enable && !mEnablePullLoad) {
			addFooterView(mFooterView, null, false);
		} else if (!enable && mEnablePullLoad) {
			removeFooterView(mFooterView);
		}
		mEnablePullLoad = enable;
	}

	/**
	 * 刷新结束，收起头部
	 */
	public void stopRefresh() {
		mRefreshing = false;
		mHeaderHint.setText("下拉刷新");
		setHeaderHeight(0);
	}

	/**
	 * 加载更多结束
	 */
	public void stopLoadMore() {
		mLoading = false;
		mFooterView.setText("查看更多");
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText("最后更新: " + time);
		mHeaderTime.setVisibility(View.VISIBLE);
	}

	private void startLoadMore() {
		// Ignores taps while a load is running or no listener is set.
		if (mLoading || mListener == null) {
			return;
		}
		mLoading = true;
		mFooterView.setText("正在加载");
		mListener.onLoadMore();
	}

	private int getHeaderHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		// Clamps negative heights to 0, so pushing upward past closed keeps the header hidden.
		lp.height = height < 0 ? 0 : height;
		mHeaderContent.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Starts tracking here when a move arrives without a down this view saw.
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// 在顶部向下拉时，头部高度增加移动距离的一半
			if (mEnablePullRefresh && !mRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				// The header grows by half the finger travel, for example 50 px for a 100 px drag.
				// Upward moves shrink it while it is open, because the condition also accepts a
				// height above 0.
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / 2));
				mHeaderHint.setText(getHeaderHeight() > mRefreshHeight ? "松开刷新" : "下拉刷新");
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			// During a refresh, a release leaves the header at the threshold height.
			if (!mRefreshing) {
				// Past the threshold, the header is fixed at the threshold height and onRefresh is
				// called once; otherwise it collapses.
				if (mEnablePullRefresh && getHeaderHeight() > mRefreshHeight) {
					mRefreshing = true;
					mHeaderHint.setText("正在刷新");
					setHeaderHeight(mRefreshHeight);
					if (mListener != null) {
						mListener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		// super still gets every event, so the list scrolls as usual.
		return super.onTouchEvent(ev);
	}
}
