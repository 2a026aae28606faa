// Stand-in for the WeChat open SDK's shared message (com.tencent.mm.sdk.openapi.WXMediaMessage):
// a media object (a web page here) with title, description and thumbnail bytes.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

	/** What a message carries; WXWebpageObject is the one kind the app sends. */
	public interface IMediaObject {
	}

	public IMediaObject mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	/**
	 * This is the only constructor here. The WeChat SDK also has a no-argument one, and a
	 * setThumbImage(Bitmap) that fills thumbData from a bitmap; this stub has neither.
	 */
	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
