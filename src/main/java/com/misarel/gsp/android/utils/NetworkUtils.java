package com.misarel.gsp.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

/**
 * State of the device's active network.
 */
public class NetworkUtils {

	/**
	 * True when there is an active network and it is connected.
	 */
	public static boolean isConnect(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// getActiveNetworkInfo returns null when no network is up, and a present network may still
		// be connecting.
		return info != null && info.isConnected();
	}

	/**
	 * "wifi", "mobile" or the lower-case type name of the active network; "none" without one.
	 */
	public static String getNetworkType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// A connecting network counts as none, so "wifi" and "mobile" mean connected.
		if (info == null || !info.isConnected()) {
			return "none";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return "mobile";
		}
		String name = info.getTypeName();
		// Locale.US keeps lower-casing the same on every device, whatever its default locale.
		return name == null ? "unknown" : name.toLowerCase(Locale.US);
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service counts as no network.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
