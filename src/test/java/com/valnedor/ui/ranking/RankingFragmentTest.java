/*
 * Tests the ranking tab's three titled pages, 最多访问, 最多下载 and 最新发布, each a RankingDetailFragment
 * holding an XListView in a ViewPager under a PagerTab. start() clicks the ranking radio button
 * and takes RankingFragment as fragment 1 of the activity's manager. page() finds a pager page by
 * its FragmentPagerAdapter tag, and list() finds the XListView inside that page. The first test
 * checks each ranking's order, refresh, paging to 40 and the detail click; the second checks a
 * refresh that finishes after the activity is destroyed.
 */
package com.valnedor.ui.ranking;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.valnedor.MainActivity;
import com.valnedor.R;
import com.valnedor.StoreTestSupport;
import com.valnedor.business.http.HttpHelper;
import com.valnedor.ui.appdetail.AppDetailActivity;
import com.valnedor.ui.rankingdetail.RankingDetailFragment;
import com.valnedor.widget.PagerTab;
import com.valnedor.widget.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The ranking tab's three titled lists, each in its own order. */
public class RankingFragmentTest extends StoreTestSupport {

	@Test
	public void titlesSwitchRankedListsWithRefreshLoadMoreAndDetail() throws Exception {
		RankingFragment ranking = start(Robolectric.buildActivity(MainActivity.class).setup());
		PagerTab tabs = (PagerTab) ranking.getView().findViewById(R.id.tabs);
		ViewPager pager = (ViewPager) ranking.getView().findViewById(R.id.base_pager);
		assertEquals(3, tabs.getChildCount());
		assertEquals(1, findTexts(tabs, "最多访问").size());
		XListView visited = list(ranking, 0);
		assertEquals(Arrays.asList(136L, 133L, 125L, 129L, 124L), ids(visited).subList(0, 5));
		// 124 is 13 visits behind 129; a refresh reloads the ranking from the server
		for (int i = 0; i < 14; i++) {
			// 124 starts 13 visits behind 129, so 14 extra hits put it 1 ahead, and after the
			// refresh it moves to index 3.
			HttpHelper.get("http://appstore.example//admin/index.php/App/Api/game_info/id/124").close();
		}
		page(ranking, 0).onRefresh();
		waitFor(() -> ids(visited).get(3) == 124L);
		// A refresh returns to the first page only, so the list holds 10 apps again.
		assertEquals(10, ids(visited).size());

		findTexts(tabs, "最多下载").get(0).performClick();
		assertEquals(1, pager.getCurrentItem());
		waitFor(() -> list(ranking, 1) != null);
		XListView list = list(ranking, 1);
		assertEquals(Arrays.asList(104L, 140L, 114L, 102L, 126L, 132L, 112L, 117L, 129L, 133L), ids(list));
		// Each load adds a page of 10 (20, 30, 40); the fourth load finds none, shows the toast
		// and leaves 40.
		for (int size = 20; size <= 40; size += 10) {
			page(ranking, 1).onLoadMore();
			final int n = size;
			waitFor(() -> ids(list).size() == n);
		}
		page(ranking, 1).onLoadMore();
		waitFor(() -> "没有更多的数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(40, ids(list).size());
		// Position 2 is the second app because the list's header takes position 0, so the detail
		// id is 140, not 114.
		list.performItemClick(list.getChildAt(2), 2, 2);
		Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(140L, detail.getLongExtra("detailid", 0));

		findTexts(tabs, "最新发布").get(0).performClick();
		assertEquals(2, pager.getCurrentItem());
		waitFor(() -> list(ranking, 2) != null);
		assertEquals(Arrays.asList(111L, 129L, 133L, 127L), ids(list(ranking, 2)).subList(0, 4));
	}

	@Test
	public void refreshEndingAfterThePageClosedStillHandsOnItsRows() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		RankingFragment ranking = start(controller);
		XListView visited = list(ranking, 0);
		CountDownLatch held = holdRequests();
		page(ranking, 0).onRefresh();
		controller.pause().stop().destroy();
		held.countDown();
		waitFor(() -> ids(visited).isEmpty());
	}

	/** Opens the ranking tab and waits for its first list. */
	private static RankingFragment start(ActivityController<MainActivity> controller) throws Exception {
		controller.get().findViewById(R.id.rb_main_ranking).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Index 1 relies on the order in which MainActivity adds its tab fragments.
		RankingFragment ranking = (RankingFragment) controller.get().getSupportFragmentManager().getFragments().get(1);
		waitFor(() -> ranking.getView().findViewById(R.id.tabs) != null && list(ranking, 0) != null);
		return ranking;
	}

	/** The page the pager shows at position, as FragmentPagerAdapter tags it. */
	private static RankingDetailFragment page(RankingFragment ranking, int position) {
		// Returns null for a page the pager has not created yet, which is why callers wait on
		// list() being non-null.
		return (RankingDetailFragment) ranking.getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.base_pager + ":" + position);
	}

	private static XListView list(RankingFragment ranking, int position) {
		RankingDetailFragment f = page(ranking, position);
		// Gives null when the page or its view is not there yet, or when the view holds no
		// XListView child.
		ViewGroup root = f == null ? null : (ViewGroup) f.getView();
		for (int i = 0; root != null && i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof XListView) {
				return (XListView) root.getChildAt(i);
			}
		}
		return null;
	}
}
