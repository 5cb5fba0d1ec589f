package com.misarel.gsp.android.base.data;

/**
 * A server answer: the HTTP status, its reason phrase and the body.
 */
public class DataResult<T> {

	/**
	 * The HTTP status code, e.g. 200. data is null when the reply carried no body.
	 */
	private final int rcode;
	private final String message;
	private final T data;

	public DataResult(int rcode, String message, T data) {
		this.rcode = rcode;
		this.message = message;
		this.data = data;
	}

	public int getRcode() {
		return rcode;
	}

	public String getMessage() {
		return message;
	}

	public T getData() {
		return data;
	}
}
