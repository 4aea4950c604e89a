package com.valnedor.ui.handpick;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valnedor.MainActivity;
import com.valnedor.R;
import com.valnedor.StoreTestSupport;
import com.valnedor.business.http.HttpHelper;
import com.valnedor.model.AppInfo;
import com.valnedor.ui.appdetail.AppDetailActivity;
import com.valnedor.widget.InterceptorFrame;
import com.valnedor.widget.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import example.store.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The handpick (精选) page of the hot tab. */
public class HandpickFragmentTest extends StoreTestSupport {

	private ActivityController<MainActivity> controller;
	private HandpickFragment fragment;
	private XListView list;
	private ListAdapter rows;

	/** Starts MainActivity and waits until the handpick page shows its list. */
	private void start() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		Fragment hot = activity.getSupportFragmentManager().getFragments().get(0);
		for (Fragment f : hot.getChildFragmentManager().getFragments()) {
			if (f instanceof HandpickFragment) {
				fragment = (HandpickFragment) f;
			}
		}
		waitFor(() -> (list = find(fragment.getView(), XListView.class)) != null);
		rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The first view of the given class in the tree under view. */
	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Pulls the list down by 200 pixels through the frame around it, then lets go. */
	private void pull() {
		ViewGroup frame = (ViewGroup) list.getParent();
		long t = SystemClock.uptimeMillis();
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		for (int y = 220; y <= 400; y += 20) {
			frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	private long id(int row) {
		return ((AppInfo) rows.getItem(row)).getId();
	}

	private String shownDownloads(int row) {
		return ((TextView) rows.getView(row, null, list).findViewById(R.id.tv_download_count)).getText().toString();
	}

	@Test
	public void pictureHeaderPagesRefreshAndDetail() throws Exception {
		start();
		// picture header (three banners, cached in prefs) above 10 rows of the hot list
		assertEquals(2, list.getHeaderViewsCount());
		assertTrue(list.getParent() instanceof InterceptorFrame);
		ViewPager pictures = find(list, ViewPager.class);
		assertEquals(3, pictures.getAdapter().getCount());
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("guowan_config", Context.MODE_PRIVATE)
				.getString("picture_cache", "").contains("banner1.png"));
		assertEquals(10, rows.getCount());
		assertEquals(134, id(0));

		fragment.onLoadMore();
		waitFor(() -> rows.getCount() == 20);

		// pull to refresh reads the server again: back to the first page, with the new count
		long downs = StoreServer.downNum(134);
		HttpHelper.get("http://api.example/admin/index.php/App/Api/down_num/id/134").close();
		pull();
		waitFor(() -> rows.getCount() == 10 && shownDownloads(0).equals("下载量:" + (downs + 1)));
		assertEquals(2, list.getHeaderViewsCount());

		fragment.onLoadMore();
		waitFor(() -> rows.getCount() == 20);
		fragment.onLoadMore();
		waitFor(() -> rows.getCount() == 26);
		fragment.onLoadMore();
		waitFor(() -> "没有更多的数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(26, rows.getCount());

		// a row (after the two headers) opens its detail
		list.performItemClick(null, 2 + 1, 0);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(id(1), intent.getLongExtra("detailid", 0));
	}

	@Test
	public void noServerShowsEmptyListWithCachedPicturesUntilPulled() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("guowan_config", Context.MODE_PRIVATE).edit()
				.putString("picture_cache", "[{\"path\":\"img/banner1.png\",\"url\":\"\"}]").commit();
		serverOff();
		start();
		// an empty answer is no error (BaseFragment.check): an empty list under the cached picture
		assertEquals(0, rows.getCount());
		assertEquals(1, find(list, ViewPager.class).getAdapter().getCount());
		assertTrue(findTexts(fragment.getView(), "加载失败，点击重试").isEmpty());

		// with the server back, a pull loads the list and its pages
		StoreServer.start();
		pull();
		waitFor(() -> rows.getCount() == 10);
		assertEquals(3, find(list, ViewPager.class).getAdapter().getCount());
		fragment.onLoadMore();
		waitFor(() -> rows.getCount() == 20 || ShadowToast.getTextOfLatestToast() != null);
		assertEquals(20, rows.getCount());
	}

	@Test
	public void refreshEndingAfterThePageClosedStillHandsOnItsRows() throws Exception {
		start();
		CountDownLatch held = holdRequests();
		pull();
		controller.pause().stop().destroy();
		held.countDown();
		// no server answered: the refresh ends with no rows
		waitFor(() -> rows.getCount() == 0);
	}
}
