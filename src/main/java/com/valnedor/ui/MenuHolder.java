/*
 * Inflates the side menu layout as its root view; refreshView does nothing, so setData only stores
 * the data.
 */
package com.valnedor.ui;

import android.view.View;

import com.valnedor.R;
import com.valnedor.ui.utils.UIUtils;

/**
 * 侧边栏
 */
public class MenuHolder extends BaseHolder {
	
	@Override
	protected View initView() {
		View view = View.inflate(UIUtils.getContext(), R.layout.menu_list, null);
		return view;
	}

	@Override
	public void refreshView() {
		
	}
}
