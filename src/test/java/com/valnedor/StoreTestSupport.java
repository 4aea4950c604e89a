package com.valnedor;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valnedor.business.DownloadService;
import com.valnedor.business.ThreadManager;
import com.valnedor.business.db.CategorySQLite;
import com.valnedor.business.db.DownloadSQLite;
import com.valnedor.business.db.HotDataSQLite;
import com.valnedor.business.db.InstallSQLite;
import com.valnedor.business.db.RankingSQLite;
import com.valnedor.model.AppInfo;
import com.valnedor.ui.utils.CacheUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Function;
import java.util.function.IntFunction;

import example.store.StoreServer;

import static org.junit.Assert.assertEquals;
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

	/**
	 * Lets the loads that the test started end and show within the test, not in the next test's
	 * application.
	 */
	@After
	public void finishLoads() throws Exception {
		ThreadPoolExecutor longPool = (ThreadPoolExecutor) ThreadManager.getLongPool();
		ThreadPoolExecutor shortPool = (ThreadPoolExecutor) ThreadManager.getShortPool();
		waitFor(() -> longPool.getActiveCount() + shortPool.getActiveCount() == 0
				&& longPool.getQueue().isEmpty() && shortPool.getQueue().isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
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

	/** The paths that the test's own server (serve) was asked for. */
	public static final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
	private static HttpServer own;

	/**
	 * Points the app at a server of the test's own, in place of the store stand-in: each path is
	 * answered with answer's body, or 404 where it gives null and after 30 requests.
	 */
	public static void serve(Function<String, String> answer) throws Exception {
		if (own != null) {
			own.stop(0);
		}
		asked.clear();
		own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		own.createContext("/", ex -> {
			asked.add(ex.getRequestURI().getPath());
			String body = asked.size() > 30 ? null : answer.apply(ex.getRequestURI().getPath());
			byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		own.setExecutor(Executors.newCachedThreadPool());
		own.start();
		System.setProperty("http.proxyPort", String.valueOf(own.getAddress().getPort()));
	}

	/** Holds every request until the returned latch is counted down, then answers 404. */
	public static CountDownLatch holdRequests() throws Exception {
		CountDownLatch latch = new CountDownLatch(1);
		serve(path -> {
			try {
				latch.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return null;
		});
		return latch;
	}

	/**
	 * A list protocol's walk over a store of the test's own: get_top answers app 1 and an app
	 * without its fields, game_list page 1 app 3 with next 2, page 2 app 4 with no next, the same
	 * next again or a next to pages with no apps. The parsed apps stay and the walk ends there.
	 */
	public static void assertKeepsEveryParsedAppAndEndsAtTheLastPage(IntFunction<List<AppInfo>> load) throws Exception {
		String[] lastPages = { "{}", "{\"next\":2}", "{\"next\":3}" };
		for (int k = 0; k < lastPages.length; k++) {
			servePages(lastPages[k]);
			assertEquals(Arrays.asList(1L, 3L, 4L), ids(load.apply(k)));
			assertTrue(asked.size() <= 4);
		}
	}

	private static void servePages(String lastPage) throws Exception {
		serve(path -> path.contains("get_top") ? "{\"apps\":[" + app(1) + ",{\"id\":2}]}"
				: path.contains("/page/1/") ? "{\"apps\":[" + app(3) + "],\"page\":{\"next\":2}}"
				: path.contains("/page/2/") ? "{\"apps\":[" + app(4) + "],\"page\":" + lastPage + "}"
				: "{\"apps\":[],\"page\":{\"next\":9}}");
	}

	private static String app(long id) {
		return "{\"id\":" + id + ",\"title\":\"app" + id + "\",\"class_name\":\"c\",\"size\":\"1M\",\"down_num\":0,"
				+ "\"logo\":\"a.png\",\"apk_path\":\"/a.apk\",\"sort\":0,\"summary\":\"s\",\"tags_name\":[]}";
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
