/*
 * Gathers the results of an inventory query into two insertion-ordered maps keyed by SKU, one of
 * owned purchases and one of store listings. The package fills them, and callers read each map as
 * a list.
 */
package com.misarel.gsp.android.payment.channel.googleiab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the purchases owned and the listings asked for, by SKU.
 */
public class Inventory {

    private final Map<String, Purchase> mPurchases = new LinkedHashMap<String, Purchase>();
    private final Map<String, SkuDetails> mSkuDetails = new LinkedHashMap<String, SkuDetails>();

    /**
     * A second entry with the same SKU replaces the first but keeps the first's place in iteration
     * order.
     */
    void addPurchase(Purchase p) {
        mPurchases.put(p.getSku(), p);
    }

    void addSkuDetails(SkuDetails d) {
        mSkuDetails.put(d.getSku(), d);
    }

    /**
     * Builds a new list on each call, so adding to or removing from it leaves the map unchanged.
     */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchases.values());
    }

    public List<SkuDetails> getAllSkuDetailList() {
        return new ArrayList<SkuDetails>(mSkuDetails.values());
    }
}
