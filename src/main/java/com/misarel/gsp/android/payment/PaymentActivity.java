/*
 * Runs one payment screen at a time, set up through static entry points and ended by its own life
 * cycle. The static setters and start methods fill shared static state that onCreate partly copies
 * into the new instance. A page opened through openPage carries a signed URL in the intent;
 * startSDKActivity carries none and relies on the start callback instead. The callbackOn methods
 * report to the shared TransactionCallback, and all but pending finish the showing activity. The
 * outcome field lets the first success, failure or abort win: later page results are dropped, and
 * a page destroyed with no outcome reports an abort.
 */
package com.misarel.gsp.android.payment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.base.crypto.SecretUtils;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.channel.Channel;

import java.util.Map;
import java.util.TreeMap;

/**
 * Hosts a payment: either a channel's own flow (startSDKActivity) or a web payment page
 * (showWebViewActivity). Activity results and the life cycle go to the channel; the outcome
 * goes to the TransactionCallback set with setCallback.
 *
 * A web page reports its outcome by calling GspPayment.onResult(result, orderId, message) with
 * result one of success, pending, failed, abort. Leaving the page before any outcome is an abort.
 */
public class PaymentActivity extends Activity {

    private static final String LOG_TAG = PaymentActivity.class.getName();
    /** Name of the page's JavaScript bridge. */
    public static final String JS_BRIDGE = "GspPayment";
    /** Page used when a channel asks for the default page (path under the given host). */
    public static final String DEFAULT_PAGE = "view/tw_m_paycenter.jsp";
    /**
     * Intent extra holding the signed page URL; whether onCreate finds it decides between page
     * mode and channel-flow mode.
     */
    private static final String EXTRA_URL = "gsp_payment_url";

    /**
     * NONE means nothing was reported since the last start, PENDING means only onPending was
     * reported, and DONE means success, failure or abort was reported.
     */
    private static final int OUTCOME_NONE = 0;
    private static final int OUTCOME_PENDING = 1;
    private static final int OUTCOME_DONE = 2;

    /** The activity showing now, null when none. */
    public static PaymentActivity mActivity;

    /**
     * These are filled before the activity exists; channel and startCallback are copied in
     * onCreate, while callback and outcome are read each time an outcome arrives, so they are
     * shared by whatever activity is running.
     */
    private static String appSecretKey;
    private static TransactionCallback callback;
    private static Channel channel;
    private static PaymentStartActivityCallback startCallback;
    /** What reached the callback since the last start. */
    private static int outcome = OUTCOME_NONE;

    /**
     * Hooks for a channel's own flow: onCreate hands over the activity, and onStop and onDestroy
     * follow the activity's own.
     */
    public interface PaymentStartActivityCallback {
        void onCreate(PaymentActivity activity);

        void onStop();

        void onDestroy();
    }

    /**
     * Copied from the statics in onCreate; mStartCallback stays null in page mode and mWebView
     * stays null in channel-flow mode.
     */
    private Channel mChannel;
    private PaymentStartActivityCallback mStartCallback;
    private WebView mWebView;
    private ProgressDialog mLoading;

    public static void setAppSecretKey(String secret) {
        appSecretKey = secret;
    }

    /**
     * The callback is read anew at each outcome, so replacing it mid-payment changes who hears the
     * rest.
     */
    public static void setCallback(TransactionCallback cb) {
        callback = cb;
    }

    public static void setChannel(Channel ch) {
        channel = ch;
    }

    /**
     * Starts the activity for a channel's own flow; startCallback hears its onCreate, onStop and
     * onDestroy.
     */
    public static void startSDKActivity(Context context, Channel ch, PaymentStartActivityCallback cb) {
        // Clears the previous run's outcome so that pending and abort tracking start fresh for
        // this run.
        channel = ch;
        startCallback = cb;
        outcome = OUTCOME_NONE;
        // No URL extra is set, so onCreate takes channel-flow mode.
        Intent intent = new Intent(context, PaymentActivity.class);
        context.startActivity(intent);
    }

    /** Shows the page at url itself. */
    public static void showWebViewActivity(String url, Map<String, String> params, String appId,
            String userId, Activity activity) throws GspException {
        openPage(url, params, appId, userId, activity);
    }

    /** Shows host plus the default page when useDefaultPage is set, else the url itself. */
    public static void showWebViewActivity(String host, Map<String, String> params, String appId,
            String userId, Activity activity, boolean useDefaultPage) throws GspException {
        // The page path is appended with no separator, so host must end with a slash for the
        // default page to join correctly.
        openPage(useDefaultPage ? host + DEFAULT_PAGE : host, params, appId, userId, activity);
    }

    /** Shows host plus urlPath. */
    public static void showWebViewActivity(String host, Map<String, String> params, String appId,
            String userId, Activity activity, String urlPath) throws GspException {
        // urlPath is appended as given, with no separator added.
        openPage(host + urlPath, params, appId, userId, activity);
    }

    /**
     * The params (values already URL-encoded) go on the page's query in key order, followed by
     * sign = md5(query + app secret).
     */
    private static void openPage(String page, Map<String, String> params, String appId,
            String userId, Activity activity) throws GspException {
        // Example: params {b=2, a=1} give the query "a=1&b=2", and the signature is taken over
        // that text followed by the secret; page "x.jsp" then becomes "x.jsp?a=1&b=2&sign=…", and
        // "x.jsp?v=1" becomes "x.jsp?v=1&a=1&b=2&sign=…".
        StringBuilder query = new StringBuilder();
        if (params != null) {
            // The TreeMap copy sorts the keys so that the signed text does not depend on the
            // caller's map order; a null key makes the copy throw.
            for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
                // A null value is left out of both the query and the signature, while an empty
                // value stays in as "key=".
                if (e.getValue() == null) {
                    continue;
                }
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(e.getKey()).append('=').append(e.getValue());
            }
        }
        // The signature covers only the params, not the page path or any query the page already
        // has.
        String sign = SecretUtils.getMD5Str(query.toString() + appSecretKey);
        String url = page + (page.indexOf('?') < 0 ? "?" : "&")
            + (query.length() > 0 ? query + "&" : "") + "sign=" + sign;
        Log.i(LOG_TAG, "payment page for app " + appId + ", user " + userId + ": " + url);
        // Page mode drops any start callback left from a channel flow and resets the outcome
        // before the new activity starts.
        startCallback = null;
        outcome = OUTCOME_NONE;
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra(EXTRA_URL, url);
        activity.startActivity(intent);
    }

    /**
     * Marking DONE before calling back means a page result arriving during or after the callback
     * is ignored by pageResult.
     */
    public static void callbackOnSuccess(String orderId) {
        outcome = OUTCOME_DONE;
        // The callback is read into a local once, so the null check and the call see the same
        // object.
        TransactionCallback cb = callback;
        if (cb != null) {
            cb.onSuccess(orderId);
        } else {
            Log.w(LOG_TAG, "no callback for success " + orderId);
        }
        finishShowing();
    }

    /**
     * Pending leaves the activity open and does not overwrite DONE; once it has been reported,
     * leaving the page no longer counts as an abort, because onDestroy only checks for NONE.
     */
    public static void callbackOnPending(String orderId) {
        if (outcome == OUTCOME_NONE) {
            outcome = OUTCOME_PENDING;
        }
        TransactionCallback cb = callback;
        if (cb != null) {
            cb.onPending(orderId);
        } else {
            Log.w(LOG_TAG, "no callback for pending " + orderId);
        }
    }

    /**
     * The error code and message go on unchanged, and no order id reaches the callback on failure.
     */
    public static void callbackOnFailed(GspErrorCode errorCode, String message) {
        outcome = OUTCOME_DONE;
        TransactionCallback cb = callback;
        if (cb != null) {
            cb.onFailed(errorCode, message);
        } else {
            Log.w(LOG_TAG, "no callback for failure " + message);
        }
        finishShowing();
    }

    public static void callbackOnAbort(String orderId) {
        outcome = OUTCOME_DONE;
        TransactionCallback cb = callback;
        if (cb != null) {
            cb.onAbort(orderId);
        } else {
            Log.w(LOG_TAG, "no callback for abort " + orderId);
        }
        finishShowing();
    }

    /**
     * Finishes whichever activity is currently registered; when none is showing, only the callback
     * has happened.
     */
    private static void finishShowing() {
        PaymentActivity a = mActivity;
        if (a != null) {
            a.finish();
        }
    }

    /**
     * One dialog is created and reused; it cannot be cancelled, so only closeLoading removes it,
     * and it is not shown while the activity is finishing.
     */
    public void showLoading(String message) {
        if (mLoading == null) {
            mLoading = new ProgressDialog(this);
            mLoading.setCancelable(false);
        }
        mLoading.setMessage(message);
        if (!isFinishing()) {
            mLoading.show();
        }
    }

    /**
     * This can be called when the dialog was never created or shown, which onDestroy relies on.
     */
    public void closeLoading() {
        if (mLoading != null && mLoading.isShowing()) {
            mLoading.dismiss();
        }
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** What the payment page calls, from the page's thread. */
    public class PageBridge {
        /**
         * The page calls in on a thread of its own, so the result is moved to the UI thread before
         * shared state is touched or the activity is finished.
         */
        @JavascriptInterface
        public void onResult(final String result, final String orderId, final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pageResult(result, orderId, message);
                }
            });
        }
    }

    /**
     * Only the first final result counts: for example, "success" followed by "abort" reports only
     * success. An unknown result string is logged and changes nothing, and "failed" always reports
     * GspErrorCode.UNKNOWN with the page's message.
     */
    private void pageResult(String result, String orderId, String message) {
        Log.i(LOG_TAG, "page result: " + result + ", order " + orderId + ", " + message);
        if (outcome == OUTCOME_DONE) {
            return;
        }
        if ("success".equals(result)) {
            callbackOnSuccess(orderId);
        } else if ("pending".equals(result)) {
            callbackOnPending(orderId);
        } else if ("failed".equals(result)) {
            callbackOnFailed(GspErrorCode.UNKNOWN, message);
        } else if ("abort".equals(result)) {
            callbackOnAbort(orderId);
        } else {
            Log.w(LOG_TAG, "unknown page result: " + result);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This registers the instance as the showing one, so that finishShowing and callbacks from
        // outside can reach it.
        mActivity = this;
        mChannel = channel;
        String url = getIntent().getStringExtra(EXTRA_URL);
        // The start callback is used only when no page URL came with the intent.
        mStartCallback = url == null ? startCallback : null;
        // The channel hears onCreate in both modes, before any page starts loading.
        if (mChannel != null) {
            mChannel.onCreate(this);
        }
        if (url != null) {
            mWebView = new WebView(this);
            // Script is enabled because the page reports its outcome through the bridge.
            mWebView.getSettings().setJavaScriptEnabled(true);
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to another app.
            mWebView.setWebViewClient(new WebViewClient());
            mWebView.addJavascriptInterface(new PageBridge(), JS_BRIDGE);
            setContentView(mWebView);
            mWebView.loadUrl(url);
        }
        if (mStartCallback != null) {
            mStartCallback.onCreate(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mChannel != null) {
            mChannel.onStart();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (mChannel != null) {
            mChannel.onRestart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mChannel != null) {
            mChannel.onStop();
        }
        if (mStartCallback != null) {
            mStartCallback.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        // This is cleared only if the field still holds this instance, since a newer activity may
        // already have registered itself.
        if (mActivity == this) {
            mActivity = null;
        }
        // Leaving the page before it gave an outcome is an abort.
        if (mWebView != null && outcome == OUTCOME_NONE && !isChangingConfigurations()) {
            // A configuration change recreates the activity, so it is not treated as leaving. The
            // abort carries an empty order id, and because callbackOnAbort sets DONE, it is
            // reported at most once.
            callbackOnAbort("");
        }
        if (mChannel != null) {
            mChannel.onDestroy();
        }
        if (mStartCallback != null) {
            mStartCallback.onDestroy();
        }
        // The dialog is dismissed before the window goes away with super.onDestroy.
        closeLoading();
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The channel's dialog is used when it supplies one; a null from the channel falls back to
        // the default.
        Dialog d = mChannel != null ? mChannel.onCreateDialog(id) : null;
        return d != null ? d : super.onCreateDialog(id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The channel can consume a result by returning false, which skips the default handling.
        if (mChannel == null || mChannel.allowActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
