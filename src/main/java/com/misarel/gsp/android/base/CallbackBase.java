package com.misarel.gsp.android.base;

/**
 * Answer of an asynchronous SDK call: the data, or an error code with its message.
 */
public interface CallbackBase<T> {

	void onSuccess(T data);

	/**
	 * resultCode gives the kind of failure; message is a readable detail.
	 */
	void onError(GspErrorCode resultCode, String message);
}
