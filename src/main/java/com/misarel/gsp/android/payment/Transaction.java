/*
 * Binds one channel, its params and an activity together, so that callers make purchase, recharge
 * and listing calls without repeating them. Each method passes straight through to the matching
 * channel method, and the activity is passed as the channel's context.
 */
package com.misarel.gsp.android.payment;

import android.app.Activity;

import com.misarel.gsp.android.base.CallbackBase;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.channel.Channel;

import java.util.List;
import java.util.Map;

/**
 * A payment started on one channel; each call goes to the channel with the channel params and
 * activity given to PaymentAgent.startTransaction.
 */
public class Transaction {

    /**
     * These are fixed at creation, so every call on one transaction goes to the same channel with
     * the same params and activity.
     */
    private final Channel channel;
    private final Map<String, String> channelParams;
    private final Activity activity;

    /**
     * The constructor is package-private, so outside code obtains transactions through
     * PaymentAgent.startTransaction.
     */
    Transaction(Channel channel, Map<String, String> channelParams, Activity activity) {
        this.channel = channel;
        this.channelParams = channelParams;
        this.activity = activity;
    }

    /**
     * productId is handed to the channel as its goodsName argument.
     */
    public void buy(String productId, double price, String currency, String extend,
            TransactionCallback callback) throws GspException {
        channel.buy(productId, price, currency, extend, channelParams, activity, callback);
    }

    public void recharge(int coinAmount, String extInfo, TransactionCallback callback) throws GspException {
        channel.recharge(channelParams, coinAmount, extInfo, activity, callback);
    }

    public void getValidSkuList(List<String> skuIds, String tags,
            CallbackBase<List<Sku>> callback) throws GspException {
        channel.getValidSkuList(channelParams, skuIds, tags, activity, callback);
    }
}
