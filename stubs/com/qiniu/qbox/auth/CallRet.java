// Stand-in for the Qiniu cloud storage SDK's call result (com.qiniu.qbox.auth.CallRet), the base
// of the committed PutFileRet and PutAuthRet: the HTTP status and reply text of a call, or the
// exception that ended it.
package com.qiniu.qbox.auth;

public class CallRet {

	protected int statusCode;
	protected String response;
	protected Exception exception;

	public CallRet(int statusCode, String response) {
		this.statusCode = statusCode;
		this.response = response;
	}

	public CallRet(int statusCode, Exception e) {
		this.statusCode = statusCode;
		this.exception = e;
	}

	public CallRet(CallRet ret) {
		this.statusCode = ret.statusCode;
		this.response = ret.response;
		this.exception = ret.exception;
	}

	/** A 2xx status and no exception. */
	public boolean ok() {
		return statusCode / 100 == 2 && exception == null;
	}

	public String getResponse() {
		return response;
	}
}
