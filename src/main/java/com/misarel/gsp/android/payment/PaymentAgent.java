package com.misarel.gsp.android.payment;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspLocalSetting;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.GspModule;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.channel.Channel;
import com.misarel.gsp.android.payment.channel.ChannelHive;
import com.misarel.gsp.android.utils.HttpUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The payment module: starts transactions on a channel and re-sends failed order confirmations.
 */
public class PaymentAgent implements GspModule {

    private static final String LOG_TAG = PaymentAgent.class.getName();
    /**
     * Created eagerly; there is one agent per process.
     */
    private static final PaymentAgent instance = new PaymentAgent();

    /**
     * Volatile because startRepair reads it from whatever thread calls it.
     */
    private volatile Context context;

    private PaymentAgent() {
    }

    public static PaymentAgent getInstance() {
        return instance;
    }

    /** Base address of the payment server; paths are appended directly. */
    public static String getPaymentHost() {
        return "http://pay.gameservice.example/";
    }

    /** Base address of the poseidon web payment pages; paths are appended directly. */
    public static String getPoseidonHost() {
        return "http://poseidon.gameservice.example/";
    }

    /**
     * Keeps the application context, which startRepair reads the saved orders with.
     */
    @Override
    public void init(Context context) throws GspException {
        Log.d(LOG_TAG, ">>>>> init Gsp Payment Module >>>>>");
        // The application context is kept so the long-lived agent holds no activity; the given
        // context is used only when there is none.
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    /**
     * The channels read the user id from GspMetaHive when they run; this only logs it.
     */
    @Override
    public void setGameUserId(String gameUserId) throws GspException {
        Log.d(LOG_TAG, "payment user: " + gameUserId);
    }

    @Override
    public Map moduleInfo() throws GspException {
        // This module reports no info.
        return null;
    }

    /**
     * A transaction on the channel; its calls run in the given activity.
     */
    public Transaction startTransaction(ChannelHive.ChannelId channelId,
            Map<String, String> channelParams, Activity activity) throws GspException {
        // Throws GspException when the channel class is not packaged or did not register.
        Channel channel = ChannelHive.getChannel(channelId);
        return new Transaction(channel, channelParams, activity);
    }

    /**
     * Sends the saved failed orders to the confirm address again, on a background thread, and
     * drops each one the server accepts.
     */
    public static void startRepair() {
        Context c = instance.context;
        // Falls back to the environment's context when init has not run yet.
        final Context ctx = c != null ? c : GspEnvironment.getInstance().getAndroidContext();
        if (ctx == null) {
            Log.w(LOG_TAG, "startRepair: no context yet");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                repair(ctx);
            }
        }, "gsp-payment-repair").start();
    }

    private static void repair(Context ctx) {
        JSONArray saved = readFailedOrders(ctx);
        String appId = GspMetaHive.getInstance().getGspAppId();
        String userId = GspMetaHive.getInstance().getGameUserId();
        // Nothing is sent and the saved list is left as it is when it is empty or unreadable, or
        // when the app or user id is unknown.
        if (saved == null || saved.length() == 0 || appId == null || userId == null) {
            return;
        }
        // Example: app id "7" and user "u1" give the payment host + "userpayment/53/1/pay/7/u1".
        String url = getPaymentHost() + "userpayment/53/1/pay/" + appId + "/" + userId;
        JSONArray kept = new JSONArray();
        for (int i = 0; i < saved.length(); i++) {
            String text = saved.optString(i);
            try {
                Map<String, String> query = FailedOrder.fromString(text).getQuery();
                String answer = HttpUtils.stringFromPost(url, query);
                // Only an answer whose result is "success" drops the order. Any other answer, a
                // non-JSON answer, or an exception keeps it for the next startRepair.
                if ("success".equals(new JSONObject(answer).optString("result"))) {
                    Log.i(LOG_TAG, "order repaired: " + query.get("order_id"));
                    continue;
                }
                Log.w(LOG_TAG, "order not accepted: " + answer);
            } catch (Exception e) {
                Log.e(LOG_TAG, "order repair failed: " + e.getMessage());
            }
            // Entries that are kept stay in their saved order and keep their exact text.
            kept.put(text);
        }
        // Replaces the whole saved list; it becomes "[]" when every order was accepted.
        GspLocalSetting.getInstance().setStringValueByKey(ctx,
                GspLocalSetting.KEY.pay_failed_orders, kept.toString());
    }

    private static JSONArray readFailedOrders(Context ctx) {
        // "[]" is the default, so an empty store reads as no orders.
        String v = GspLocalSetting.getInstance().getStringValueByKey(ctx,
                GspLocalSetting.KEY.pay_failed_orders, "[]");
        try {
            return new JSONArray(v);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "saved failed orders unreadable: " + e.getMessage());
            return null;
        }
    }
}
