// Part of the stand-in for the Sina Weibo Android SDK: the HTTP calls that SsoHandler and the API
// classes make to the Weibo server stand-in, whose base URL is the System property
// sdk.stub.server (default http://localhost:8765).
package com.weibo.sdk.android.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

import com.weibo.sdk.android.WeiboException;

public final class WeiboHttp {

	/** Status and text of one reply. */
	public static final class Reply {
		public final int status;
		public final String body;

		Reply(int status, String body) {
			this.status = status;
			this.body = body;
		}

		public boolean isOk() {
			return status / 100 == 2;
		}
	}

	private WeiboHttp() {
	}

	public static String serverUrl() {
		return System.getProperty("sdk.stub.server", "http://localhost:8765");
	}

	/**
	 * GET serverUrl() + path with the given name/value pairs as the query string.
	 */
	public static Reply get(String path, String... params) throws IOException {
		HttpURLConnection conn = open(path + "?" + encode(params));
		try {
			conn.setRequestMethod("GET");
			return read(conn);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * POST the given name/value pairs form-encoded to serverUrl() + path.
	 */
	public static Reply post(String path, String... params) throws IOException {
		byte[] form = encode(params).getBytes("UTF-8");
		HttpURLConnection conn = open(path);
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			try {
				out.write(form);
			} finally {
				out.close();
			}
			return read(conn);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * The error of a failed reply: its "error" when it is such JSON, otherwise the reply text.
	 */
	public static WeiboException toException(Reply reply) {
		try {
			JSONObject obj = new JSONObject(reply.body);
			if (obj.has("error")) {
				return new WeiboException(obj.getString("error"));
			}
		} catch (Exception e) {
			// not JSON: fall through
		}
		return new WeiboException(reply.body);
	}

	private static HttpURLConnection open(String pathAndQuery) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl() + pathAndQuery)
				.openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		conn.setUseCaches(false);
		return conn;
	}

	private static Reply read(HttpURLConnection conn) throws IOException {
		int status = conn.getResponseCode();
		InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			try {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					bytes.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
		}
		return new Reply(status, new String(bytes.toByteArray(), "UTF-8"));
	}

	private static String encode(String... params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(params[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
		}
		return sb.toString();
	}
}
