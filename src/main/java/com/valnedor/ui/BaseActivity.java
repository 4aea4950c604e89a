/*
 * Base class for activities. After the superclass onCreate it calls initView, then initActionBar,
 * so subclasses set their content before configuring the action bar.
 */
package com.valnedor.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Activity 基类
 */
public abstract class BaseActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initActionBar();
	}

	/**
	 * 初始化View
	 */
	protected abstract void initView();

	/**
	 * 初始化ActionBar
	 */
	protected abstract void initActionBar();
}
