package com.misarel.gsp.android.exception;

/**
 * The SDK's checked exception: bad arguments, a missing module config, a server that refused.
 */
public class GspException extends Exception {

	private static final long serialVersionUID = 1L;

	public GspException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure, such as a channel class that could not be loaded.
	 */
	public GspException(String message, Throwable cause) {
		super(message, cause);
	}
}
