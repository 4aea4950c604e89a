package com.valnedor.ui.hot;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.valnedor.MainActivity;
import com.valnedor.R;
import com.valnedor.StoreTestSupport;
import com.valnedor.business.DownloadManager;
import com.valnedor.business.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import example.store.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** HotFragment offers the essential apps (special/tid/1) in a popup grid. */
public class HotFragmentTest extends StoreTestSupport {

	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Starts MainActivity and waits for a popup other than the given one (the popup comes a second late). */
	private static PopupWindow startAndWaitForPopup(PopupWindow old) throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return latestPopup() != null && latestPopup() != old;
		});
		return latestPopup();
	}

	@Test
	public void confirmQueuesEachCheckedAppAndCancelCloses() throws Exception {
		PopupWindow pop = startAndWaitForPopup(null);
		assertTrue(pop.isShowing());
		GridView grid = (GridView) pop.getContentView().findViewById(R.id.gv_essential);
		assertEquals(6, grid.getChildCount());
		// all checked at first; the user unchecks the second app (105)
		((CheckBox) grid.getChildAt(1).findViewById(R.id.cb_essential)).setChecked(false);
		// scrolled back, the grid reuses the first (checked) cell for the second app: it stays unchecked
		grid.getAdapter().getView(1, grid.getChildAt(0), grid);
		pop.getContentView().findViewById(R.id.bt_sure).performClick();
		assertFalse(pop.isShowing());
		DownloadManager manager = DownloadService.getDownloadManager(RuntimeEnvironment.getApplication());
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < manager.getDownloadInfoListCount(); i++) {
			ids.add(manager.getDownloadInfo(i).getId());
		}
		ids.sort(null);
		assertEquals(Arrays.asList(101L, 118L, 123L, 130L, 136L), ids);

		// the next start offers them again; cancel only closes
		PopupWindow second = startAndWaitForPopup(pop);
		second.getContentView().findViewById(R.id.bt_cancle).performClick();
		assertFalse(second.isShowing());
		assertEquals(5, manager.getDownloadInfoListCount());
		manager.stopAllDownload();
	}

	@Test
	public void noPopupWithoutServerOrOnceClosed() throws Exception {
		serverOff();
		Robolectric.buildActivity(MainActivity.class).setup();
		idleAWhile();
		assertNull(latestPopup());

		// the list comes after the screen closed (left or rotated): nothing pops up on it
		StoreServer.start();
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		idleAWhile();
		assertNull(latestPopup());
	}

	private static void idleAWhile() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(50);
		}
	}
}
