/*
 * Stand-in for the Play Store side of in-app billing (API 3): the service Google's store app binds
 * to the billing client, and its buy screen. It sells the products given to addProduct, keeps owned
 * purchases until consumed, and answers unpaid: the buy screen's result is "closed without paying"
 * unless the test itself has called setPaying(true). Nothing checks a purchase's signature, so
 * each carries a plain text in its place.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreBillingService extends IInAppBillingService.Stub {

    public static final String ACTION_BUY = "com.android.vending.billing.BUY";
    public static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
            DEVELOPER_ERROR = 5, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    /** The buy screen's answer: the result code and data Intent the store activity finishes with. */
    public static final class BuyResult {
        public final int resultCode;
        public final Intent data;

        BuyResult(int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    private final Context context;
    private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    /** purchaseToken -> {data, signature, sku} */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private boolean paying;
    private Intent lastBuy;
    private BuyResult lastResult;
    private int orders;

    public PlayStoreBillingService(Context context) {
        this.context = context;
    }

    public synchronized void addProduct(String sku, String title, String description, long priceMicros,
            String currencyCode, String priceLabel) {
        try {
            products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", priceLabel)
                    .put("price_amount_micros", priceMicros).put("price_currency_code", currencyCode)
                    .put("title", title).put("description", description));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Only a test calls this: whether the buy screen is paid (default false: closed without paying). */
    public synchronized void setPaying(boolean paying) {
        this.paying = paying;
    }

    /** Makes a purchase owned directly, as one left unconsumed by an earlier run; answers its JSON. */
    public synchronized String addOwnedPurchase(String sku, String developerPayload) {
        return own(sku, context.getPackageName(), developerPayload)[0];
    }

    public synchronized ArrayList<String> ownedSkus() {
        ArrayList<String> skus = new ArrayList<String>();
        for (String[] p : owned.values()) {
            skus.add(p[2]);
        }
        return skus;
    }

    /** The Intent inside the last BUY_INTENT (extras sku, payload, type, packageName), or null. */
    public synchronized Intent lastBuyRequest() {
        return lastBuy;
    }

    /**
     * The buy screen's result for the last buy request (null if none): paid when setPaying(true),
     * else RESULT_CANCELED with RESPONSE_CODE 1. Decided once per request.
     */
    public synchronized BuyResult buyScreenResult() {
        if (lastBuy == null || lastResult != null) {
            return lastResult;
        }
        Intent data = new Intent();
        if (!paying) {
            data.putExtra("RESPONSE_CODE", USER_CANCELED);
            return lastResult = new BuyResult(Activity.RESULT_CANCELED, data);
        }
        String sku = lastBuy.getStringExtra("sku");
        if (ownedSkus().contains(sku)) {
            data.putExtra("RESPONSE_CODE", ITEM_ALREADY_OWNED);
            return lastResult = new BuyResult(Activity.RESULT_OK, data);
        }
        String[] p = own(sku, lastBuy.getStringExtra("packageName"), lastBuy.getStringExtra("payload"));
        data.putExtra("RESPONSE_CODE", OK);
        data.putExtra("INAPP_PURCHASE_DATA", p[0]);
        data.putExtra("INAPP_DATA_SIGNATURE", p[1]);
        return lastResult = new BuyResult(Activity.RESULT_OK, data);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> ids = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (ids == null) {
            answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String id : ids) {
            if ("inapp".equals(type) && products.containsKey(id)) {
                details.add(products.get(id).toString());
            }
        }
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle answer = new Bundle();
        int code = !"inapp".equals(type) || apiVersion < 3 ? BILLING_UNAVAILABLE
                : !products.containsKey(sku) ? ITEM_UNAVAILABLE
                : ownedSkus().contains(sku) ? ITEM_ALREADY_OWNED : OK;
        answer.putInt("RESPONSE_CODE", code);
        if (code == OK) {
            lastBuy = new Intent(ACTION_BUY).putExtra("sku", sku).putExtra("payload", developerPayload)
                    .putExtra("type", type).putExtra("packageName", packageName);
            lastResult = null;
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, lastBuy,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
        if ("inapp".equals(type)) {
            for (String[] p : owned.values()) {
                data.add(p[0]);
                signatures.add(p[1]);
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return purchaseToken != null && owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    /** Records a new owned purchase; answers {data JSON, signature, sku}. */
    private String[] own(String sku, String packageName, String payload) {
        String token = UUID.randomUUID().toString().replace("-", "");
        String data;
        try {
            data = new JSONObject().put("orderId", String.format("GPA.%04d-%s", ++orders, token.substring(0, 12)))
                    .put("packageName", packageName).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", payload == null ? "" : payload).put("purchaseToken", token).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String[] p = {data, "unsigned stand-in purchase " + token, sku};
        owned.put(token, p);
        return p;
    }
}
