/*
 * Checks which prefix getLoadUrl and getBitmapUrl put before a server path, and that checkAPP and
 * openApp go by Robolectric's package manager.
 */
package com.valnedor.ui.utils;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.valnedor.StoreTestSupport;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The URLs made from the server's paths, and the installed-app check. */
public class CommonUtilsTest extends StoreTestSupport {

	@Test
	public void loadAndBitmapUrlsByPathKind() {
		String full = "http://appstore.example/admin/Uploads/img/logo1.png";
		assertEquals(full, CommonUtils.getLoadUrl(null, full));
		assertEquals("http://downloads.example/newapp/apps/download/com.example.game01.apk",
				CommonUtils.getLoadUrl(null, "/download/com.example.game01.apk"));
		assertEquals("http://appstore.example/admin/Uploads/img/logo1.png", CommonUtils.getLoadUrl(null, "/img/logo1.png"));
		assertNull(CommonUtils.getLoadUrl(null, null));

		assertEquals(full, CommonUtils.getBitmapUrl(null, full));
		// getBitmapUrl follows the same rules for paths without a leading slash.
		assertEquals("http://downloads.example/newapp/apps/download/a.png", CommonUtils.getBitmapUrl(null, "download/a.png"));
		assertEquals("http://appstore.example/admin/Uploads/img/logo1.png", CommonUtils.getBitmapUrl(null, "img/logo1.png"));
	}

	@Test
	public void checkAppFindsOnlyInstalledPackages() {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.game07";
		// Only the package info is registered, with no launcher activity.
		shadowOf(app.getPackageManager()).installPackage(info);
		assertTrue(CommonUtils.checkAPP(app, "com.example.game07"));
		assertFalse(CommonUtils.checkAPP(app, "com.example.game08"));
		assertFalse(CommonUtils.checkAPP(app, null));
		// Both null and an empty package name give false instead of throwing.
		assertFalse(CommonUtils.checkAPP(app, ""));
		// an app that is gone, or has no launcher activity, is not opened
		CommonUtils.openApp(app, "com.example.game07");
		CommonUtils.openApp(app, "com.example.game08");
		// One null check covers both calls, so neither the installed app without a launcher nor
		// the missing app starts anything.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
