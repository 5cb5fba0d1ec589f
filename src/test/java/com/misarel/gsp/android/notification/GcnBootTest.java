/*
 * Saves, as an earlier run would, a GCN config with a 90000 ms loop period plus the app id, key
 * and user id, then broadcasts BOOT_COMPLETED. It expects a repeating alarm at that period whose
 * PendingIntent starts PollingService with the saved app id and key as extras.
 */
package com.misarel.gsp.android.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.misarel.gsp.android.GspLocalSetting;
import com.misarel.gsp.android.GspLocalSetting.KEY;
import com.misarel.gsp.android.notification.gcn.PollingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** A fresh process at boot: only what an earlier run saved. */
@RunWith(RobolectricTestRunner.class)
public class GcnBootTest {

	@Test
	public void bootReschedulesPollingFromTheSavedConfigAndIds() {
		Application app = RuntimeEnvironment.getApplication();
		GspLocalSetting settings = GspLocalSetting.getInstance();
		// loop_period is a string in the config, yet the alarm's interval is checked as the number
		// 90000.
		settings.setStringValueByKey(app, KEY.game_config_info_json_fromat, "{\"game_package\":\"com.misarel.gsp.android\","
				+ "\"notification\":{\"is_open\":\"true\",\"service_type\":\"GCN\",\"loop_period\":\"90000\"}}");
		settings.setStringValueByKey(app, KEY.metahive_gsp_appid, "1001");
		settings.setStringValueByKey(app, KEY.metahive_gsp_appkey, "s3cr3t");
		settings.setStringValueByKey(app, KEY.metahive_game_userid, "u1");

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Broadcasts are delivered on the main looper, so no receiver runs until it is idled.
		shadowOf(Looper.getMainLooper()).idle();

		// null if nothing was scheduled, which fails with NullPointerException on the next line.
		ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(90000, alarm.getIntervalMs());
		// The Intent wrapped by the alarm's PendingIntent.
		Intent polling = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(PollingService.class.getName(), polling.getComponent().getClassName());
		assertEquals("1001", polling.getStringExtra("gspAppId"));
		assertEquals("s3cr3t", polling.getStringExtra("gspAppKey"));
	}
}
