// Stand-in for the WeChat open SDK's "send a message to WeChat" request holder
// (com.tencent.mm.sdk.openapi.SendMessageToWX).
package com.tencent.mm.sdk.openapi;

public final class SendMessageToWX {

	private SendMessageToWX() {
	}

	/** A message for WeChat to share. */
	public static class Req extends BaseReq {

		public WXMediaMessage message;
	}
}
