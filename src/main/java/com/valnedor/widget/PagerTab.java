/*
 * Builds one equal-width title per page of a ViewPager and keeps it in step with the pager.
 * Tapping a title sets the pager's page. The pager's callbacks recolour the titles and move an
 * underline that dispatchDraw paints from mPosition and mOffset. setViewPager needs a pager that
 * already has its adapter. It makes this view the pager's page-change listener, so other code
 * listens through setOnPageChangeListener, which is forwarded each callback.
 */
package com.valnedor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ViewPager的标题栏：每页一个标题，点击切换页面，选中的标题变色并在下方画一条线
 */
public class PagerTab extends LinearLayout implements ViewPager.OnPageChangeListener {

	private static final int COLOR_NORMAL = Color.DKGRAY;
	private static final int COLOR_SELECTED = Color.rgb(0x33, 0x99, 0xff);

	/**
	 * Gets every pager callback after this view handles it; may be null.
	 */
	private ViewPager.OnPageChangeListener mListener;
	private Paint mPaint = new Paint();
	/**
	 * The underline is 3dp thick, for example 6 px at density 2.
	 */
	private int mLineHeight;
	private int mPosition;// 当前页
	private float mOffset;// 滑动中的偏移

	public PagerTab(Context context) {
		this(context, null);
	}

	public PagerTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		mPaint.setColor(COLOR_SELECTED);
		mLineHeight = (int) (3 * context.getResources().getDisplayMetrics().density);
	}

	public void setViewPager(final ViewPager pager) {
		// Clears the titles of an earlier call so that binding again does not duplicate them.
		removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		int padding = (int) (10 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(0, padding, 0, padding);
			tab.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 gives every title the same width, for example 120 px each for
			// 3 pages on 360 px.
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		// Replaces whatever listener the pager had; callers use setOnPageChangeListener instead.
		pager.setOnPageChangeListener(this);
		// Colours the current page's title at once, before any page change arrives.
		select(pager.getCurrentItem());
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener l) {
		mListener = l;
	}

	/**
	 * Resets the offset so that the underline sits exactly under the chosen title.
	 */
	private void select(int position) {
		mPosition = position;
		mOffset = 0;
		// The cast relies on every child being a TextView, as setViewPager adds them.
		for (int i = 0; i < getChildCount(); i++) {
			((TextView) getChildAt(i)).setTextColor(i == position ? COLOR_SELECTED : COLOR_NORMAL);
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Paints after the children so that the underline lies on top of them.
		super.dispatchDraw(canvas);
		// Null when there are no titles or the position is out of range; then nothing is drawn.
		View tab = getChildAt(mPosition);
		if (tab != null) {
			// Slides the line by the swipe fraction of one title width. For example, with left
			// 120, width 120 and offset 0.5, left becomes 180, halfway to the next title.
			float left = tab.getLeft() + mOffset * tab.getWidth();
			canvas.drawRect(left, getHeight() - mLineHeight, left + tab.getWidth(), getHeight(), mPaint);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// While swiping, the position is the left page and the offset its 0–1 progress toward the
		// next page.
		mPosition = position;
		mOffset = positionOffset;
		invalidate();
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		select(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
