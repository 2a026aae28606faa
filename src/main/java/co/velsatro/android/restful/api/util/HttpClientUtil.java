/*
 * Sends the app's form-encoded GET and POST requests and streams file downloads over
 * HttpURLConnection. Both text methods encode their map with encodeParams, open a connection
 * through open with fixed timeouts and caching off, and read the reply with readReply. Any
 * IOException, including one from a malformed URL, becomes ApiConstant.CONNECTION_FAIL, and the
 * connection is disconnected in finally. downloadFile instead deletes a partial file and throws.
 */
package co.velsatro.android.restful.api.util;

import android.content.Context;

import co.velsatro.android.constants.ApiConstant;
import co.velsatro.android.service.DownProgressDelegate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP over HttpURLConnection. Text requests return the reply body as UTF-8 text, or
 * ApiConstant.CONNECTION_FAIL when no 2xx reply could be read.
 */
public class HttpClientUtil {
	/**
	 * Waits in milliseconds: 10 s to connect and 20 s per read. A stalled server surfaces as an
	 * IOException and so as CONNECTION_FAIL.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;
	private static final String CHARSET = "UTF-8";

	/**
	 * GET with the parameters appended as a URL-encoded query string.
	 */
	public static String doGet(String url, Map<String, String> params) {
		String query = encodeParams(params);
		if (query.length() > 0) {
			// A URL that already has a query gets '&' instead of a second '?'. An empty or null
			// map leaves the URL unchanged.
			url = url + (url.indexOf('?') == -1 ? "?" : "&") + query;
		}
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			conn.setRequestMethod("GET");
			return readReply(conn);
		} catch (IOException e) {
			return ApiConstant.CONNECTION_FAIL;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * POST with the parameters as an application/x-www-form-urlencoded body.
	 */
	public static String doPost(String url, Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			// The body is encoded before connecting so its exact byte count is known for
			// fixed-length streaming, which requires exactly that many bytes to be written.
			byte[] body = encodeParams(params).getBytes(CHARSET);
			conn = open(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			return readReply(conn);
		} catch (IOException e) {
			return ApiConstant.CONNECTION_FAIL;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Downloads url into toFile, telling the delegate (when given) the total size and the bytes
	 * done so far. On any failure toFile is deleted and an IllegalStateException is thrown, which
	 * the image and audio caches catch to count the load as failed.
	 */
	public static void downloadFile(String url, File toFile,
			DownProgressDelegate delegate, Context context) {
		HttpURLConnection conn = null;
		OutputStream out = null;
		boolean done = false;
		try {
			conn = open(url);
			conn.setRequestMethod("GET");
			int code = conn.getResponseCode();
			// A non-2xx status is raised as an IOException so it takes the same cleanup path as a
			// network error.
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code);
			}
			// getContentLength is -1 when the server sends no length; the delegate then gets no
			// maximum.
			int total = conn.getContentLength();
			if (delegate != null && total >= 0) {
				delegate.setMax(total);
			}
			File parent = toFile.getParentFile();
			if (parent != null && !parent.exists()) {
				// If the folder still does not exist, the FileOutputStream below throws
				// FileNotFoundException, an IOException, and the download counts as failed.
				parent.mkdirs();
			}
			InputStream in = conn.getInputStream();
			try {
				out = new FileOutputStream(toFile);
				byte[] buf = new byte[8192];
				int progress = 0;
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					progress += n;
					if (delegate != null) {
						// progress is cumulative, for example 8192 and then 16384 after two full
						// reads.
						delegate.setProgress(progress);
					}
				}
				out.close();
				// Setting the stream to null marks it closed, so the finally block does not close
				// it a second time.
				out = null;
				// A known length must be met exactly. Content-Length 5000 with the stream ending
				// at 4096 bytes leaves done false, so the file is deleted and the method throws.
				done = total < 0 || progress == total;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			done = false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
			if (!done) {
				toFile.delete();
			}
		}
		if (!done) {
			// Thrown after the finally block, so it is outside the IOException catch and reaches
			// the caller.
			throw new IllegalStateException("download failed: " + url);
		}
	}

	/**
	 * Joins the parameters as name=value pairs, both URL-encoded in UTF-8; null values are sent
	 * as empty strings.
	 */
	public static String encodeParams(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		// Null gives an empty string, which doGet treats as no query and doPost as an empty body.
		if (params == null) {
			return "";
		}
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				String value = e.getValue() == null ? "" : e.getValue();
				// URLEncoder writes a space as '+' and escapes '&' and '=', so "a b&c" becomes
				// "a+b%26c".
				sb.append(URLEncoder.encode(e.getKey(), CHARSET)).append('=')
						.append(URLEncoder.encode(value, CHARSET));
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		// With caching off, repeated list queries always reach the server.
		conn.setUseCaches(false);
		conn.setRequestProperty("Accept-Charset", CHARSET);
		return conn;
	}

	private static String readReply(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		if (code < 200 || code >= 300) {
			// The error body is not read, so callers see the same CONNECTION_FAIL for every
			// non-2xx status.
			return ApiConstant.CONNECTION_FAIL;
		}
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bytes.write(buf, 0, n);
			}
			// Bytes are collected first and decoded once, so a multi-byte UTF-8 character split
			// across two reads is decoded whole.
			return new String(bytes.toByteArray(), CHARSET);
		} finally {
			in.close();
		}
	}
}
