/*
 * Tests the download button of a list row on the handpick list that MainActivity shows at start.
 * The row for app 134 is looked up again on each access. Its text and background colour follow
 * each state: 下载, a percentage while running, 继续 when paused, 安装 when done, 打开 once installed, and
 * 重试 after a failure. The test also checks the install intent and the server's download count.
 */
package com.valnedor.ui.handpick;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.valnedor.DownloadTestSupport;
import com.valnedor.MainActivity;
import com.valnedor.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import example.store.StoreServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download button of a list row, on the handpick list as MainActivity starts it. */
public class RowDownloadButtonTest extends DownloadTestSupport {

	private static final String TITLE = "丛林狙击";// 134, first of the hot list
	private View root;
	private ListView list;

	/**
	 * The row is looked up again on every call, because the list can rebuild its row views between
	 * steps.
	 */
	private Button button() {
		return (Button) row(list, TITLE).findViewById(R.id.download_btn);
	}

	private String text() {
		return button().getText().toString();
	}

	/**
	 * Idling the main looper applies the click's posted updates before the next assertion.
	 */
	private void tap() {
		button().performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks the text and the background colour. The background must be a ColorDrawable whose
	 * colour equals the given resource colour.
	 */
	private void assertButton(String text, int color) {
		assertEquals(text, text());
		assertEquals(RuntimeEnvironment.getApplication().getResources().getColor(color),
				((ColorDrawable) button().getBackground()).getColor());
	}

	/**
	 * Waits until the row title appears, then keeps the decor view and the list that holds the
	 * row.
	 */
	private ActivityController<MainActivity> start() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		root = controller.get().getWindow().getDecorView();
		waitFor(() -> !findTexts(root, TITLE).isEmpty());
		list = listOf(findTexts(root, TITLE).get(0));
		return controller;
	}

	@Test
	public void downloadPauseResumeInstallOpen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<MainActivity> controller = start();
		assertButton("下载", R.color.orange);
		long downNum = StoreServer.downNum(134);
		File file = downloadFile(134);

		tap();
		// The pattern matches 1% to 99%, so the download is running but not finished when it is
		// paused.
		waitFor(() -> text().matches("[1-9]\\d?%"));
		assertButton(text(), R.color.gray);
		tap();// pause
		assertButton("继续", R.color.gray);
		Thread.sleep(600);// a running download would be done by now
		// The server counts the download once it starts, even though it was paused.
		waitFor(() -> StoreServer.downNum(134) == downNum + 1);
		// While paused, the file holds only part of the APK.
		assertTrue(file.length() < servedApk(134).length);
		assertButton("继续", R.color.gray);

		tap();// resume
		waitFor(() -> "安装".equals(text()));
		assertButton("安装", R.color.green_yellow);
		assertArrayEquals(servedApk(134), Files.readAllBytes(file.toPath()));
		// Resuming does not count a second download.
		assertEquals(downNum + 1, StoreServer.downNum(134));

		tap();// install
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(file), install.getData());
		// The install intent views the file with the APK MIME type.
		assertEquals("application/vnd.android.package-archive", install.getType());

		// Pausing and resuming MainActivity makes the row check the installed state again.
		ComponentName main = install("com.example.game34");
		controller.pause().resume();
		waitFor(() -> "打开".equals(text()));
		assertButton("打开", R.color.blue);
		tap();
		assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
	}

	@Test
	public void failedDownloadIsRetried() throws Exception {
		start();
		File file = downloadFile(134);
		file.mkdirs();// the file cannot be written
		tap();
		waitFor(() -> "重试".equals(text()));
		assertButton("重试", R.color.gray);
		tap();// retry: the partial file is deleted and the download starts again
		waitFor(() -> "安装".equals(text()));
		assertArrayEquals(servedApk(134), Files.readAllBytes(file.toPath()));
	}
}
