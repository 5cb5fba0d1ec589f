package com.misarel.gsp.android.utils;

/**
 * Base64 text of bytes, with a line break every 76 characters.
 */
public class Base64 {

	public static String encode(byte[] data) {
		// DEFAULT pads with "=" and also ends the text with a newline.
		return android.util.Base64.encodeToString(data, android.util.Base64.DEFAULT);
	}
}
