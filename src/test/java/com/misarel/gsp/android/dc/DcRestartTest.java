/*
 * Fakes a fresh process after an earlier run: three unsent records in the DC log file, the
 * activation flag set and a saved game config naming the DC URL. It then starts the agent, logs an
 * activation and one tutorial event, and polls the server until four records arrive. The three old
 * records must come first in file order, the new tutorial event last, and no second activation
 * record may appear.
 */
package com.misarel.gsp.android.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.misarel.gsp.android.GspLocalSetting;
import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.dc.model.DcParams;

import gsp.standin.GspServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A fresh process after a run that saved the config, sent activation and left three records unsent. */
@RunWith(RobolectricTestRunner.class)
public class DcRestartTest {

	@Test
	public void recordsLeftInTheDcLogAreSentFirstAndActivationNotAgain() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		GspMetaInfo.init(context);
		// These three records play the part of ones written by an earlier run but never posted.
		new FileUtils(context, Config.DC_FILENAME).write(Arrays.asList("{\"_ac_type\":\"3\",\"role_id\":\"old1\"}",
				"{\"_ac_type\":\"15\",\"role_id\":\"old2\"}", "{\"_ac_type\":\"4\",\"role_id\":\"old3\"}"));
		// With the flag already "true", the dcUserActivate_11 call below must add nothing, as the
		// expected list has no type 11.
		GspLocalSetting.getInstance().setStringValueByKey(context, GspLocalSetting.KEY.dc_user_activate_11, "true");
		// The saved config is DcSenderTest.CONFIG, whose dc_url is the URL the final assertion
		// expects a POST to.
		GspLocalSetting.getInstance().setStringValueByKey(context, GspLocalSetting.KEY.game_config_info_json_fromat, DcSenderTest.CONFIG);
		GspServer server = DcSenderTest.startServer();
		try {
			GspDcAgent.getInstance().dcStart(context, "JPZS", "Android", DcParams.DcServerNode.US);
			GspDcAgent.getInstance().init(context);
			GspDcAgent.dcUserActivate_11(context, 0, "store", null);
			GspDcAgent.dcTutorialStr_3(context, DcSenderTest.ATTACH.replace("tag", "new"));

			List<String> got = new ArrayList<String>();
			// Rebuilds the list from every received record each 50 ms until four are there or 20 s
			// pass; a timeout shows up as a shorter list below.
			for (long end = System.currentTimeMillis() + 20000; got.size() < 4 && System.currentTimeMillis() < end; Thread.sleep(50)) {
				got.clear();
				for (Object r : server.dcRecords()) {
					got.add(((JSONObject) r).getString("_ac_type") + " " + ((JSONObject) r).getString("role_id"));
				}
			}
			// Order matters: left records go before the new event.
			assertEquals("[3 old1, 15 old2, 4 old3, 3 new]", got.toString());
			assertTrue(server.requests().contains("POST http://dc.gameservice.example/restapi.php"));
		} finally {
			server.stop();
		}
	}
}
