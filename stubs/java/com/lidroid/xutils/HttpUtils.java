// Stand-in for xUtils 2, written for this project.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files in the background, at most three at a time, resuming a partial file on request.
 */
public class HttpUtils {
	private static final int TIMEOUT = 15000;
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, r -> {
		Thread t = new Thread(r, "HttpUtils");
		t.setDaemon(true);
		return t;
	});

	public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
			RequestCallBack<File> callback) {
		Download download = new Download(url, new File(target), autoResume, autoRename, callback);
		EXECUTOR.execute(download);
		return download;
	}

	private static class Download extends HttpHandler<File> implements Runnable {
		private final String url;
		private final File file;
		private final boolean autoResume;
		private final boolean autoRename;

		Download(String url, File file, boolean autoResume, boolean autoRename, RequestCallBack<File> callback) {
			super(callback);
			this.url = url;
			this.file = file;
			this.autoResume = autoResume;
			this.autoRename = autoRename;
		}

		@Override
		public void run() {
			if (isCancelled()) {
				return;
			}
			deliver(State.STARTED, () -> getRequestCallBack().onStart());
			HttpURLConnection conn = null;
			InputStream in = null;
			OutputStream out = null;
			try {
				File dir = file.getAbsoluteFile().getParentFile();
				dir.mkdirs();
				long existing = autoResume && file.exists() ? file.length() : 0;
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				if (existing > 0) {
					conn.setRequestProperty("Range", "bytes=" + existing + "-");
				}
				int code = conn.getResponseCode();
				if (code == 416 && existing > 0) {
					// the file was already whole when the download was paused
					succeed(conn, existing, existing);
					return;
				}
				if (code >= 300) {
					throw new IOException("HTTP " + code + " for " + url);
				}
				boolean append = code == 206;
				long current = append ? existing : 0;
				long total = current + conn.getContentLengthLong();
				in = conn.getInputStream();
				out = new FileOutputStream(file, append);
				byte[] buffer = new byte[8192];
				long last = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					if (isCancelled()) {
						return;
					}
					out.write(buffer, 0, n);
					current += n;
					long now = System.currentTimeMillis();
					// Progress goes out at most every 100 ms in this stub, whatever rate is set on
					// the RequestCallBack; xUtils 2 throttles by the callback's rate, 1000 ms by
					// default.
					if (now - last >= 100) {
						last = now;
						loading(total, current);
					}
				}
				out.close();
				succeed(conn, total, current);
			} catch (final Exception e) {
				final String msg = e.getMessage() != null ? e.getMessage() : e.toString();
				deliver(State.FAILURE, () -> getRequestCallBack().onFailure(e, msg));
			} finally {
				close(in);
				close(out);
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		private void loading(final long total, final long current) {
			deliver(State.LOADING, () -> getRequestCallBack().onLoading(total, current, false));
		}

		private void succeed(HttpURLConnection conn, long total, long current) {
			loading(Math.max(total, current), current);
			File result = file;
			String name = autoRename ? fileName(conn.getHeaderField("Content-Disposition")) : null;
			if (name != null) {
				File renamed = new File(file.getAbsoluteFile().getParentFile(), name);
				if (file.renameTo(renamed)) {
					result = renamed;
				}
			}
			final File done = result;
			deliver(State.SUCCESS, () -> getRequestCallBack().onSuccess(done));
		}

		/**
		 * The filename of a Content-Disposition header, or null.
		 */
		private static String fileName(String disposition) {
			if (disposition == null) {
				return null;
			}
			int start = disposition.indexOf("filename=");
			if (start < 0) {
				return null;
			}
			String name = disposition.substring(start + "filename=".length());
			int end = name.indexOf(';');
			if (end >= 0) {
				name = name.substring(0, end);
			}
			name = new File(name.trim().replace("\"", "")).getName();
			return name.isEmpty() ? null : name;
		}

		private static void close(Closeable c) {
			if (c != null) {
				try {
					c.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}
