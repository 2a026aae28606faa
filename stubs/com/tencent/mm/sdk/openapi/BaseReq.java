// Stand-in for the WeChat open SDK's request base class (com.tencent.mm.sdk.openapi.BaseReq).
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {

	/** Identifies the request, e.g. a type followed by the current milliseconds. */
	public String transaction;
}
