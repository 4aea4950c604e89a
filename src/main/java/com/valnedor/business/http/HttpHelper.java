/*
 * Performs a blocking HTTP GET with HttpURLConnection and wraps a 200 response in an HttpResult.
 * The result's body is read lazily as UTF-8 and cached. Callers read it with getString, then call
 * close to disconnect.
 */
package com.valnedor.business.http;

import com.lidroid.xutils.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络请求
 */
public class HttpHelper {

	/**
	 * GET请求，失败时返回null
	 */
	public static HttpResult get(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any status other than 200 disconnects and returns null, the same as an I/O error.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return new HttpResult(conn);
			}
			conn.disconnect();
		} catch (IOException e) {
			LogUtils.e(e.toString());
		}
		return null;
	}

	public static class HttpResult {
		private HttpURLConnection conn;
		private String string;

		private HttpResult(HttpURLConnection conn) {
			this.conn = conn;
		}

		/**
		 * 以UTF-8读取响应内容，读取失败时返回null
		 */
		public String getString() {
			// The body is read on the first call and cached for later calls. A failed read is
			// logged and returns null.
			if (string == null) {
				try {
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					string = out.toString("UTF-8");
				} catch (IOException e) {
					LogUtils.e(e.toString());
				}
			}
			return string;
		}

		public void close() {
			conn.disconnect();
		}
	}
}
