/*
 * A button that, when its type is 0, shades its left part in proportion to a 0–100 progress before
 * drawing its text.
 */
package com.valnedor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 带下载进度的按钮：在背景和文字之间按百分比画一块半透明的深色
 */
public class ProgressButton extends Button {

	private int mType;// 0：列表条目样式
	private int mProgress;// 0-100
	private Paint mPaint = new Paint();

	public ProgressButton(Context context) {
		this(context, null);
	}

	public ProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(0x40000000);
	}

	public void setType(int type) {
		mType = type;
	}

	public void updateProgress(int percent) {
		// Clamps the value: 150 becomes 100 and -5 becomes 0.
		mProgress = Math.max(0, Math.min(100, percent));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 背景已在draw()中画好，这里先画进度，再由super画文字
		if (mType == 0 && mProgress > 0) {
			// Multiplies before dividing so the integer result is not cut to 0. For example, width
			// 200 at 30% gives 60 px.
			canvas.drawRect(0, 0, getWidth() * mProgress / 100, getHeight(), mPaint);
		}
		super.onDraw(canvas);
	}
}
