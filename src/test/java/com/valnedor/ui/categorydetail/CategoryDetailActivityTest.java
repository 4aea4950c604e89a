/*
 * Tests one category's app list, shown by CategoryDetailActivity from a CategoryTabInfo extra and
 * by CategoryDetailFragment from a long argument type. Each host loads a first page of 10 apps in
 * server order. Load-more appends the rest until an empty page shows a toast, and refresh goes
 * back to the first page. The activity also opens an app's detail and closes on back.
 */
package com.valnedor.ui.categorydetail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valnedor.R;
import com.valnedor.StoreTestSupport;
import com.valnedor.model.CategoryTabInfo;
import com.valnedor.ui.appdetail.AppDetailActivity;
import com.valnedor.widget.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One category's list, in CategoryDetailActivity and in CategoryDetailFragment. */
public class CategoryDetailActivityTest extends StoreTestSupport {

	/**
	 * These are the first 10 ids of category 15 in the order the server sends them, not in id
	 * order.
	 */
	private static final List<Long> FIRST_15 = Arrays.asList(112L, 114L, 110L, 108L, 116L, 111L, 115L, 109L, 106L, 113L);

	@Test
	public void activityListsCategoryWithRefreshLoadMoreAndBack() throws Exception {
		CategoryTabInfo info = new CategoryTabInfo();
		info.setId(15);
		info.setName("网络游戏");
		info.setCount(16);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryDetailActivity.class);
		intent.putExtra("categoryTabInfo", info);
		CategoryDetailActivity activity = Robolectric.buildActivity(CategoryDetailActivity.class, intent).setup().get();
		assertEquals("网络游戏", ((TextView) activity.findViewById(R.id.tv_type_title)).getText().toString());
		FrameLayout content = (FrameLayout) activity.findViewById(R.id.fl_content);
		// The list is the second child of fl_content.
		XListView list = (XListView) content.getChildAt(1);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(View.GONE, activity.findViewById(R.id.pb).getVisibility());
		assertEquals(FIRST_15, ids(list));

		// Category 15 has 16 apps, so one load-more appends the remaining 6.
		activity.onLoadMore();
		waitFor(() -> ids(list).size() == 16);
		assertEquals(Arrays.asList(107L, 101L, 102L, 103L, 104L, 105L), ids(list).subList(10, 16));
		// A further load-more finds no data. It only shows the toast and keeps all 16 rows.
		activity.onLoadMore();
		waitFor(() -> "没有更多的数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(16, ids(list).size());

		// Refresh drops the appended page and shows the first 10 again, in the same order.
		activity.onRefresh();
		waitFor(() -> ids(list).size() == 10);
		assertEquals(FIRST_15, ids(list));
		activity.onLoadMore();
		waitFor(() -> ids(list).size() == 16);

		// List position 2 gives 114, the second app of FIRST_15, so one row sits above the apps.
		list.performItemClick(list.getChildAt(2), 2, 2);
		Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(114L, detail.getLongExtra("detailid", 0));

		activity.findViewById(R.id.ll_back).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fragmentListsCategoryOfTypeArgument() throws Exception {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		CategoryDetailFragment fragment = new CategoryDetailFragment();
		Bundle args = new Bundle();
		args.putLong("type", 16);
		fragment.setArguments(args);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		// Waits until a visible list has appeared among the fragment view's direct children.
		waitFor(() -> find((ViewGroup) fragment.getView()) != null);
		XListView list = find((ViewGroup) fragment.getView());
		assertEquals(Arrays.asList(117L, 128L, 122L, 121L, 125L, 120L, 119L, 123L, 124L, 118L), ids(list));
		fragment.onLoadMore();
		waitFor(() -> ids(list).size() == 12);
		assertEquals(Arrays.asList(127L, 126L), ids(list).subList(10, 12));
	}

	/**
	 * Looks only at direct children of group and returns the first shown XListView, or null if
	 * there is none.
	 */
	private static XListView find(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof XListView && group.getChildAt(i).isShown()) {
				return (XListView) group.getChildAt(i);
			}
		}
		return null;
	}
}
