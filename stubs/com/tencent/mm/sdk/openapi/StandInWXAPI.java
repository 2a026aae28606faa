// Part of the stand-in for the WeChat open SDK: the IWXAPI that WXAPIFactory hands out. It plays an
// installed WeChat: sendReq passes the message to the server stand-in's POST /sdk/wechat/sendReq
// (base URL: System property sdk.stub.server, default http://localhost:8765), which keeps it.
package com.tencent.mm.sdk.openapi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import android.util.Base64;
import android.util.Log;

final class StandInWXAPI implements IWXAPI {

	private static final String TAG = "IWXAPI";
	/** The API level the played WeChat reports. */
	private static final int SUPPORT_API = 1;

	private volatile String appId;

	StandInWXAPI(String appId) {
		this.appId = appId;
	}

	@Override
	public boolean registerApp(String appId) {
		this.appId = appId;
		return true;
	}

	@Override
	public boolean isWXAppInstalled() {
		// Always true here, whatever is installed, whereas the SDK's own method checks the device
		// for the WeChat app.
		return true;
	}

	@Override
	public boolean isWXAppSupportAPI() {
		return true;
	}

	@Override
	public int getWXAppSupportAPI() {
		return SUPPORT_API;
	}

	/**
	 * Sends a SendMessageToWX.Req on a background thread and returns true; any other request is
	 * not understood and gives false.
	 */
	@Override
	public boolean sendReq(BaseReq req) {
		if (!(req instanceof SendMessageToWX.Req)) {
			return false;
		}
		WXMediaMessage message = ((SendMessageToWX.Req) req).message;
		String webpageUrl = "";
		String title = "";
		String description = "";
		String thumb = "";
		if (message != null) {
			if (message.mediaObject instanceof WXWebpageObject) {
				webpageUrl = ((WXWebpageObject) message.mediaObject).webpageUrl;
			}
			title = message.title;
			description = message.description;
			if (message.thumbData != null) {
				thumb = Base64.encodeToString(message.thumbData, Base64.NO_WRAP);
			}
		}
		final String[] params = { "app_id", appId, "transaction", req.transaction, "title", title,
				"description", description, "webpage_url", webpageUrl, "thumb", thumb };
		Thread thread = new Thread("IWXAPI sendReq") {
			@Override
			public void run() {
				try {
					int status = post("/sdk/wechat/sendReq", params);
					Log.i(TAG, "sendReq " + params[3] + " -> " + status);
				} catch (IOException e) {
					Log.w(TAG, "sendReq " + params[3] + " failed", e);
				}
			}
		};
		thread.setDaemon(true);
		// True comes back before the post is sent, and a failed post is only logged, whereas the
		// SDK's sendReq hands the request to the WeChat app.
		thread.start();
		return true;
	}

	private static int post(String path, String[] params) throws IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
		}
		byte[] body = form.toString().getBytes("UTF-8");
		String server = System.getProperty("sdk.stub.server", "http://localhost:8765");
		HttpURLConnection conn = (HttpURLConnection) new URL(server + path).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			int status = conn.getResponseCode();
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in != null) {
				byte[] buf = new byte[1024];
				while (in.read(buf) != -1) {
					// drain the reply so the server sees it read
				}
				in.close();
			}
			return status;
		} finally {
			conn.disconnect();
		}
	}
}
