package com.misarel.gsp.android.payment.channel;

import android.util.Log;

import com.misarel.gsp.android.exception.GspException;

import java.util.EnumMap;
import java.util.Map;

/**
 * The payment channels by id. A channel registers itself in its class's static block, so a
 * lookup loads the channel's class first.
 */
public class ChannelHive {

    private static final String LOG_TAG = ChannelHive.class.getName();
    private static final String PKG = "com.misarel.gsp.android.payment.channel.";

    /**
     * Each id names the class that registers it. Lookup is by this string, so moving or renaming a
     * channel class needs the string changed too.
     */
    public static enum ChannelId {
        GOOGLEIAB(PKG + "googleiab.ChannelGoogleIabNew"),
        PAYCENTER(PKG + "webview.ChannelPaymentWeb"),
        GASH(PKG + "webview.ChannelGash"),
        MYCARD(PKG + "webview.ChannelMycard"),
        WEBVIEW(PKG + "webview.ChannelWebview");

        private final String className;

        ChannelId(String className) {
            this.className = className;
        }
    }

    /**
     * One channel per id; registering the same id again replaces the earlier channel.
     */
    private static final Map<ChannelId, Channel> channels = new EnumMap<ChannelId, Channel>(ChannelId.class);

    /**
     * The lock is reentrant, so a static block run by getChannel's Class.forName registers on the
     * same thread without waiting.
     */
    public static synchronized void registerChannel(ChannelId id, Channel channel) throws GspException {
        channels.put(id, channel);
    }

    /**
     * The registered channel of that id; its class is loaded (running its static block) when it
     * has not registered yet.
     */
    public static synchronized Channel getChannel(ChannelId id) throws GspException {
        Channel channel = channels.get(id);
        if (channel == null) {
            try {
                // initialize=true runs the static block, which is what registers the channel.
                Class.forName(id.className, true, ChannelHive.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new GspException("payment channel " + id + " is not packaged", e);
            }
            channel = channels.get(id);
        }
        // The class loaded but registered nothing for this id.
        if (channel == null) {
            Log.e(LOG_TAG, "channel not registered: " + id);
            throw new GspException("payment channel " + id + " is not registered");
        }
        return channel;
    }
}
