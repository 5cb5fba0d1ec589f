package com.misarel.gsp.android.payment.encoding;

import java.util.Locale;

/**
 * Country and language of the device's default locale.
 */
public class MetaInfo {

    public static String getCountry() {
        // Returns an empty string when the default locale has no country. The language can be
        // empty the same way.
        return Locale.getDefault().getCountry();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
