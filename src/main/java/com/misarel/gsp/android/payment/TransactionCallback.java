package com.misarel.gsp.android.payment;

import com.misarel.gsp.android.base.GspErrorCode;

/**
 * Outcome of a payment transaction, as a channel reports it.
 */
public interface TransactionCallback {

    /** The order was paid and delivered. */
    void onSuccess(String orderId);

    /** The order is paid but not finished yet (e.g. an earlier purchase being completed). */
    void onPending(String orderId);

    /**
     * The payment did not complete. Web page failures always arrive as GspErrorCode.UNKNOWN with
     * the page's message.
     */
    void onFailed(GspErrorCode errorCode, String message);

    /** The user left the payment before it finished. */
    void onAbort(String orderId);
}
