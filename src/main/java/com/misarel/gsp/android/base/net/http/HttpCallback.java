package com.misarel.gsp.android.base.net.http;

import ch.boye.httpclientandroidlib.HttpStatus;

/**
 * Answer of HttpUtil's asynchronous calls, on the UI thread. HttpUtil reports every reply with its
 * status and every exception with the status seen so far; a 200 reply reaches onSuccess(String),
 * anything else onError.
 */
public abstract class HttpCallback {

	public abstract void onSuccess(String response);

	public abstract void onError(int statusCode, String error, String response);

	/**
	 * Only 200 counts as success; 201 or 204 go to onError together with the body.
	 */
	public void onSuccess(int code, String content) {
		if (code == HttpStatus.SC_OK) {
			onSuccess(content);
		} else {
			onError(code, "response code is " + code, content);
		}
	}

	public void onFail(int code, Exception e) {
		// valueOf turns a null exception message into the text "null".
		onError(code, String.valueOf(e.getMessage()), null);
	}
}
