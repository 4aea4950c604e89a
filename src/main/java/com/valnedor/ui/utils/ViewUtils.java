/*
 * Small view helpers: one detaches a view from its parent, and the other fills a LinearLayout with
 * a small label for each tag name.
 */
package com.valnedor.ui.utils;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * View相关的工具类
 */
public class ViewUtils {

	/**
	 * 把自身从父View中移除
	 */
	public static void removeSelfFromParent(View view) {
		// Null views and views without a ViewGroup parent are ignored.
		if (view != null) {
			ViewParent parent = view.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(view);
			}
		}
	}

	/**
	 * 为每个标签创建一个标签View，没有标签时什么都不显示
	 */
	public static void creatTagView(List<String> tags_name, LinearLayout layout) {
		// Clears the layout first so a reused layout, such as a recycled list row, does not keep
		// old tags.
		layout.removeAllViews();
		if (tags_name == null) {
			return;
		}
		for (String tag : tags_name) {
			// Null or empty tag strings get no label.
			if (TextUtils.isEmpty(tag)) {
				continue;
			}
			TextView tv = new TextView(layout.getContext());
			tv.setText(tag);
			tv.setTextSize(10);
			tv.setTextColor(0xFFFFFFFF);
			tv.setBackgroundColor(0xFF26A69A);
			// Padding and margin are in raw pixels, not dp.
			tv.setPadding(4, 0, 4, 0);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.rightMargin = 4;
			layout.addView(tv, params);
		}
	}
}
