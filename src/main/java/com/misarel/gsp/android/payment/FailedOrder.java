package com.misarel.gsp.android.payment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An order confirmation that did not reach the payment server: the confirm request's
 * parameters, kept as a JSON object text so PaymentAgent.startRepair can send them again.
 */
public class FailedOrder {

    /**
     * Filled only by the two factories and never changed afterwards; insertion order is kept.
     */
    private final Map<String, String> query;

    private FailedOrder(Map<String, String> query) {
        this.query = query;
    }

    /** Keeps a copy of the request parameters; null values are left out, as the request does. */
    public static FailedOrder newFailedOrderFromQuery(Map<String, String> query) {
        // A copy, so later changes to the caller's map do not reach the saved order.
        Map<String, String> copy = new LinkedHashMap<String, String>();
        if (query != null) {
            for (Map.Entry<String, String> e : query.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    copy.put(e.getKey(), e.getValue());
                }
            }
        }
        return new FailedOrder(copy);
    }

    /** Reads back the text toString gave. */
    public static FailedOrder fromString(String text) throws JSONException {
        // Throws JSONException when the text is not a JSON object; PaymentAgent then keeps that
        // entry as it was.
        JSONObject json = new JSONObject(text);
        Map<String, String> map = new LinkedHashMap<String, String>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.getString(key));
        }
        return new FailedOrder(map);
    }

    public Map<String, String> getQuery() {
        return Collections.unmodifiableMap(query);
    }

    @Override
    public String toString() {
        // Reads back with fromString: a query {order_id=42} becomes {"order_id":"42"} and returns
        // the same map.
        return new JSONObject(query).toString();
    }
}
