package com.misarel.gsp.android;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Device and app facts used by the modules. Methods without a Context use the one given to init.
 */
public class GspMetaInfo {

	private static Context context;
	private static String installKey;

	/**
	 * Usual places of an su binary on a rooted device.
	 */
	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
			"/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su",
			"/data/local/xbin/su" };

	/**
	 * Keeps the context and makes the InstallKey (a random UUID) in the file shared with the engine
	 * when it is absent; an existing key is kept.
	 */
	public static synchronized void init(Context ctx) {
		// ctx must not be null. The application context is kept so that no activity is held by
		// this static field.
		Context app = ctx.getApplicationContext();
		context = app != null ? app : ctx;
		// Read from the file shared with the engine, so both use the same InstallKey for this
		// install.
		String key = GspLocalSetting.getInstance().getStringValueByKeyWithEngineSameCacheFile(context);
		if (key == null || key.length() == 0) {
			key = UUID.randomUUID().toString();
			GspLocalSetting.getInstance().setStringValueByKeyWithEngineSameCacheFile(context, key);
		}
		installKey = key;
	}

	public static String getPackageName() {
		return context == null ? null : context.getPackageName();
	}

	/**
	 * The ANDROID_ID of the device.
	 */
	public static String getUdid() {
		if (context == null) {
			return null;
		}
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Null until init has run in this process.
	 */
	public static String getInstallKey() {
		return installKey;
	}

	/**
	 * Current time in Beijing (GMT+8), e.g. "2015-03-01 18:30:00".
	 */
	public static String getBeijingTimeStr() {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return format.format(new Date());
	}

	/**
	 * Offset of the default time zone from GMT now, in whole hours.
	 */
	public static int getTimeZone() {
		// Integer division drops part hours, so +5:30 gives 5 and -3:30 gives -3. Daylight saving
		// in force at this moment is included.
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 60 * 1000);
	}

	public static String getCountry() {
		return Locale.getDefault().getCountry();
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getApkVersionName(Context context) {
		return GspEnvironment.getAppVersionName(context);
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * The system's default HTTP user agent.
	 */
	public static String getUa() {
		return System.getProperty("http.agent");
	}

	/**
	 * True when an su binary exists in one of the usual places (a rooted device).
	 */
	public static boolean isJailbreak() {
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	public static String getMacAddress() {
		// Null until init has supplied a context.
		return context == null ? null : getMacAddress(context);
	}

	/**
	 * The Wi-Fi MAC address, or null when it cannot be read.
	 */
	public static String getMacAddress(Context context) {
		try {
			// A SecurityException from the system is reported as null rather than thrown.
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm == null ? null : wm.getConnectionInfo();
			return info == null ? null : info.getMacAddress();
		} catch (SecurityException e) {
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	public static String getSerialNumber() {
		return Build.SERIAL;
	}

	/**
	 * Guesses from the build properties whether this runs on an emulator.
	 */
	public static boolean isAndroidEmulator() {
		// Any single match counts, so a real device with such build values is also reported as an
		// emulator.
		return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for") || Build.MANUFACTURER.contains("Genymotion")
				|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
				|| "google_sdk".equals(Build.PRODUCT);
	}

	/**
	 * Screen size in pixels, "width x height", e.g. "720x1280".
	 */
	public static String getResolution() {
		if (context == null) {
			return null;
		}
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	/**
	 * Screen diagonal in inches with one decimal, e.g. "4.7".
	 */
	public static String getClientsize() {
		if (context == null) {
			return null;
		}
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Physical size per axis is pixels over dots per inch. For example, 720/320 = 2.25 and
		// 1280/320 = 4.0 give a diagonal of about 4.59, shown as "4.6".
		double w = dm.widthPixels / (double) dm.xdpi;
		double h = dm.heightPixels / (double) dm.ydpi;
		// Locale.US keeps the decimal separator a dot whatever the device locale is.
		return String.format(Locale.US, "%.1f", Math.sqrt(w * w + h * h));
	}

	/**
	 * The first non-loopback IPv4 address of the network interfaces, or null.
	 */
	public static String getIpAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces == null) {
				return null;
			}
			// Interfaces come in the system's order, so on a device with several networks the
			// first one listed wins, which is not necessarily Wi-Fi. IPv6 and loopback addresses
			// are skipped.
			for (NetworkInterface ni : Collections.list(interfaces)) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			// A socket failure is only logged; the caller gets null.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The application label.
	 */
	public static String getAppName(Context context) {
		return GspEnvironment.getInstance().getAppName(context);
	}

	/**
	 * The resource id of the application icon.
	 */
	public static int getIcon(Context context) {
		return GspEnvironment.getInstance().getIcon(context);
	}
}
