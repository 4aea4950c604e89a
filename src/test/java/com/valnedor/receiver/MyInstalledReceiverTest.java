/*
 * Tests that a package-added broadcast saves a finished download into the install records. The
 * download is first run to SUCCESS through the download manager. An added package that matches no
 * download saves nothing. The matching package then saves exactly one record, copied from the
 * download.
 */
package com.valnedor.receiver;

import com.lidroid.xutils.http.HttpHandler;
import com.valnedor.DownloadTestSupport;
import com.valnedor.business.DownloadService;
import com.valnedor.business.InstallInfoDao;
import com.valnedor.model.DownloadInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

/** The package-added broadcast records the installed download in install.db. */
public class MyInstalledReceiverTest extends DownloadTestSupport {

	@Test
	public void savesTheDownloadOfTheAddedPackage() throws Exception {
		DownloadInfo info = newDownload(133);
		DownloadService.getDownloadManager(RuntimeEnvironment.getApplication()).addNewDownload(info, true, false, null);
		// The download must be complete before the broadcast, so the receiver has a finished
		// record to copy.
		waitFor(() -> info.getState() == HttpHandler.State.SUCCESS);

		packageAdded("com.example.other");// no download: nothing saved
		assertEquals(0, new InstallInfoDao().queryAllDownloadInfo().size());

		// This package belongs to download 133, as the saved package name below confirms.
		packageAdded("com.example.game33");
		List<DownloadInfo> saved = new InstallInfoDao().queryAllDownloadInfo();
		assertEquals(1, saved.size());
		assertEquals(133, saved.get(0).getId());
		assertEquals("钢铁雄心", saved.get(0).getAppName());
		assertEquals("com.example.game33", saved.get(0).getPackageName());
		// The saved path points at the downloaded file.
		assertEquals(downloadFile(133).getPath(), saved.get(0).getPath());
	}
}
