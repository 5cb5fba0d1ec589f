/*
 * Runs the notification module with a GCM config against a GspServer started once per class,
 * reusing GcnPollingTest's startServer, init and await. Setting the game user id must post the GCM
 * registration id as that user's token and mark it registered on the server, and unregister must
 * undo both. destroy must stop the retries against a server that refuses the token, and init must
 * register nothing for a closed, unknown-type or sender-less config.
 */
package com.misarel.gsp.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import com.google.android.gcm.GCMRegistrar;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.config.GspConfigParseHelper;
import com.misarel.gsp.android.exception.GspException;

import gsp.standin.GspServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmPushTest {

	/**
	 * An open GCM node with a sender id; startServer wraps it into a full config.
	 */
	static final String GCM = "{\"is_open\":\"true\",\"service_type\":\"GCM\",\"sender_id\":\"123456789\"}";
	private static GspServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void start() throws Exception {
		server = GcnPollingTest.startServer("1001", GCM);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void registrationIdBecomesATokenOnTheServerAndUnregisterDeletesIt() throws Exception {
		GcnPollingTest.init(app, server);
		// Init alone must have produced a GCM registration id.
		String regId = GCMRegistrar.getRegistrationId(app);
		assertFalse("not registered with GCM", regId.isEmpty());

		GspEnvironment.getInstance().setGameUserId("u9");
		// Waits until the server holds the id as u9's token and the registrar marks it registered
		// there.
		GcnPollingTest.await(() -> server.tokens("u9").contains(regId) && GCMRegistrar.isRegisteredOnServer(app));

		ServerUtilities.unregister(app, "u9", regId, GspMetaInfo.getMacAddress(app));
		assertTrue(server.tokens("u9").isEmpty());
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
	}

	@Test
	public void destroyStopsTheServerRegistrationRetries() throws Exception {
		GcnPollingTest.init(app, server);
		// refuses this app's token: ServerUtilities backs off 2 s+ and retries
		GspServer refusing = GcnPollingTest.startServer("9999", GCM);
		GspEnvironment.getInstance().setGameUserId("u9");
		// Waits for the first token post to reach the refusing server before destroying.
		GcnPollingTest.await(() -> tokenPosts(refusing) == 1);
		GspNotificationAgent.getInstance().destroy(app);
		// the abandoned registration ends by unregistering from GCM
		GcnPollingTest.await(() -> GCMRegistrar.getRegistrationId(app).isEmpty());
		// Still one post: the retry the backoff would have sent never went out.
		assertEquals("retried after destroy", 1, tokenPosts(refusing));
		refusing.stop();
	}

	@Test
	public void initRegistersNothingUnlessOpenWithAKnownTypeAndASenderId() throws Exception {
		String[] nodes = {"{\"is_open\":\"false\",\"service_type\":\"GCN\"}",
				"{\"is_open\":\"true\",\"service_type\":\"APNS\"}",
				"{\"is_open\":\"true\",\"service_type\":\"GCM\",\"sender_id\":\"\"}"};
		// Each node is parsed into the notification config before init; only the third, with an
		// empty sender_id, is expected to throw.
		for (int i = 0; i < nodes.length; i++) {
			GspConfigParseHelper.parseNotificationConfigInfo(new JSONObject("{\"notification\":" + nodes[i] + "}"));
			try {
				GspNotificationAgent.getInstance().init(app);
				// The first two nodes must return normally; if the third returns instead, this
				// assertion fails, since AssertionError is not caught.
				assertTrue("no GspException without sender_id", i < 2);
			} catch (GspException e) {
				assertEquals(2, i);
			}
			// Whatever the outcome, no polling alarm, started service or GCM id may be left.
			assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
			assertNull(shadowOf(app).getNextStartedService());
			assertEquals("", GCMRegistrar.getRegistrationId(app));
		}
	}

	/**
	 * Counts POST lines for u9's token path in the server's request log.
	 */
	private static int tokenPosts(GspServer s) {
		return (int) s.requests().stream().filter(r -> r.startsWith("POST ") && r.contains("/user_u9/token")).count();
	}
}
