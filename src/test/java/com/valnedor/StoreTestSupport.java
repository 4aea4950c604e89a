package com.valnedor;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valnedor.business.DownloadService;
import com.valnedor.business.db.CategorySQLite;
import com.valnedor.business.db.DownloadSQLite;
import com.valnedor.business.db.HotDataSQLite;
import com.valnedor.business.db.InstallSQLite;
import com.valnedor.business.db.RankingSQLite;
import com.valnedor.model.AppInfo;
import com.valnedor.ui.utils.CacheUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import example.store.StoreServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the store stand-in runs, and the app's singletons, which hold the context of
 * an earlier test's application, start anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreTestSupport {

	@Before
	public void startStore() throws Exception {
		StoreServer.start();
		StoreServer.reset();
		for (Class<?> c : new Class<?>[] { HotDataSQLite.class, CategorySQLite.class, RankingSQLite.class,
				InstallSQLite.class, DownloadSQLite.class, DownloadService.class, CacheUtils.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()
						&& f.getType() != String.class) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	/** Runs the main looper until the condition holds, for up to 30 seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		assertTrue("timed out", condition.call());
	}

	/** Points the app at a closed port: no server answers. */
	public static void serverOff() throws Exception {
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
	}

	public static List<Long> ids(List<AppInfo> apps) {
		List<Long> ids = new ArrayList<Long>();
		for (AppInfo app : apps) {
			ids.add(app.getId());
		}
		return ids;
	}

	/** The ids of the apps a list holds. */
	public static List<Long> ids(ListView list) {
		List<Long> ids = new ArrayList<Long>();
		ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			ids.add(((AppInfo) adapter.getItem(i)).getId());
		}
		return ids;
	}

	/** The shown views under root whose text equals text. */
	public static List<TextView> findTexts(View root, String text) {
		List<TextView> found = new ArrayList<TextView>();
		collect(root, text, found);
		return found;
	}

	private static void collect(View view, String text, List<TextView> found) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
			found.add((TextView) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text, found);
			}
		}
	}
}
