/*
 * Pairs a view with the data it shows: the constructor builds the view once, and each setData
 * stores the data and redraws.
 */
package com.valnedor.ui;

import android.view.View;

/**
 * 控制层抽取父类
 * @param <Data>
 *            数据数据类型
 */
public abstract class BaseHolder<Data> {

	protected View rootView;
	protected Data data;

	public BaseHolder() {
		// initView runs inside this constructor, before any subclass field initializers; the tag
		// lets code holding only the view get the holder back.
		rootView = initView();
		rootView.setTag(this);
	}

	/**
	 * 得到view对象
	 */
	public View getRootView() {
		return rootView;
	}

	/**
	 * 设置数据对象
	 */
	public void setData(Data data) {
		this.data = data;
		refreshView();
	}
	/**
	 * 得到数据对象
	 */
	public Data getData(){
		return data;
	}

	/**
	 * 初始化View对象
	 */
	protected abstract View initView();

	/**
	 * 刷新View对象
	 */
	public abstract void refreshView();
	
	/**
	 * 销毁View对象
	 */
	public void recycle(){
	}
}
