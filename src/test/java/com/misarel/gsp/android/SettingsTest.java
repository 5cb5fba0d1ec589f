/*
 * Checks GspLocalSetting's storage by key and the InstallInfo preferences file it shares with the
 * engine, LogUtils' switch over log lines and toasts, and SdkApiHive's lookup when no channel SDK
 * is present.
 */
package com.misarel.gsp.android;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.misarel.gsp.android.GspLocalSetting.KEY;
import com.misarel.gsp.android.utils.LogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void settingsByKeyAndTheInstallKeySharedWithTheEngine() {
		GspLocalSetting setting = GspLocalSetting.getInstance();
		// An unset key reads as the empty string, not null.
		assertEquals("", setting.getStringValueByKey(context, KEY.config_version));
		setting.setStringValueByKey(context, KEY.config_version, "v2");
		assertEquals("v2", setting.getStringValueByKey(context, KEY.config_version));
		GspMetaInfo.init(context);
		// The file name is the package name plus ".InstallInfo"; GspMetaInfo.init is expected to
		// have stored its install key there under InstallKey.
		SharedPreferences engine = context.getSharedPreferences(context.getPackageName() + ".InstallInfo", 0);
		assertEquals(GspMetaInfo.getInstallKey(), engine.getString("InstallKey", null));
		engine.edit().remove("InstallKey").commit();
		// With the entry removed, the shared-file lookup gives null rather than "".
		assertNull(setting.getStringValueByKeyWithEngineSameCacheFile(context));
		engine.edit().putString("InstallKey", "from-engine").commit();
		// A second init adopts the key the engine wrote into the shared file.
		GspMetaInfo.init(context);
		assertEquals("from-engine", GspMetaInfo.getInstallKey());
	}

	@Test
	public void logUtilsLogsOnlyWhenSwitchedOn() {
		// Only calls made while the switch is on may produce output.
		LogUtils.setOpen(false);
		LogUtils.log("hidden");
		LogUtils.logToast(context, "hidden");
		LogUtils.setOpen(true);
		LogUtils.log("shown");
		LogUtils.logToast(context, "shown");
		LogUtils.setOpen(false);
		// Just the "shown" line reaches the GSP tag, and the toast text gets a "GSP:" prefix.
		assertEquals("shown", ShadowLog.getLogsForTag("GSP").get(0).msg);
		assertEquals(1, ShadowLog.getLogsForTag("GSP").size());
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("GSP:shown", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void getSdkApiLogsAndGivesNullWithNoChannelPackaged() {
		for (SdkApiHive.SdkType type : SdkApiHive.SdkType.values()) {
			assertNull(SdkApiHive.getSdkApi(type));
		}
		// One log line per SdkType for which no API was found.
		assertEquals(SdkApiHive.SdkType.values().length, ShadowLog.getLogsForTag(SdkApiHive.LOG_TAG).size());
	}
}
