/*
 * Reports a payment outcome by building a track URL from the host, a fixed path and the app id,
 * then firing a background GET with the caller's query. The reply never reaches the caller and is
 * only logged.
 */
package com.misarel.gsp.android.payment.dc;

import android.app.Activity;
import android.util.Log;

import com.misarel.gsp.android.base.net.http.HttpCallback;
import com.misarel.gsp.android.base.net.http.HttpUtil;

/**
 * Reports payment outcomes to the payment server's track address.
 */
public class PaymentTrack {

    private static final String LOG_TAG = PaymentTrack.class.getName();

    private final Activity activity;
    private final String host;
    private final String appId;

    public PaymentTrack(Activity activity, String host, String appId) {
        this.activity = activity;
        this.host = host;
        this.appId = appId;
    }

    /**
     * Sends the query (already URL-encoded) in the background; the answer is only logged.
     */
    public void dc(String query) {
        // host is joined without a separator, so it must end with a slash; with appId 1042 and
        // query a=1 the URL ends in userpayment/53/1/track/1042?a=1.
        String url = host + "userpayment/53/1/track/" + appId + "?" + query;
        HttpUtil.asyncGet(activity, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                Log.i(LOG_TAG, "track sent: " + response);
            }

            @Override
            public void onError(int statusCode, String error, String response) {
                // A failure is only logged as a warning, and nothing is retried.
                Log.w(LOG_TAG, "track failed (" + statusCode + "): " + error);
            }
        }, url);
    }
}
