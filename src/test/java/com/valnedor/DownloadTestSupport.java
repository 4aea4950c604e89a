package com.valnedor;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.valnedor.business.http.HttpHelper;
import com.valnedor.model.AppInfo;
import com.valnedor.model.DownloadInfo;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/** Base of the download tests: the host's installer and launcher, and the served APKs. */
public abstract class DownloadTestSupport extends StoreTestSupport {

	/** The row of list showing text, or null (findTexts also sees the recycled rows). */
	public static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (!findTexts(list.getChildAt(i), text).isEmpty()) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The list a view is in. */
	public static ListView listOf(View v) {
		return v instanceof ListView ? (ListView) v : listOf((View) v.getParent());
	}

	/** A new download of app id, with the store's data of the app, as the lists make it. */
	public static DownloadInfo newDownload(long id) {
		String json = HttpHelper.get("http://appstore.example/admin/index.php/App/Api/game_info/id/" + id).getString();
		return DownloadInfo.clone(new Gson().fromJson(json, AppInfo.class));
	}

	/** Where app id's download goes. */
	public static File downloadFile(long id) {
		return new File(Environment.getExternalStorageDirectory(), "guowan/download/" + id + ".apk");
	}

	/** The APK the store serves for app id. */
	public static byte[] servedApk(long id) throws Exception {
		return Files.readAllBytes(new File(String.format("stubs/store/files/download/com.example.game%02d.apk", id - 100)).toPath());
	}

	/**
	 * The installer's work: the package with a launcher activity in the package manager, then the
	 * package-added broadcast. Robolectric registers the manifest's receivers without their data
	 * scheme, so sendBroadcast would miss them; the broadcast goes to the receivers the package
	 * manager resolves from the manifest instead.
	 */
	public static ComponentName install(String pkg) throws Exception {
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
		packageAdded(pkg);
		return main;
	}

	public static void packageAdded(String pkg) throws Exception {
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
		for (ResolveInfo r : RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(added, 0)) {
			BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance();
			receiver.onReceive(RuntimeEnvironment.getApplication(), added);
		}
	}
}
