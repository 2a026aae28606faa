// Stand-in for the Qiniu cloud storage SDK's upload client (com.qiniu.qbox.up.UpClient): files go
// to the upload server stand-in's POST /sdk/qiniu/upload (base URL: System property
// sdk.stub.server, default http://localhost:8765), which serves them afterwards under the
// collect base URL plus the key.
package com.qiniu.qbox.up;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import com.qiniu.qbox.auth.CallRet;

public final class UpClient {

	private UpClient() {
	}

	/**
	 * Uploads localFile as key into bucket with the given upload token, synchronously (callers are
	 * already on a background thread). The reply's hash is in the result; a failure to read the
	 * file or reach the server is kept as the result's exception. optParams (mimeType, customMeta,
	 * callbackParms) are not used by the stand-in's upload endpoint: the body is sent as
	 * application/octet-stream.
	 */
	public static PutFileRet putFile(String token, String bucket, String key, String localFile,
			Map<String, Object> optParams) throws Exception {
		return new PutFileRet(upload(token, bucket, key, localFile));
	}

	private static CallRet upload(String token, String bucket, String key, String localFile) {
		try {
			String server = System.getProperty("sdk.stub.server", "http://localhost:8765");
			URL url = new URL(server + "/sdk/qiniu/upload?token=" + URLEncoder.encode(token, "UTF-8")
					+ "&bucket=" + URLEncoder.encode(bucket, "UTF-8")
					+ "&key=" + URLEncoder.encode(key, "UTF-8"));
			File file = new File(localFile);
			InputStream fileIn = new FileInputStream(file);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			try {
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(60000);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				OutputStream out = conn.getOutputStream();
				try {
					copy(fileIn, out);
				} finally {
					out.close();
				}
				int status = conn.getResponseCode();
				InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				if (in != null) {
					try {
						copy(in, reply);
					} finally {
						in.close();
					}
				}
				return new CallRet(status, new String(reply.toByteArray(), "UTF-8"));
			} finally {
				fileIn.close();
				conn.disconnect();
			}
		} catch (IOException e) {
			return new CallRet(0, e);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}
