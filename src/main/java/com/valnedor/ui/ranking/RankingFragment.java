/*
 * Hosts three ranking lists as swipeable pages under a tab strip. load() fills the tab titles and
 * a parallel array of ranking type ids, and getRootView() connects the pager adapter to the
 * ViewPager and the PagerTab. The adapter builds one RankingDetailFragment per position and passes
 * it the matching id under the "type" argument. onResume() notifies the adapter, and
 * onResume/onPause bracket the page for the analytics agent.
 */
package com.valnedor.ui.ranking;

import android.os.Bundle;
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
import com.valnedor.ui.rankingdetail.RankingDetailFragment;
import com.valnedor.ui.utils.UIUtils;
import com.valnedor.widget.LoadingView;
import com.valnedor.widget.PagerTab;

public class RankingFragment extends BaseFragment {
	@ViewInject(R.id.tabs)
	private PagerTab mPagerTab;

	@ViewInject(R.id.base_pager)
	private ViewPager mViewPager;

	/**
	 * Tab titles; getCount and getPageTitle read this array, so they depend on load() having
	 * filled it.
	 */
	private String[] rankingTabs;
	private BaseFragment fragment;
	private RankingPagerAdapter adapter;
	/**
	 * Type ids sent to each page, matched to rankingTabs by index, so both arrays must keep the
	 * same length and order.
	 */
	private int[] rankingIds;

	@Override
	public View getRootView() {
		View view = View.inflate(UIUtils.getContext(), R.layout.base_tab, null);
		ViewUtils.inject(this, view);
		// The child fragment manager is used because the pages are fragments nested inside this
		// fragment.
		adapter = new RankingPagerAdapter(getChildFragmentManager());
		mViewPager.setAdapter(adapter);
		mPagerTab.setViewPager(mViewPager);
		mPagerTab.setOnPageChangeListener(new RankingPageChangeListener());
		return view;
	}

	@Override
	protected LoadingView.LoadResult load() {
		rankingTabs = new String[] { "最多访问", "最多下载", "最新发布" };
		// Index 1 shows the second title and sends id 3; the id order does not follow the title
		// order.
		rankingIds = new int[] { 1, 3, 2 };
		return check(rankingTabs);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		MobclickAgent.onPageStart("MainScreen"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private class RankingPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {

		}

	}

	private class RankingPagerAdapter extends FragmentPagerAdapter {

		public RankingPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The value is widened to long because RankingDetailFragment reads it back with
			// getLong("type").
			long id = rankingIds[position];
			fragment = new RankingDetailFragment();
			Bundle bundle = new Bundle();
			bundle.putLong("type", id);
			fragment.setArguments(bundle);
			return fragment;
		}

		@Override
		public int getCount() {
			return rankingTabs.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return rankingTabs[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			RankingDetailFragment fragment = (RankingDetailFragment) super
					.instantiateItem(container, position);
			return fragment;
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager treat every page as changed whenever
			// notifyDataSetChanged is called, as onResume does.
			return POSITION_NONE;
		}
	}

}
