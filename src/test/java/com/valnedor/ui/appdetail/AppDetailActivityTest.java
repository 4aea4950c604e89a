/*
 * Drives AppDetailActivity with Robolectric against StoreServer for app 134. Every test opens it
 * through start(), which waits for loading to end. The first test covers the shown fields and the
 * download button: download, pause, resume, the install intent, and open once the package is
 * installed. The second covers a failed download being retried and then removed. The third checks
 * that the MainActivity list row sees an install made while the detail was open, even after the
 * detail is destroyed.
 */
package com.valnedor.ui.appdetail;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valnedor.DownloadTestSupport;
import com.valnedor.MainActivity;
import com.valnedor.R;
import com.valnedor.business.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import example.store.StoreServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app detail, opened with extra detailid. */
public class AppDetailActivityTest extends DownloadTestSupport {

	/**
	 * Both fields hold the latest start() and are overwritten by each call. One test saves and
	 * restores activity around a second start.
	 */
	private ActivityController<AppDetailActivity> controller;
	private AppDetailActivity activity;

	/**
	 * The app id goes in the extra detailid. Loading counts as finished once fl_detail is GONE.
	 */
	private void start(long id) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class);
		intent.putExtra("detailid", id);
		controller = Robolectric.buildActivity(AppDetailActivity.class, intent).setup();
		activity = controller.get();
		waitFor(() -> activity.findViewById(R.id.fl_detail).getVisibility() == View.GONE);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Idling the main looper runs the UI work posted by the click before anything is asserted.
	 */
	private void tap(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsAppAndDownloadsIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Each opening of the detail adds one visit on the server, so the count must rise by
		// exactly 1.
		long visits = StoreServer.visits(134);
		start(134);
		assertEquals(visits + 1, StoreServer.visits(134));
		assertEquals("丛林狙击", text(R.id.app_detail_tv_title));
		assertEquals("动作射击", text(R.id.app_detail_tv_class_name));
		assertEquals("24.5K", text(R.id.app_detail_tv_size));
		assertEquals("版本:1.0.3", text(R.id.app_detail_tv_version));
		assertEquals("46473", text(R.id.app_detail_tv_down_num));
		// The expected text is formatted from the same epoch milliseconds in the local time zone,
		// so it matches wherever the test runs.
		assertEquals("更新时间:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(1484715374000L),
				text(R.id.app_detail_tv_modify_time));
		assertEquals("丛林狙击破解版：无限金币，去除广告", text(R.id.app_detail_tv_crack_intro));
		assertTrue(text(R.id.app_detail_tv_introduct).startsWith("《丛林狙击》，类型：动作射击。"));
		LinearLayout tags = (LinearLayout) activity.findViewById(R.id.ll_label_detail);
		assertEquals("射击", ((TextView) tags.getChildAt(0)).getText().toString());
		assertEquals(3, tags.getChildCount());
		assertEquals(2, ((LinearLayout) activity.findViewById(R.id.ll_image)).getChildCount());
		assertEquals("下载    24.5K", text(R.id.btn_app_download));

		// The server's download count is read before the tap. It must rise by one, and it does so
		// even while the download is paused.
		long downNum = StoreServer.downNum(134);
		tap(R.id.btn_app_download);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_app_download).getVisibility());
		ProgressBar bar = (ProgressBar) activity.findViewById(R.id.pgb);
		// Waiting for progress strictly between 0 and 100 makes sure the pause below reaches a
		// running download.
		waitFor(() -> bar.getProgress() > 0 && bar.getProgress() < 100);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("暂停", text(R.id.detail_state));
		tap(R.id.detail_pause);
		assertEquals("继续", text(R.id.detail_state));
		waitFor(() -> StoreServer.downNum(134) == downNum + 1);

		tap(R.id.detail_pause);// resume
		waitFor(() -> activity.findViewById(R.id.btn_app_download).getVisibility() == View.VISIBLE);
		assertEquals("安装", text(R.id.btn_app_download));
		// After resuming, the file on disk must equal the served APK byte for byte.
		assertArrayEquals(servedApk(134), Files.readAllBytes(downloadFile(134).toPath()));
		tap(R.id.btn_app_download);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(downloadFile(134)), install.getData());

		// install() returns the launcher component. Pausing and resuming makes the activity check
		// the installed state again, which turns the button into 打开.
		ComponentName main = install("com.example.game34");
		controller.pause().resume();
		waitFor(() -> "打开".equals(text(R.id.btn_app_download)));
		tap(R.id.btn_app_download);
		assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
		AppDetailActivity first = activity;
		// opened again, the detail of the installed app offers 打开
		start(134);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_app_download).getVisibility());
		assertEquals("打开", text(R.id.btn_app_download));
		// The first activity is restored, so the two back buttons are tested on it.
		activity = first;

		tap(R.id.app_info_back_main);
		Intent back = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName(app, MainActivity.class), back.getComponent());
		// Going back to the main screen starts MainActivity with the extra detailapp set to
		// "detailapp".
		assertEquals("detailapp", back.getStringExtra("detailapp"));
		tap(R.id.ib_back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failedDownloadIsRetriedAndCancelled() throws Exception {
		start(134);
		File file = downloadFile(134);
		file.mkdirs();// the file cannot be written
		tap(R.id.btn_app_download);
		waitFor(() -> "重试".equals(text(R.id.detail_state)));
		tap(R.id.detail_pause);// retry: the partial file is deleted and the download starts again
		waitFor(() -> "暂停".equals(text(R.id.detail_state)) && file.isFile());
		// remove1 cancels the download: the download button returns, lv_detail is hidden, and the
		// download manager no longer knows id 134.
		tap(R.id.detail_remove1);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_app_download).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.lv_detail).getVisibility());
		assertFalse(DownloadService.getDownloadManager(activity).isExist(134));
	}

	@Test
	public void listStillSeesInstallsAfterDetailCloses() throws Exception {
		// The list row for 134 is found first. MainActivity is then stopped while the detail
		// downloads and installs.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		View root = main.get().getWindow().getDecorView();
		waitFor(() -> !findTexts(root, "丛林狙击").isEmpty());
		ListView list = listOf(findTexts(root, "丛林狙击").get(0));
		main.pause().stop();
		start(134);
		tap(R.id.btn_app_download);
		waitFor(() -> "安装".equals(text(R.id.btn_app_download)));
		install("com.example.game34");
		tap(R.id.ib_back);
		main.restart().start().resume();
		// The detail is destroyed before MainActivity's next pause and resume. That resume alone
		// must bring the row to 打开.
		controller.pause().stop().destroy();
		main.pause().resume();
		waitFor(() -> "打开".equals(((TextView) row(list, "丛林狙击").findViewById(R.id.download_btn)).getText().toString()));
	}
}
