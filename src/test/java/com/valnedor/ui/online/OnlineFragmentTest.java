/*
 * Tests the 网游 page of the hot tab: a first page of 10 apps, a second load up to 16, then a
 * 没有更多的数据 toast. It also checks that refresh picks up a changed download count from the server,
 * that a row click opens AppDetailActivity, how the page behaves with the server off, and a
 * refresh that finishes after the activity is destroyed. start() finds OnlineFragment among the
 * child fragments of the first top-level fragment and takes the XListView at index 2 of the
 * fragment's root view. It then unwraps the HeaderViewListAdapter, so rows counts and indexes apps
 * only.
 */
package com.valnedor.ui.online;

import android.content.Intent;
import android.support.v4.app.Fragment;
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

/** The online games (网游) page of the hot tab, category 15. */
public class OnlineFragmentTest extends StoreTestSupport {

	private ActivityController<MainActivity> controller;
	private OnlineFragment fragment;
	private XListView list;
	private ListAdapter rows;

	/** Starts MainActivity, opens the 网游 page and waits for its list. */
	private void start() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		findTexts(activity.getWindow().getDecorView(), "网游").get(0).performClick();
		for (Fragment f : activity.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager()
				.getFragments()) {
			if (f instanceof OnlineFragment) {
				fragment = (OnlineFragment) f;
			}
		}
		View page = fragment.getView();
		// The list is looked for only at index 2 of the page's root; if the layout order changes,
		// this wait never succeeds.
		waitFor(() -> ((ViewGroup) page).getChildAt(2) instanceof XListView);
		list = (XListView) ((ViewGroup) page).getChildAt(2);
		// rows excludes the list's header, so rows.getItem(i) is app i while list positions are
		// shifted by one.
		rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void onlineListPagesRefreshAndDetail() throws Exception {
		start();
		assertEquals(10, rows.getCount());
		fragment.onLoadMore();
		// The second page adds 6 apps (10 + 6 = 16), and the next load finds none and shows the
		// toast.
		waitFor(() -> rows.getCount() == 16);
		fragment.onLoadMore();
		waitFor(() -> "没有更多的数据".equals(ShadowToast.getTextOfLatestToast()));

		// refresh reads the server again: back to the first page, with the new count
		long first = ((AppInfo) rows.getItem(0)).getId();
		long downs = StoreServer.downNum(first);
		// The server's down_num for the first app is raised once directly, so its refreshed row
		// must read 下载量: followed by downs + 1; a list kept from before would still show downs.
		HttpHelper.get("http://api.example/admin/index.php/App/Api/down_num/id/" + first).close();
		fragment.onRefresh();
		waitFor(() -> rows.getCount() == 10 && ((TextView) rows.getView(0, null, list)
				.findViewById(R.id.tv_download_count)).getText().toString().equals("下载量:" + (downs + 1)));

		// the third row, after the list's own header
		list.performItemClick(null, 1 + 2, 0);
		// Position 3 is app index 2, so the intent's detailid must equal the id of
		// rows.getItem(2).
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(((AppInfo) rows.getItem(2)).getId(), intent.getLongExtra("detailid", 0));
	}

	@Test
	public void noServerShowsEmptyListUntilRefreshed() throws Exception {
		serverOff();
		start();
		assertEquals(0, rows.getCount());
		// With the server off, the list is empty and no retry text is shown.
		assertTrue(findTexts(fragment.getView(), "加载失败，点击重试").isEmpty());

		StoreServer.start();
		fragment.onRefresh();
		waitFor(() -> rows.getCount() == 10);
		fragment.onLoadMore();
		// Waiting for either 16 rows or a toast, then asserting 16, makes a toast fail the test at
		// once instead of waiting out the time.
		waitFor(() -> rows.getCount() == 16 || ShadowToast.getTextOfLatestToast() != null);
		assertEquals(16, rows.getCount());
	}

	@Test
	public void refreshEndingAfterThePageClosedStillHandsOnItsRows() throws Exception {
		start();
		CountDownLatch held = holdRequests();
		fragment.onRefresh();
		controller.pause().stop().destroy();
		held.countDown();
		// holdRequests keeps the refresh from finishing until the latch is released after destroy;
		// the test then waits for the adapter captured earlier to report 0 rows.
		waitFor(() -> rows.getCount() == 0);
	}
}
