/*
 * Checks that DownloadManager's list outlives its instance. One finished and one interrupted
 * download are saved with backupDownloadInfoList. A second manager on the same context must
 * restore both with their states, and find a download by package name only once it is finished. It
 * must resume only the unfinished download, to the served bytes, and forget a removed entry in
 * what it saves.
 */
package com.valnedor.business;

import android.content.Context;

import com.lidroid.xutils.http.HttpHandler;
import com.valnedor.DownloadTestSupport;
import com.valnedor.model.DownloadInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The download manager's rules: its list kept across a restart, resume all, lookups, remove. */
public class DownloadManagerTest extends DownloadTestSupport {

	@Test
	public void listKeptAcrossRestart() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DownloadManager manager = DownloadService.getDownloadManager(context);
		DownloadInfo done = newDownload(133);
		manager.addNewDownload(done, true, false, null);
		waitFor(() -> done.getState() == HttpHandler.State.SUCCESS);
		DownloadInfo running = newDownload(134);
		manager.addNewDownload(running, true, false, null);
		waitFor(() -> running.getState() == HttpHandler.State.LOADING);
		// Saves while app 134 is still loading, so the saved entry holds a partial size.
		manager.backupDownloadInfoList();
		// Cancelling stands for the process ending, so no thread keeps writing the file after the
		// save.
		running.getHandler().cancel();// the process ends

		DownloadManager restarted = new DownloadManager(context);
		assertEquals(2, restarted.getDownloadInfoListCount());
		DownloadInfo doneAgain = restarted.getDownloadInfoByPackageName("com.example.game33");
		assertEquals(133, doneAgain.getId());
		assertEquals(HttpHandler.State.SUCCESS, doneAgain.getState());
		// Index 1 follows the order in which the downloads were added.
		DownloadInfo paused = restarted.getDownloadInfo(1);
		assertEquals(134, paused.getId());
		assertEquals("丛林狙击", paused.getAppName());
		// An interrupted download comes back as CANCELLED, which is shown as paused.
		assertEquals(HttpHandler.State.CANCELLED, paused.getState());
		assertTrue(paused.getCurrentSize() > 0);
		// The package-name lookup gives null while the download is unfinished; after it completes,
		// it returns the same object.
		assertNull(restarted.getDownloadInfoByPackageName("com.example.game34"));

		restarted.resumeAllDownload();// only the unfinished one
		// The finished download gets no handler, so it is not downloaded again.
		assertNull(doneAgain.getHandler());
		waitFor(() -> paused.getState() == HttpHandler.State.SUCCESS);
		// Byte equality with the served APK shows the resumed file is complete.
		assertArrayEquals(servedApk(134), Files.readAllBytes(downloadFile(134).toPath()));
		assertSame(paused, restarted.getDownloadInfoByPackageName("com.example.game34"));

		restarted.removeDownload(paused);
		assertFalse(restarted.isExist(134));
		assertNull(restarted.getDownloadInfoByPackageName("com.example.game34"));
		// A third manager confirms that the removal reached the saved list.
		assertFalse(new DownloadManager(context).isExist(134));
	}
}
