/*
 * Drives the manager tab's download list, reached by starting MainActivity with the "detailapp"
 * extra, and checks each row's state label and buttons against the shared DownloadManager. Each
 * test first seeds downloads through the manager, then calls start(), which builds the activity
 * and waits until the row with the given title appears. row, state and tap look rows up by title
 * in manager_lv, and tap idles the main looper so posted updates land before the next assert. The
 * labels checked are 安装, 继续, 重试 and 暂停, and the one pause button acts as install, resume, retry or
 * pause to match them.
 */
package com.valnedor.ui.managerdetail;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.http.HttpHandler;
import com.valnedor.DownloadTestSupport;
import com.valnedor.MainActivity;
import com.valnedor.R;
import com.valnedor.business.DownloadManager;
import com.valnedor.business.DownloadService;
import com.valnedor.model.DownloadInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The downloads tab (正在下载) of the manager tab. */
public class DownloadFragmentTest extends DownloadTestSupport {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * controller and root are set only by start(), so row, state and tap must not run before it.
	 */
	private ActivityController<MainActivity> controller;
	private View root;

	/** The manager tab, once it shows the last download. */
	private void start(String last) throws Exception {
		// start() waits for manager_lv, so this extra must bring MainActivity to the manager tab;
		// InstallFragmentTest opens the tab the same way.
		Intent intent = new Intent(app, MainActivity.class).putExtra("detailapp", "detailapp");
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		root = controller.get().getWindow().getDecorView();
		// Waiting for the last-added title, not just for the list, puts every seeded row in place
		// before state() reads them; state() on a missing row throws NullPointerException because
		// row returns null.
		waitFor(() -> root.findViewById(R.id.manager_lv) != null && row(last) != null);
	}

	private View row(String title) {
		return row((ListView) root.findViewById(R.id.manager_lv), title);
	}

	private String state(String title) {
		return ((TextView) row(title).findViewById(R.id.down_button_state)).getText().toString();
	}

	private void tap(String title, int id) {
		row(title).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tap(int id) {
		root.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rowsPauseResumeRetryInstallCancel() throws Exception {
		DownloadManager manager = DownloadService.getDownloadManager(app);
		DownloadInfo done = newDownload(133);
		manager.addNewDownload(done, true, false, null);
		DownloadInfo paused = newDownload(134);
		manager.addNewDownload(paused, true, false, null);
		manager.stopDownload(paused);
		downloadFile(122).mkdirs();// cannot be written: fails
		DownloadInfo failed = newDownload(122);
		manager.addNewDownload(failed, true, false, null);
		// Both final states are awaited before the screen opens, so the labels read below are
		// settled; the stopped download 134 needs no wait.
		waitFor(() -> done.getState() == HttpHandler.State.SUCCESS && failed.getState() == HttpHandler.State.FAILURE);

		// 钢铁雄心 is 133, 丛林狙击 is 134 and 欢乐麻将 is 122, as the file checks after cancel, resume, retry
		// and install bear out.
		start("欢乐麻将");
		assertEquals("安装", state("钢铁雄心"));
		assertEquals("继续", state("丛林狙击"));
		assertEquals("重试", state("欢乐麻将"));

		tap("丛林狙击", R.id.pause);// resume
		ProgressBar bar = (ProgressBar) row("丛林狙击").findViewById(R.id.down_pb);
		// A progress strictly between 0 and 100 shows the resumed download is really transferring
		// and has not jumped straight to done.
		waitFor(() -> bar.getProgress() > 0 && bar.getProgress() < 100);
		assertEquals("暂停", state("丛林狙击"));
		tap("丛林狙击", R.id.pause);// pause
		assertEquals("继续", state("丛林狙击"));
		tap("丛林狙击", R.id.pause);// resume
		tap("欢乐麻将", R.id.pause);// retry
		waitFor(() -> "安装".equals(state("丛林狙击")) && "安装".equals(state("欢乐麻将")));
		// Equal bytes show that the resume after a pause and the retry after a failure both end
		// with the whole served file.
		assertArrayEquals(servedApk(134), Files.readAllBytes(downloadFile(134).toPath()));
		assertArrayEquals(servedApk(122), Files.readAllBytes(downloadFile(122).toPath()));

		// Cancel removes the row, the file on disk and the manager's entry together.
		tap("丛林狙击", R.id.manager_cancle);
		assertTrue(row("丛林狙击") == null);
		assertFalse(downloadFile(134).exists());
		assertFalse(manager.isExist(134));

		tap("钢铁雄心", R.id.pause);// install
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(downloadFile(133)), install.getData());
		install("com.example.game33");
		// The row of the installed app is checked only after a pause and resume of the activity;
		// afterwards only 122 is left in the manager, so the count is 1.
		controller.pause().resume();
		waitFor(() -> row("钢铁雄心") == null);
		assertFalse(manager.isExist(133));
		assertEquals(1, manager.getDownloadInfoListCount());
	}

	@Test
	public void resumeAllPauseAllClearAll() throws Exception {
		DownloadManager manager = DownloadService.getDownloadManager(app);
		for (long id : new long[] { 133, 134 }) {
			DownloadInfo info = newDownload(id);
			manager.addNewDownload(info, true, false, null);
			// Both downloads are stopped right after being added, so both rows start as 继续 and
			// both buttons below have work to do.
			manager.stopDownload(info);
		}
		start("丛林狙击");
		assertEquals("继续", state("钢铁雄心"));
		assertEquals("继续", state("丛林狙击"));

		tap(R.id.btn_resume_all);
		// Bytes on disk for both ids show that resume-all really started each download.
		waitFor(() -> downloadFile(133).length() > 0 && downloadFile(134).length() > 0);
		assertEquals("暂停", state("钢铁雄心"));
		assertEquals("暂停", state("丛林狙击"));
		tap(R.id.btn_pause_all);
		assertEquals("继续", state("钢铁雄心"));
		assertEquals("继续", state("丛林狙击"));
		Thread.sleep(600);// running downloads would be done by now
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("继续", state("丛林狙击"));
		// The partial file for 134 confirms the download was paused, not finished, before the
		// label was read.
		assertTrue(downloadFile(134).length() < servedApk(134).length);

		tap(R.id.btn_clear_all);
		assertTrue(row("钢铁雄心") == null);
		assertTrue(row("丛林狙击") == null);
		// Clear-all removes every row and empties the manager.
		assertEquals(0, manager.getDownloadInfoListCount());
	}
}
