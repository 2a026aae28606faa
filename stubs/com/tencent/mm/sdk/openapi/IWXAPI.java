// Stand-in for the WeChat open SDK's API handle (com.tencent.mm.sdk.openapi.IWXAPI); the one
// implementation, made by WXAPIFactory, plays an installed WeChat backed by the server stand-in.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	/** Keeps appId as the app that sends; true when registered. */
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();

	/** The API level of the installed WeChat (positive). */
	int getWXAppSupportAPI();

	/** Hands req to WeChat; true when it was handed on. */
	boolean sendReq(BaseReq req);
}
