/*
 * A FrameLayout that lets registered child views claim a swipe in chosen directions before the
 * normal dispatch path gets it. On ACTION_DOWN it remembers which registered view is under the
 * finger. Once a move exceeds the touch slop, it finds the dominant direction. If the view accepts
 * that direction, it cancels the normal path, replays a DOWN at the original point to the view,
 * and hands every further event straight to the view until UP or CANCEL. Otherwise it stops
 * watching that gesture.
 */
package com.valnedor.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * 把指定方向的滑动直接交给登记的子View（如列表头部的ViewPager），不让外层列表抢走
 */
public class InterceptorFrame extends FrameLayout {

	/**
	 * These are bit flags and can be combined with | to accept several directions. For example,
	 * LEFT | RIGHT = 12 suits a horizontal pager.
	 */
	public static final int ORIENTATION_UP = 1;
	public static final int ORIENTATION_DOWN = 2;
	public static final int ORIENTATION_LEFT = 4;
	public static final int ORIENTATION_RIGHT = 8;

	private Map<View, Integer> mViews = new HashMap<View, Integer>();
	private View mTarget;// 按下时所在的登记View
	private boolean mIntercepting;// 事件是否直接交给mTarget
	private float mDownX;
	private float mDownY;
	private int mTouchSlop;

	public InterceptorFrame(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Registering the same view again replaces its directions.
	 */
	public void addInterceptorView(View v, int orientation) {
		mViews.put(v, orientation);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mIntercepting = false;
			mTarget = findTarget(ev.getX(), ev.getY());
			mDownX = ev.getX();
			mDownY = ev.getY();
		} else if (action == MotionEvent.ACTION_MOVE && mTarget != null && !mIntercepting) {
			float dx = ev.getX() - mDownX;
			float dy = ev.getY() - mDownY;
			// Example: with a slop of 8, dx = -20 and dy = 5, the move is horizontal and the
			// direction is LEFT. A view registered with 12 then gets the gesture.
			if (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
				int direction;
				if (Math.abs(dx) > Math.abs(dy)) {
					direction = dx > 0 ? ORIENTATION_RIGHT : ORIENTATION_LEFT;
				} else {
					direction = dy > 0 ? ORIENTATION_DOWN : ORIENTATION_UP;
				}
				if ((mViews.get(mTarget) & direction) != 0) {
					// 取消正常路径上的触摸，再从按下点开始把事件交给目标View
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
					MotionEvent down = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(),
							MotionEvent.ACTION_DOWN, mDownX, mDownY, ev.getMetaState());
					dispatchToTarget(down);
					down.recycle();
					mIntercepting = true;
				} else {
					// A swipe the target does not accept is left to the normal path for the rest
					// of the gesture.
					mTarget = null;
				}
			}
		}
		// Events reach the target without going through super, so this frame's own child dispatch
		// and interception are bypassed.
		if (mIntercepting) {
			dispatchToTarget(ev);
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				mIntercepting = false;
				mTarget = null;
			}
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 找到包含该点（本View坐标）的已显示的登记View
	 */
	private View findTarget(float x, float y) {
		int[] frame = new int[2];
		int[] location = new int[2];
		getLocationOnScreen(frame);
		for (View v : mViews.keySet()) {
			if (!v.isShown()) {
				continue;
			}
			v.getLocationOnScreen(location);
			// Converts the child's screen position into this frame's coordinates so it can be
			// compared with the event's x and y.
			float left = location[0] - frame[0];
			float top = location[1] - frame[1];
			// The first shown match wins, so HashMap order decides between overlapping views.
			if (x >= left && x < left + v.getWidth() && y >= top && y < top + v.getHeight()) {
				return v;
			}
		}
		return null;
	}

	/**
	 * 把事件换算成目标View的坐标后交给它
	 */
	private void dispatchToTarget(MotionEvent ev) {
		int[] frame = new int[2];
		int[] location = new int[2];
		getLocationOnScreen(frame);
		mTarget.getLocationOnScreen(location);
		MotionEvent event = MotionEvent.obtain(ev);
		// Shifts the event by the frame-to-target offset. For example, with the frame at (0,100)
		// and the target at (0,300), y = 350 becomes y = 150 inside the target.
		event.offsetLocation(frame[0] - location[0], frame[1] - location[1]);
		mTarget.dispatchTouchEvent(event);
		// Only the copy is recycled; the original event still belongs to the caller.
		event.recycle();
	}
}
