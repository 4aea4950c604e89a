/*
 * Shows a two-tab pager: load() sets the tab titles, getRootView wires a PagerTab strip to a
 * ViewPager, and the adapter creates one child fragment per tab. Children are cached in
 * mFragmentMap by position, so the adapter and the page-change listener share them, and selecting
 * a tab calls that child's onResume to reload it. onResume and onPause send Umeng page start and
 * end events under one name.
 */
package com.valnedor.ui.manager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;
import com.valnedor.R;
import com.valnedor.ui.BaseFragment;
import com.valnedor.ui.managerdetail.DownloadFragment;
import com.valnedor.ui.managerdetail.InstallFragment;
import com.valnedor.ui.utils.UIUtils;
import com.valnedor.widget.LoadingView;
import com.valnedor.widget.PagerTab;

import java.util.HashMap;
import java.util.Map;

public class ManagerFragment extends BaseFragment {

	@ViewInject(R.id.tabs)
	private PagerTab pagerTab;
	@ViewInject(R.id.base_pager)
	private ViewPager viewPager;
	private ManagerPagerAdapter mAdapter;
	private String[] managerTabs;
	private View view;

	/**
	 * Filled only by getItem, so onPageSelected finds nothing for a page the adapter has not yet
	 * created and skips it.
	 */
	private Map<Integer, BaseFragment> mFragmentMap = new HashMap<Integer, BaseFragment>();

	@Override
	public void onResume() {
		super.onResume();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged(); // 刷新当前的数据适配器
		}
		// 页面以及其中的函数的调用统计
		MobclickAgent.onPageStart("MainScreen");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with onPageStart in onResume; both must use the same page name for the page to be
		// counted.
		MobclickAgent.onPageEnd("MainScreen");
	}

	@Override
	public View getRootView() {
		View view = View.inflate(UIUtils.getContext(), R.layout.base_tab, null);
		ViewUtils.inject(this, view);
		// getCount reads managerTabs, which only load() assigns, so the pager must not query this
		// adapter before load() has run.
		mAdapter = new ManagerPagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(mAdapter);
		pagerTab.setViewPager(viewPager);
		pagerTab.setOnPageChangeListener(new ManagerPageChangeListener());
		return view;
	}

	private class ManagerPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			BaseFragment baseFragment = mFragmentMap.get(position);
			if (baseFragment != null) {
				// Calling onResume directly makes the selected child refresh on every tab switch,
				// e.g. InstallFragment re-queries its records.
				baseFragment.onResume();
			}

		}

	}

	@Override
	protected LoadingView.LoadResult load() {
		// Title order must match the switch in getItem: index 0 is the download list, index 1 the
		// installed list.
		managerTabs = new String[] { "正在下载", "已安装" };
		return check(managerTabs);
	}

	private class ManagerPagerAdapter extends FragmentPagerAdapter {

		public ManagerPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			BaseFragment fragment = mFragmentMap.get(position);
			if (fragment == null) {
				// Only positions 0 and 1 build a fragment, which matches getCount of 2 from the
				// two titles.
				switch (position) {
				case 0:
					fragment = new DownloadFragment();
					break;
				case 1:
					fragment = new InstallFragment();
					break;
				}
				mFragmentMap.put(position, fragment);
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return managerTabs.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return managerTabs[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The cast holds because getItem only hands out BaseFragment subclasses.
			BaseFragment fragment = (BaseFragment) super.instantiateItem(
					container, position);
			return fragment;
		}

		/**
		 * 有这个方法就可以刷新 notifyDataSetChange()，如果这个方法不实现的话，不能刷新.
		 * */
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop every page on notifyDataSetChanged and
			// instantiate it again; FragmentPagerAdapter then reattaches the fragment its
			// FragmentManager already holds.
			return POSITION_NONE;
		}
	}

}
