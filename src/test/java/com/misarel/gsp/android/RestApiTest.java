/*
 * Exercises the Commucation GET, POST, PUT and DELETE helpers and GspEnvironment's server address
 * against a GspServer that GspEnvironmentTest.serve starts fresh for each test with app id A1 and
 * SECRET. Every request passes the secret and a random string that the reply has to echo back. The
 * tests check the effect on the server, that replies failing a check surface as GspException, and
 * that no deciphered reply reaches the log.
 */
package com.misarel.gsp.android;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import com.misarel.gsp.android.base.backend.Commucation;
import com.misarel.gsp.android.dc.model.DcParams;
import com.misarel.gsp.android.exception.GspException;

import gsp.standin.GspServer;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The enciphered GSP REST calls and the server address, on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RestApiTest {
	/**
	 * APP is a prefix that an app id and path are appended to, as in APP + "A1/config"; SECRET
	 * must equal the one the server was started with, or replies fail to check.
	 */
	static final String APP = "http://m.gameservice.example/v1/app_", SECRET = "s3cret";
	final Context context = RuntimeEnvironment.getApplication();
	GspServer server;

	@Before
	public void start() throws Exception {
		// Each test gets its own server, so token lists and request logs start empty.
		server = GspEnvironmentTest.serve("A1", SECRET, "{\"game_package\":\"com.misarel.gsp.android\"}");
	}

	@After
	public void stop() { server.stop(); }

	/**
	 * Pairs up alternating keys and values, so params("random", "11") gives {random=11}; an odd
	 * count throws ArrayIndexOutOfBoundsException on the last key.
	 */
	static Map<String, String> params(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void getPostPutAndDeleteAreEnciphered() throws Exception {
		assertEquals(server.configVersion(), Commucation.doGetRequest(APP + "A1/config", params("random", "11", "version", ""),
				SECRET, "11").getJSONObject("data").getString("version"));
		String token = APP + "A1/user_u1/token";
		Commucation.doPostRequest(token, params("user_token", "t1", "random", "12"), SECRET, "12", true);
		Commucation.doPutRequest(token, params("user_token", "t2", "random", "13"), SECRET, "13", false);
		// The comma, ampersand and equals sign check that a value crosses the request encoding
		// without being split.
		Commucation.doPutRequest(token, params("user_token", "t3, a&b=c", "random", "15"), SECRET, "15", true);
		assertEquals(Arrays.asList("t1", "t2", "t3, a&b=c"), server.tokens("u1"));
		// Deleting t1 leaves the other two tokens in their order.
		Commucation.doDeleteRequest(token, params("user_token", "t1", "random", "14"), SECRET, "14");
		assertEquals(Arrays.asList("t2", "t3, a&b=c"), server.tokens("u1"));
		// A reply's text must not be logged once deciphered; checkRandomString in any log line
		// marks such a reply.
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag(Commucation.LOG_TAG)) {
			assertFalse("deciphered reply logged: " + log.msg, log.msg.contains("checkRandomString"));
		}
	}

	@Test
	public void badRepliesRaiseGspException() {
		// Each row sends c[2] as random but checks c[3], so only the first row fails on the echo
		// alone; the others fail on ret, secret or path.
		String[][] cases = { // url, secret, random sent, random checked
				{ "A1/config", SECRET, "21", "22" }, // random not echoed
				{ "B2/config", SECRET, "23", "23" }, // ret 1
				{ "A1/config", "wrong", "24", "24" }, // other secret
				{ "A1/none", SECRET, "25", "25" } }; // 404
		for (String[] c : cases) {
			assertThrows(GspException.class, () -> Commucation.doGetRequest(APP + c[0], params("random", c[2]), c[1], c[3]));
		}
	}

	@Test
	public void serverAddressFollowsTheNodeGivenToInit() throws Exception {
		// Before any init there is no address and the call throws.
		assertThrows(GspException.class, () -> GspEnvironment.getInstance().getServerAddress());
		assertFalse(GspEnvironment.isDebugMode());
		// The device id and the debuggable flag are set before init, after which debug mode is
		// expected on.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
		context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		DcParams dc = new DcParams();
		dc.setDcServerNode(DcParams.DcServerNode.US);
		// Indexed by ServerNode ordinal, so the hosts must be listed in the enum's declaration
		// order.
		String[] hosts = { "http://qa.m.gameservice.example", "http://m.gameservice.example", "http://m.cn.gameservice.example" };
		for (GspEnvironment.ServerNode node : GspEnvironment.ServerNode.values()) {
			GspEnvironment.getInstance().init(context, "A1", SECRET, node, dc, null);
			assertEquals(hosts[node.ordinal()], GspEnvironment.getInstance().getServerAddress());
		}
		assertTrue(GspEnvironment.isDebugMode());
		// Waits up to 10 s for three requests so the background fetches end before stop(); it
		// asserts nothing and goes on either way.
		long end = System.currentTimeMillis() + 10000; // let init's config fetches end
		while (server.requests().size() < 3 && System.currentTimeMillis() < end) Thread.sleep(50);
	}
}
