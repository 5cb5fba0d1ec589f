package com.misarel.gsp.android.payment.exception;

import com.misarel.gsp.android.exception.GspException;

/**
 * Thrown when a store resource of a transaction (inventory, a product) cannot be found.
 */
public class GspTransactionResourceNotFoundException extends GspException {

	private static final long serialVersionUID = 1L;

	public GspTransactionResourceNotFoundException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, so its stack trace reaches the logs.
	 */
	public GspTransactionResourceNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
