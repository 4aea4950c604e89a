/*
 * Downloads and installs app 133, opens the manager tab's 已安装 page, and checks the app's row, its
 * open and uninstall buttons, and how InstallFragment.MyUninstallReceiver reacts to
 * package-removed broadcasts. The receiver is found by scanning the application's registered
 * receivers. This lets the test also check that the receiver is registered while the screen lives
 * and unregistered once the activity is destroyed.
 */
package com.valnedor.ui.managerdetail;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.lidroid.xutils.http.HttpHandler;
import com.valnedor.DownloadTestSupport;
import com.valnedor.MainActivity;
import com.valnedor.R;
import com.valnedor.business.DownloadService;
import com.valnedor.business.InstallInfoDao;
import com.valnedor.model.DownloadInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The installed tab (已安装) of the manager tab. */
public class InstallFragmentTest extends DownloadTestSupport {

	@Test
	public void listsOpensAndUninstalls() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DownloadInfo info = newDownload(133);
		DownloadService.getDownloadManager(app).addNewDownload(info, true, false, null);
		// The download must succeed before install(), whose returned launcher component is what
		// the open button is expected to start.
		waitFor(() -> info.getState() == HttpHandler.State.SUCCESS);
		ComponentName main = install("com.example.game33");

		Intent intent = new Intent(app, MainActivity.class).putExtra("detailapp", "detailapp");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		View root = controller.get().getWindow().getDecorView();
		waitFor(() -> !findTexts(root, "已安装").isEmpty());
		findTexts(root, "已安装").get(0).performClick();
		ListView list = (ListView) root.findViewById(R.id.install_list);
		waitFor(() -> row(list, "钢铁雄心") != null);
		View row = row(list, "钢铁雄心");
		assertFalse(findTexts(row, "动作射击").isEmpty());
		assertFalse(findTexts(row, "24.5K").isEmpty());

		row.findViewById(R.id.ib_open).performClick();
		// ib_open starts exactly the component that install() registered for com.example.game33.
		assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
		row.findViewById(R.id.ib_unload).performClick();
		Intent uninstall = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		// Only the delete intent is checked; the package stays installed until the broadcasts
		// below.
		assertEquals("package:com.example.game33", uninstall.getDataString());

		// an update of the app keeps it; the uninstaller: another package first, then this one
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game33"))
				.putExtra(Intent.EXTRA_REPLACING, true));
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game01")));
		// Broadcasts reach the receiver through the main looper, so it is idled before the DAO is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new InstallInfoDao().isExistById(133));
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game33")));
		shadowOf(Looper.getMainLooper()).idle();
		// Only a removal of this app's own package with no EXTRA_REPLACING drops the
		// InstallInfoDao record of 133.
		assertFalse(new InstallInfoDao().isExistById(133));
		controller.pause().resume();
		// The row is expected to be gone only after the activity's pause and resume.
		waitFor(() -> row(list, "钢铁雄心") == null);

		assertNotNull(receiver());
		controller.pause().stop().destroy();
		assertNull(receiver());
	}

	/**
	 * Returns the first registered receiver that is a MyUninstallReceiver, or null when none is
	 * registered.
	 */
	private static Object receiver() {
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (w.getBroadcastReceiver() instanceof InstallFragment.MyUninstallReceiver) {
				return w.getBroadcastReceiver();
			}
		}
		return null;
	}
}
