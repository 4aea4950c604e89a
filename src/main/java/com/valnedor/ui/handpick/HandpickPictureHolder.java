/*
 * Shows a list of pictures as a swipeable ViewPager placed as a list header. initView builds a
 * pager 150 dp tall. Each refreshView installs a new adapter that creates one ImageView per
 * PictureInfo and loads its image through BitmapUtils.
 */
package com.valnedor.ui.handpick;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.valnedor.ui.BaseHolder;
import com.valnedor.ui.utils.CommonUtils;
import com.valnedor.ui.utils.Constans;
import com.valnedor.ui.utils.UIUtils;

import java.util.List;

/**
 * 精选页列表头部的轮播图片
 */
public class HandpickPictureHolder extends BaseHolder<List<PictureInfo>> {

	// initView在父类构造中调用，此时子类字段尚未初始化，所以这里不给字段赋初值
	private BitmapUtils bitmapUtils;

	@Override
	protected View initView() {
		ViewPager pager = new ViewPager(UIUtils.getContext());
		// Gives the pager an id at runtime, since it is not inflated from a layout.
		pager.setId(View.generateViewId());
		float density = UIUtils.getContext().getResources().getDisplayMetrics().density;
		// Uses AbsListView.LayoutParams because the pager sits directly in a list. The height is
		// 150 dp converted to pixels, for example 450 px at density 3.
		pager.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, (int) (150 * density)));
		return pager;
	}

	@Override
	public void refreshView() {
		// The first refresh creates the loader that instantiateItem relies on. A new adapter each
		// time makes the pager rebuild its pages from the current data.
		if (bitmapUtils == null) {
			bitmapUtils = new BitmapUtils(UIUtils.getContext(), Constans.PHOTO_CACHE);
		}
		((ViewPager) getRootView()).setAdapter(new PictureAdapter());
	}

	private class PictureAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// data comes from BaseHolder; null shows no pages.
			return data == null ? 0 : data.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the ImageView itself.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(UIUtils.getContext());
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			bitmapUtils.display(imageView, CommonUtils.getBitmapUrl(null, data.get(position).getPath()));
			// The page must be added to the container before it is returned, and destroyItem later
			// removes the same view.
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
