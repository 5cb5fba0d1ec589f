/*
 * Stand-in for Google's GCM client library class GCMRegistrar (com.google.android.gcm), with the
 * members GspNotificationAgent and ServerUtilities call. Device-local, no network: register gives
 * the device a made-up registration id for the sender at once and keeps it in this stand-in's
 * own SharedPreferences file.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String TAG = "GCMRegistrar";
    private static final String PREFS = "gsp_push_standin";
    private static final String KEY_ID = "registration_id";
    private static final String KEY_SENT = "known_to_server";
    private static final String RECEIVE = "com.google.android.c2dm.permission.RECEIVE";

    private GCMRegistrar() {
    }

    /** GCM needs Android 2.2 (API 8) or later. */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            throw new UnsupportedOperationException("push needs API 8 or later, this device has " + Build.VERSION.SDK_INT);
        }
    }

    /** The app must ask for the permission to receive GCM messages. */
    public static void checkManifest(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    if (RECEIVE.equals(permission)) {
                        return;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("no package info for " + context.getPackageName(), e);
        }
        throw new IllegalStateException("the manifest lacks " + RECEIVE);
    }

    /** The registration id, or "" when the device is not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_ID, "");
    }

    /** Registers the device for the given sender(s); the new id is answered by getRegistrationId. */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].length() == 0) {
            throw new IllegalArgumentException("a sender id is needed to register");
        }
        String id = "standin-" + UUID.randomUUID();
        prefs(context).edit().putString(KEY_ID, id).putBoolean(KEY_SENT, false).apply();
        Log.v(TAG, "sender " + senderIds[0] + " gave id " + id);
    }

    /** Drops the registration id (and the registered-on-server flag). */
    public static void unregister(Context context) {
        prefs(context).edit().remove(KEY_ID).putBoolean(KEY_SENT, false).apply();
        Log.v(TAG, "registration id dropped");
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_SENT, flag).apply();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(KEY_SENT, false);
    }

    /** The library releases its retry receiver here; the stand-in holds none. */
    public static void onDestroy(Context context) {
        Log.v(TAG, "nothing to release");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
