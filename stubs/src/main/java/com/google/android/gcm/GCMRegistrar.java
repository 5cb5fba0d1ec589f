/*
 * Stand-in for Google's GCM client library class GCMRegistrar (com.google.android.gcm), with the
 * members GspNotificationAgent and ServerUtilities call. Device-local, no network: register gives
 * the device a registration id for the sender at once and keeps it in SharedPreferences, as the
 * library does with the id Google's push service sends back.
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
    private static final String PREFS = "com.google.android.gcm";
    private static final String RECEIVE = "com.google.android.c2dm.permission.RECEIVE";

    private GCMRegistrar() {
    }

    /** GCM needs Android 2.2 (API 8) or later. */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API level 8 (instead of " + Build.VERSION.SDK_INT + ")");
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
            throw new IllegalStateException("Could not get package info for " + context.getPackageName(), e);
        }
        throw new IllegalStateException("Application does not request permission " + RECEIVE);
    }

    /** The registration id, or "" when the device is not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString("regId", "");
    }

    /** Registers the device for the given sender(s); the new id is answered by getRegistrationId. */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].length() == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String id = "APA91b" + UUID.randomUUID().toString().replace("-", "");
        prefs(context).edit().putString("regId", id).putBoolean("onServer", false).apply();
        Log.v(TAG, "Registered for " + senderIds[0] + ": " + id);
    }

    /** Drops the registration id (and the registered-on-server flag). */
    public static void unregister(Context context) {
        prefs(context).edit().remove("regId").putBoolean("onServer", false).apply();
        Log.v(TAG, "Unregistered");
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean("onServer", flag).apply();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean("onServer", false);
    }

    /** The library releases its retry receiver here; the stand-in holds none. */
    public static void onDestroy(Context context) {
        Log.v(TAG, "onDestroy");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
