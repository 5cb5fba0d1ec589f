/*
 * Routes Logcat, toast and stdout output through one static switch, so each method does nothing
 * until setOpen(true); messages use the tag "GSP".
 */
package com.misarel.gsp.android.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * @ClassName: com.misarel.gsp.android.utils.LogUtils.java
 * @Description: log util
 */
public class LogUtils {
	private static String logTag = "GSP";
	/**
	 * Off by default and static, so one setOpen call affects every caller in the process.
	 */
	private static boolean isOpen = false;

	public static void log(String msg) {
		if (isOpen) {
			Log.d(logTag, msg);
		}
	}

	public static void logToast(Context context, String msg) {
		if (isOpen) {
			Toast toast = Toast.makeText(context, logTag + ":" + msg,
					Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	public static void systemOut(String msg) {
		if (isOpen) {
			System.out.println(msg);
		}
	}

	public static void e(String msg, Throwable e) {
		if (isOpen) {
			Log.e(logTag, msg, e);
		}
	}

	public static boolean isOpen() {
		return isOpen;
	}

	public static void setOpen(boolean isOpen) {
		LogUtils.isOpen = isOpen;
	}
}
