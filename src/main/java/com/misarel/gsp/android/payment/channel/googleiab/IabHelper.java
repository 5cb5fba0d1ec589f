/*
 * Wraps the Play billing service binder for one app. startSetup binds and, once connected, checks
 * support and sets the ready flag; every other operation throws IllegalStateException until that
 * flag is set. Inventory queries and consumptions run in order on one daemon worker thread and
 * post their listener calls to the main looper. A purchase calls the service on the caller's
 * thread and then waits for the host activity to pass the buy screen's result to
 * handleActivityResult. A busy flag lets only one query or purchase run at a time, and dispose
 * unbinds and stops the worker.
 */
package com.misarel.gsp.android.payment.channel.googleiab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Client of the Play Store's in-app billing service (API 3) for "inapp" products. Queries and
 * consumptions run on a background thread and answer on the main looper; a purchase answers
 * through handleActivityResult. A query or purchase flow in progress refuses another one until
 * it ends (or flagEndAsync is called); consumptions queue up.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";

    /**
     * These are store answer codes; the negative codes below are produced by this class, not read
     * from the store.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // The helper's own codes.
    private static final int ERR_REMOTE = -1001;
    private static final int ERR_BAD_RESPONSE = -1002;
    private static final int ERR_SEND_INTENT = -1004;
    public static final int ERR_USER_CANCELLED = -1005;
    private static final int ERR_UNKNOWN_RESULT = -1006;
    private static final int ERR_NO_TOKEN = -1007;

    /**
     * The binding intent is limited to the Play Store package, so only that app's service is bound
     * for this action.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String VENDING_PACKAGE = "com.android.vending";
    /**
     * This version is passed on every service call, including the support check.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Bundle keys of the service's requests and answers.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        /** inventory is null when the result is a failure. */
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        /** purchase, purchaseData and dataSignature are null unless the result is a success. */
        void onIabPurchaseFinished(IabResult result, Purchase purchase, String purchaseData, String dataSignature);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Holding the application context ties the binding to the app rather than to a short-lived
     * activity.
     */
    private final Context mContext;
    /**
     * answer posts through this handler, so listeners of asynchronous work run on the main thread.
     */
    private final Handler mMain = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread runs jobs in submission order, so a consumption queues behind a
     * running query. The daemon flag keeps the thread from holding the process alive.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * This is written from connection callbacks and read from the worker thread, hence volatile.
     */
    private volatile IInAppBillingService mService;
    private ServiceConnection mConnection;
    /**
     * Records whether bindService succeeded, so that dispose unbinds only a real binding.
     */
    private boolean mBound;
    private volatile boolean mSetupDone;
    private volatile boolean mDisposed;
    private boolean mDebug;
    // Touched on the main thread only.
    private boolean mAsyncInProgress;
    /**
     * The name of the running operation, used in the message when another one is refused.
     */
    private String mAsyncOperation = "";
    /**
     * The request code of the open buy screen, which handleActivityResult matches against.
     */
    private int mRequestCode;
    /**
     * This is non-null only while a buy screen's result is awaited, and clearing it ends the
     * purchase flow.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx) {
        // getApplicationContext can return null for some contexts, in which case the given context
        // is kept.
        Context app = ctx.getApplicationContext();
        mContext = app != null ? app : ctx;
    }

    public void enableDebugLogging(boolean enable) {
        mDebug = enable;
    }

    /**
     * Binds the Play Store's billing service and checks it supports "inapp" products; the
     * listener hears the outcome on the main looper.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Setup on a disposed helper throws before anything is bound.
        checkNotDisposed();
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection arriving after dispose is ignored, so a closed helper never becomes
                // ready again.
                if (mDisposed) {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    int r = service().isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (r == BILLING_RESPONSE_RESULT_OK) {
                        // Only an OK answer makes the helper ready; for example, an answer of 3
                        // leaves it unready and passes 3 to the listener.
                        mSetupDone = true;
                        result = new IabResult(r, "billing ready");
                    } else {
                        result = new IabResult(r, "the store sells no inapp products here");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(ERR_REMOTE, "store call failed while checking support: " + e.getMessage());
                }
                logDebug("setup answer: " + result);
                // Connection callbacks run on the main thread, so this call matches the posted
                // answers elsewhere.
                if (listener != null) {
                    listener.onIabSetupFinished(result);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The helper turns unready, so later calls throw. If the system reconnects the
                // binding, onServiceConnected runs again and the setup listener hears a second
                // answer.
                logDebug("store connection lost");
                mService = null;
                mSetupDone = false;
            }
        };
        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(VENDING_PACKAGE);
        mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // A failed bind is posted rather than called directly, so the listener hears it after
        // startSetup returns, just as it would for a connection.
        if (!mBound && listener != null) {
            answer(new Runnable() {
                @Override
                public void run() {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "no store to bind on this device"));
                }
            });
        }
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /**
     * The purchases owned, and when querySkuDetails is set the store listings of moreSkus.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        checkReady("queryInventory");
        flagStartAsync("queryInventory");
        // The SKU list is copied, so the caller may change its own list after this call.
        final ArrayList<String> skus = moreSkus == null ? new ArrayList<String>() : new ArrayList<String>(moreSkus);
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                // Listings are fetched only when owned purchases were read successfully and SKUs
                // were asked for.
                int r = queryPurchases(inv);
                if (querySkuDetails && r == BILLING_RESPONSE_RESULT_OK && !skus.isEmpty()) {
                    List<SkuDetails> found = new ArrayList<SkuDetails>();
                    r = fetchSkuDetails(ITEM_TYPE_INAPP, skus, found);
                    for (SkuDetails d : found) {
                        inv.addSkuDetails(d);
                    }
                }
                // For example, owned purchases read OK but a listing answer of -1001 make the
                // whole query fail, and the listener gets a null inventory.
                final boolean ok = r == BILLING_RESPONSE_RESULT_OK;
                final IabResult result = new IabResult(r, ok ? "owned purchases and listings read" : "owned purchases or listings unreadable");
                answer(new Runnable() {
                    @Override
                    public void run() {
                        // The busy flag is cleared on the main thread before the listener runs, so
                        // the listener can start another query or a purchase. It is cleared even
                        // after dispose.
                        flagEndAsync();
                        if (!mDisposed && listener != null) {
                            listener.onQueryInventoryFinished(result, ok ? inv : null);
                        }
                    }
                });
            }
        });
    }

    /**
     * The store listing of one product, or null when the store has none or cannot be asked.
     * Runs on the caller's thread.
     */
    public SkuDetails querySkuDetail(String sku, String type) {
        // This makes a blocking service call on the caller's thread. The store may answer with
        // several listings, so the requested SKU is matched by id.
        checkReady("querySkuDetail");
        ArrayList<String> one = new ArrayList<String>();
        one.add(sku);
        List<SkuDetails> found = new ArrayList<SkuDetails>();
        int r = fetchSkuDetails(type, one, found);
        if (r != BILLING_RESPONSE_RESULT_OK) {
            logDebug("no listing for " + sku + " (answer " + r + ")");
            return null;
        }
        for (SkuDetails d : found) {
            if (sku.equals(d.getSku())) {
                return d;
            }
        }
        return null;
    }

    /**
     * Opens the store's buy screen for the SKU; the outcome comes through handleActivityResult
     * (with the same requestCode) to the listener. extraData goes with the purchase as its
     * developer payload.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        // A refused call throws before any state changes. Each failure path below clears the busy
        // flag and the listener, so a failure does not block later calls.
        checkReady("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            Bundle b = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int r = responseCode(b);
            // An OK answer without a BUY_INTENT is still a failure and becomes ERR_BAD_RESPONSE
            // below.
            PendingIntent pi = r == BILLING_RESPONSE_RESULT_OK ? (PendingIntent) b.getParcelable(BUY_INTENT) : null;
            if (pi != null) {
                // The request code and listener are stored before the screen opens, so
                // handleActivityResult can match the result when it arrives.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                logDebug("opening the buy screen of " + sku);
                act.startIntentSenderForResult(pi.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // A store refusal keeps its own code; for example, 7 passes through, while 0 with no
            // intent becomes -1002.
            failure = new IabResult(r != BILLING_RESPONSE_RESULT_OK ? r : ERR_BAD_RESPONSE,
                "the store gave no buy screen for " + sku);
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(ERR_SEND_INTENT, "the buy screen could not be opened");
        } catch (RemoteException e) {
            failure = new IabResult(ERR_REMOTE, "store call failed when asking to buy: " + e.getMessage());
        }
        // Failures reach the listener synchronously on the caller's thread, unlike query answers,
        // which are posted.
        mPurchaseListener = null;
        flagEndAsync();
        if (listener != null) {
            listener.onIabPurchaseFinished(failure, null, null, null);
        }
    }

    /**
     * Hands the buy screen's result to the purchase listener.
     * @return false when the result is not the one of the purchase flow
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that does not belong to the flow returns false and leaves the pending flow
        // untouched, so the host can handle it elsewhere.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared and the busy flag ended before calling out, so each flow answers
        // once and the listener may start a new purchase.
        mPurchaseListener = null;
        flagEndAsync();
        // Cancellation is checked before anything else, because a cancelled screen usually brings
        // no data.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(ERR_USER_CANCELLED, "buy screen closed by the user"), null, null, null);
            return true;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onIabPurchaseFinished(new IabResult(ERR_UNKNOWN_RESULT,
                "buy screen ended with result code " + resultCode), null, null, null);
            return true;
        }
        // Missing extras give ERR_BAD_RESPONSE, and a missing RESPONSE_CODE counts as OK.
        int r = responseCode(data.getExtras());
        if (r != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(r, "the store refused the purchase"), null, null, null);
            return true;
        }
        String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
        Purchase purchase = null;
        try {
            // The signature is kept as received, including when it is null; only the purchase data
            // must parse.
            purchase = purchaseData == null ? null : new Purchase(purchaseData, signature);
        } catch (JSONException e) {
            Log.e(TAG, "unreadable purchase record: " + purchaseData);
        }
        if (purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(ERR_BAD_RESPONSE,
                "the store's purchase record is missing or unreadable"), null, null, null);
            return true;
        }
        logDebug("bought: " + purchaseData);
        // r is OK here, so success always carries the purchase, its raw data and its signature
        // together.
        listener.onIabPurchaseFinished(new IabResult(r, "bought"), purchase, purchaseData, signature);
        return true;
    }

    /**
     * Consumes the purchase so its product can be bought again; the listener hears the outcome
     * on the main looper.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // No busy flag is taken, so consumptions may be queued while a query or purchase is
        // running.
        checkReady("consume");
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                int r;
                String token = purchase.getToken();
                // A purchase without a token fails with ERR_NO_TOKEN and never reaches the
                // service.
                if (token == null || token.length() == 0) {
                    r = ERR_NO_TOKEN;
                } else {
                    try {
                        r = service().consumePurchase(API_VERSION, mContext.getPackageName(), token);
                    } catch (RemoteException e) {
                        r = ERR_REMOTE;
                    }
                }
                final IabResult result = new IabResult(r, r == BILLING_RESPONSE_RESULT_OK
                    ? purchase.getSku() + " can be bought again" : purchase.getSku() + " stays owned");
                answer(new Runnable() {
                    @Override
                    public void run() {
                        // Answers arriving after dispose are dropped.
                        if (!mDisposed && listener != null) {
                            listener.onConsumeFinished(purchase, result);
                        }
                    }
                });
            }
        });
    }

    /** Ends the running query or purchase flow, so that a new one is not refused. */
    public void flagEndAsync() {
        // This is public so a caller can free the busy flag when an expected answer never comes.
        mAsyncInProgress = false;
        mAsyncOperation = "";
    }

    /** Unbinds the service; answers still on their way are dropped. */
    public void dispose() {
        // A second dispose does nothing.
        if (mDisposed) {
            return;
        }
        mDisposed = true;
        mSetupDone = false;
        mPurchaseListener = null;
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
        mService = null;
        // Shutdown lets jobs already queued run but rejects new ones; those jobs then meet a null
        // service and fail with ERR_REMOTE, and their listeners are skipped.
        mWorker.shutdown();
    }

    private void flagStartAsync(String operation) {
        // A second operation throws instead of waiting, for example "launchPurchaseFlow refused:
        // queryInventory has not ended".
        if (mAsyncInProgress) {
            throw new IllegalStateException(operation + " refused: " + mAsyncOperation + " has not ended");
        }
        mAsyncInProgress = true;
        mAsyncOperation = operation;
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("billing helper already closed");
        }
    }

    private void checkReady(String operation) {
        checkNotDisposed();
        // The helper is not ready before the service connects, after a disconnect, and after
        // dispose.
        if (!mSetupDone) {
            throw new IllegalStateException(operation + " refused: billing not ready");
        }
    }

    private IInAppBillingService service() throws RemoteException {
        // The volatile field is read once, so a disconnect between the check and the use cannot
        // yield null; a missing service becomes a RemoteException that is handled like any other
        // store failure.
        IInAppBillingService s = mService;
        if (s == null) {
            throw new RemoteException("no store connection");
        }
        return s;
    }

    /** Reads the purchases owned. */
    private int queryPurchases(Inventory inv) {
        try {
            Bundle b = service().getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
            int r = responseCode(b);
            if (r != BILLING_RESPONSE_RESULT_OK) {
                return r;
            }
            ArrayList<String> data = b.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> sigs = b.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            // Purchase records and signatures must pair one to one, and a mismatch fails the whole
            // query.
            if (data == null || sigs == null || data.size() != sigs.size()) {
                return ERR_BAD_RESPONSE;
            }
            for (int i = 0; i < data.size(); i++) {
                // One unreadable record throws JSONException and fails the whole query, even
                // though earlier records were already added.
                inv.addPurchase(new Purchase(data.get(i), sigs.get(i)));
            }
        } catch (RemoteException e) {
            return ERR_REMOTE;
        } catch (JSONException e) {
            return ERR_BAD_RESPONSE;
        }
        logDebug("owned: " + inv.getAllPurchases().size());
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Listings are appended to out, which may hold some entries when a later one fails to parse;
     * callers use out only on an OK answer.
     */
    private int fetchSkuDetails(String type, ArrayList<String> skus, List<SkuDetails> out) {
        Bundle query = new Bundle();
        query.putStringArrayList(ITEM_ID_LIST, skus);
        try {
            Bundle b = service().getSkuDetails(API_VERSION, mContext.getPackageName(), type, query);
            int r = responseCode(b);
            if (r != BILLING_RESPONSE_RESULT_OK) {
                return r;
            }
            ArrayList<String> details = b.getStringArrayList(DETAILS_LIST);
            if (details == null) {
                return ERR_BAD_RESPONSE;
            }
            for (String json : details) {
                out.add(new SkuDetails(type, json));
            }
            return BILLING_RESPONSE_RESULT_OK;
        } catch (RemoteException e) {
            return ERR_REMOTE;
        } catch (JSONException e) {
            return ERR_BAD_RESPONSE;
        }
    }

    /** RESPONSE_CODE of an answer; an answer without one is a success. */
    private static int responseCode(Bundle b) {
        if (b == null) {
            return ERR_BAD_RESPONSE;
        }
        Object o = b.get(RESPONSE_CODE);
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        // Integer or Long codes are accepted, so a Long 0 counts as OK, while any other type is a
        // bad response.
        if (o instanceof Integer || o instanceof Long) {
            return ((Number) o).intValue();
        }
        return ERR_BAD_RESPONSE;
    }

    private void answer(Runnable r) {
        // Posting makes listeners run on the main thread, after the current call has returned.
        mMain.post(r);
    }

    private void logDebug(String msg) {
        if (mDebug) {
            Log.d(TAG, msg);
        }
    }
}
