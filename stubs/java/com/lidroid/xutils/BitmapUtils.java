// Stand-in for xUtils 2, written for this project.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.lidroid.xutils.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs into ImageViews in the background, keeping the fetched bytes in a disk cache folder.
 */
public class BitmapUtils {
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, r -> {
		Thread t = new Thread(r, "BitmapUtils");
		t.setDaemon(true);
		return t;
	});
	/**
	 * The last url asked for each view; only touched on the main thread.
	 */
	private static final Map<ImageView, String> CURRENT_URLS = new WeakHashMap<ImageView, String>();

	private final File cacheDir;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private int loadingImage;
	private int failedImage;
	private int timeout = 15000;
	private int maxWidth;
	private int maxHeight;

	public BitmapUtils(Context context, String diskCachePath) {
		cacheDir = new File(diskCachePath);
	}

	public void configDefaultLoadingImage(int resId) {
		loadingImage = resId;
	}

	public void configDefaultLoadFailedImage(int resId) {
		failedImage = resId;
	}

	public void configDefaultConnectTimeout(int millis) {
		timeout = millis;
	}

	public void configDefaultBitmapMaxSize(int maxWidth, int maxHeight) {
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	/**
	 * This stub keeps no in-memory cache, so each display call reads the disk file or the network
	 * and decodes again; xUtils 2 BitmapUtils looks in its memory cache first.
	 */
	public void display(final ImageView view, final String url) {
		CURRENT_URLS.put(view, url);
		if (loadingImage != 0) {
			view.setImageResource(loadingImage);
		}
		final int failed = failedImage;
		if (url == null) {
			if (failed != 0) {
				view.setImageResource(failed);
			}
			return;
		}
		final int connectTimeout = timeout;
		final int width = maxWidth;
		final int height = maxHeight;
		EXECUTOR.execute(() -> {
			Bitmap bitmap = null;
			try {
				bitmap = decode(load(url, connectTimeout), width, height);
			} catch (Exception e) {
				LogUtils.e("cannot load " + url, e);
			}
			final Bitmap result = bitmap;
			mainHandler.post(() -> {
				if (!url.equals(CURRENT_URLS.get(view))) {
					return;
				}
				if (result != null) {
					view.setImageBitmap(result);
				} else if (failed != 0) {
					view.setImageResource(failed);
				}
			});
		});
	}

	/**
	 * The bytes of the url, from the cache folder if there, else fetched and written there.
	 */
	private byte[] load(String url, int connectTimeout) throws Exception {
		cacheDir.mkdirs();
		String name = new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))).toString(16);
		File file = new File(cacheDir, name);
		if (file.length() > 0) {
			return readAll(new FileInputStream(file));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		byte[] data;
		try {
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(connectTimeout);
			int code = conn.getResponseCode();
			if (code >= 300) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			data = readAll(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
		// written aside and renamed, so another thread never reads a half-written file
		File tmp = new File(cacheDir, name + "." + Thread.currentThread().getId() + ".tmp");
		OutputStream out = new FileOutputStream(tmp);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		tmp.renameTo(file);
		return data;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Decodes the bytes, halving the size until it fits width x height when those are set.
	 */
	private static Bitmap decode(byte[] data, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (width > 0 && height > 0) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sample = 1;
			while (options.outWidth / sample > width || options.outHeight / sample > height) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
