/*
 * Starts the DC agent, logs one tutorial event and polls up to 15 s for the DC log file in the
 * app's files directory. The single JSON record written there must carry the event type, platform,
 * the device id taken from ANDROID_ID, the attach's server and the time, time zone, location and
 * client type fields.
 */
package com.misarel.gsp.android.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.dc.model.DcParams;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DcLogFileTest {

	@Test
	public void eventIsFlushedToTheLogFileWithItsCommonFields() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Set before GspMetaInfo.init so that the record's udid can be expected to equal it.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
		GspMetaInfo.init(context);
		GspDcAgent.getInstance().dcStart(context, "JPZS", "Android", DcParams.DcServerNode.US);

		GspDcAgent.dcTutorialStr_3(context, "{\"partition\":\"p1\",\"server\":\"s1\",\"role_id\":\"r1\"}");

		// The path is joined by string concatenation, with no separator added between the
		// directory and Config.DC_FILENAME.
		File log = new File(context.getFilesDir() + Config.DC_FILENAME);
		long deadline = System.currentTimeMillis() + 15000;
		while (!log.exists() && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
		}
		assertTrue("dc_log not written", log.exists());
		// trim drops trailing whitespace; parsing the whole file as one object only works while
		// exactly one record is in it.
		JSONObject record = new JSONObject(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).trim());
		assertEquals("3", record.getString("_ac_type"));
		assertEquals("Android", record.getString("platform"));
		assertEquals("a1b2c3d4e5f60708", record.getString("udid"));
		assertEquals("s1", record.getString("server"));
		assertTrue(record.has("time") && record.has("time_zone") && record.has("location") && record.has("clienttype"));
	}
}
