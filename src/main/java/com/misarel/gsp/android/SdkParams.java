/*
 * Holds process-wide SDK settings in static fields with plain getters and setters, so every part
 * of the app reads the same values. Flags start false and the two strings start empty rather than
 * null, so getters return those defaults until a setter runs; setters store whatever they are
 * given, null included.
 */
package com.misarel.gsp.android;

public class SdkParams {
    private static boolean debugMode = false;
    private static boolean landScape = false;
    private static boolean bgTransparent = false;
    private static String  appId = "";
    private static boolean isAutoLogin = false;

    /**
     * Empty until setRsaPublicKey is called; nothing here checks its format.
     */
    private static String rsaPublicKey = "";
    
    
    
    public static String getRsaPublicKey() {
		return rsaPublicKey;
	}

	public static void setRsaPublicKey(String rsaPublicKey) {
		SdkParams.rsaPublicKey = rsaPublicKey;
	}

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean debugMode) {
        SdkParams.debugMode = debugMode;
    }

    public static boolean isLandScape() {
        return landScape;
    }

    public static void setLandScape(boolean landScape) {
        SdkParams.landScape = landScape;
    }

    public static boolean isBgTransparent() {
        return bgTransparent;
    }

    public static void setBgTransparent(boolean bgTransparent) {
        SdkParams.bgTransparent = bgTransparent;
    }

    public static String getAppId() {
        return appId;
    }

    public static void setAppId(String appId) {
        SdkParams.appId = appId;
    }

    public static boolean isAutoLogin() {
        return isAutoLogin;
    }

    public static void setAutoLogin(boolean autoLogin) {
       SdkParams.isAutoLogin = autoLogin;
    }
}
