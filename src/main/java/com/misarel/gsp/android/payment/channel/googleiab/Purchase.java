/*
 * Parses a purchase's JSON text once, at construction. It keeps the raw text and the signature
 * next to the fields read from it, so the pair can be checked or passed on together.
 */
package com.misarel.gsp.android.payment.channel.googleiab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON text and the store's signature of that text.
 */
public class Purchase {

    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;

    /**
     * Only malformed JSON throws here. For each missing key optString gives an empty string, so a
     * purchase without productId is still built, with an empty SKU.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // Stored as given rather than re-serialized from o, because the signature covers this
        // exact text and reformatting could change it.
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    /** The payload given to launchPurchaseFlow. */
    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    /** The token consumePurchase needs. */
    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase: " + mOriginalJson;
    }
}
