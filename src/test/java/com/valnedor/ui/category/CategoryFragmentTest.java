/*
 * Tests the category tab of MainActivity. Its grid is filled from the server, and the fetched list
 * is stored under category_tab in the guowan_config prefs. A grid cell starts
 * CategoryDetailActivity with that cell's CategoryTabInfo. When prefs already hold a copy, the
 * grid shows that copy while the prefs are replaced with the server's list.
 */
package com.valnedor.ui.category;

import android.content.Context;
import android.content.Intent;
import android.widget.GridView;

import com.valnedor.MainActivity;
import com.valnedor.R;
import com.valnedor.StoreTestSupport;
import com.valnedor.model.CategoryTabInfo;
import com.valnedor.ui.categorydetail.CategoryDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The category tab's grid, cached in prefs, and a cell opening that category. */
public class CategoryFragmentTest extends StoreTestSupport {

	@Test
	public void gridShowsCategoriesAndCellOpensDetail() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.rb_main_category).performClick();
		// The grid exists only once the tab has been switched, and is checked only once it is
		// shown.
		waitFor(() -> activity.findViewById(R.id.gv) != null && activity.findViewById(R.id.gv).isShown());
		GridView gv = (GridView) activity.findViewById(R.id.gv);
		// Measuring and laying out the grid creates its cell views. findTexts and getChildAt(2)
		// below depend on those views.
		gv.measure(0, 0);
		gv.layout(0, 0, 720, 1280);
		assertEquals(3, gv.getAdapter().getCount());
		assertEquals(1, findTexts(gv, "网络游戏").size());
		assertEquals(1, findTexts(gv, "16个").size());
		// Two of the three categories show a count of 12.
		assertEquals(2, findTexts(gv, "12个").size());
		String cached = RuntimeEnvironment.getApplication().getSharedPreferences("guowan_config", Context.MODE_PRIVATE)
				.getString("category_tab", null);
		assertTrue(cached.contains("休闲益智"));

		// Position 2 is the third category, id 17 (动作射击), and it is passed to the detail as the
		// parcelable extra categoryTabInfo.
		gv.performItemClick(gv.getChildAt(2), 2, 0);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CategoryDetailActivity.class.getName(), intent.getComponent().getClassName());
		CategoryTabInfo info = intent.getParcelableExtra("categoryTabInfo");
		assertEquals(17, info.getId());
		assertEquals("动作射击", info.getName());
	}

	@Test
	public void cachedCopyIsShownThenRefreshed() throws Exception {
		// The seeded JSON holds one old category, so a grid with one cell shows that the cached
		// copy was used.
		RuntimeEnvironment.getApplication().getSharedPreferences("guowan_config", Context.MODE_PRIVATE).edit()
				.putString("category_tab", "[{\"son\":[{\"id\":9,\"name\":\"旧栏目\",\"class_logo\":\"x\",\"count\":5}]}]")
				.commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.rb_main_category).performClick();
		waitFor(() -> activity.findViewById(R.id.gv) != null && activity.findViewById(R.id.gv).isShown());
		GridView gv = (GridView) activity.findViewById(R.id.gv);
		assertEquals(1, gv.getAdapter().getCount());
		assertEquals("旧栏目", ((CategoryTabInfo) gv.getAdapter().getItem(0)).getName());
		// The prefs now hold the server's list, although the grid still shows the cached one.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("guowan_config", Context.MODE_PRIVATE)
				.getString("category_tab", null).contains("动作射击"));
	}
}
