package com.misarel.gsp.android.payment.exception;

import com.misarel.gsp.android.exception.GspException;

/**
 * Thrown by a payment channel for a call that the channel does not offer.
 */
public class GspNotSupportMethodException extends GspException {

	private static final long serialVersionUID = 1L;

	/**
	 * Takes only a message; no cause can be attached.
	 */
	public GspNotSupportMethodException(String message) {
		super(message);
	}
}
