package com.misarel.gsp.android.payment.channel.googleiab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's store listing, from the JSON text getSkuDetails returns.
 */
public class SkuDetails {

    /** The raw JSON text. */
    final String mJson;
    private final String mSku;
    private final String mType;
    private final String mPriceLabel;
    private final long mPriceAmountMicros;
    private final String mCurrency;
    private final String mTitle;
    private final String mDescription;

    public SkuDetails(String itemType, String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mJson = json;
        mSku = o.optString("productId");
        // The item type asked for is used when the JSON has no type.
        mType = o.optString("type", itemType);
        mPriceLabel = o.optString("price");
        // A missing or unreadable price_amount_micros reads as 0, so getPrice then gives 0.0.
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mCurrency = o.optString("price_currency_code");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mType;
    }

    /** The price as a number, in units of the currency. */
    public double getPrice() {
        // Micros are millionths of a unit: 990000 gives 0.99. As a double, the result need not be
        // exact.
        return mPriceAmountMicros / 1e6;
    }

    /** The price as the store shows it, e.g. "$0.99". */
    public String getPriceLable() {
        return mPriceLabel;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getOrgData() {
        return mJson;
    }
}
