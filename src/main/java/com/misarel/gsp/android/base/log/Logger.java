/*
 * Each getLogger call builds a new instance, and d, i and e pass the message to the matching
 * android.util.Log level under its tag.
 */
package com.misarel.gsp.android.base.log;

import android.util.Log;

/**
 * A named logger over android.util.Log.
 */
public class Logger {

	private final String tag;

	private Logger(String tag) {
		this.tag = tag;
	}

	public static Logger getLogger(String tag) {
		return new Logger(tag);
	}

	public void d(String msg) {
		Log.d(tag, msg);
	}

	public void i(String msg) {
		Log.i(tag, msg);
	}

	public void e(String msg, Throwable e) {
		Log.e(tag, msg, e);
	}
}
