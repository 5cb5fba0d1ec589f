/*
 * Drives GspDcAgent's event methods and checks what reaches the dc_url of CONFIG on one GspServer
 * shared by all tests in the JVM. Each test tags its records with its own role_id through
 * attach(tag), and await collects only those, so records from other tests don't count. The tests
 * cover one event's fields after a full GspEnvironment init, batching and resending after a
 * refused post, deflating of long posts, and which event types and JSON inputs produce records.
 * setUp clears the failing switch before every test so a refusing server never carries over.
 */
package com.misarel.gsp.android.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.misarel.gsp.android.CallbackModuleInit;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspEnvironment.GspModuleId;
import com.misarel.gsp.android.GspEnvironmentTest;
import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.dc.model.AttachParameter;
import com.misarel.gsp.android.dc.model.DcParams;

import gsp.standin.GspServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DcSenderTest {

	/**
	 * Served by the tests here and saved as local config by DcRestartTest; its dc_url is the URL
	 * the request-log assertions expect.
	 */
	static final String CONFIG = "{\"game_package\":\"com.misarel.gsp.android\",\"dc\":{\"dc_url\":\"http://dc.gameservice.example/restapi.php\"}}";
	/**
	 * role_id "tag" is replaced per test so await can pick out that test's records.
	 */
	static final String ATTACH = "{\"partition\":\"p1\",\"server\":\"s1\",\"role_id\":\"tag\"}";
	private static GspServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		GspMetaInfo.init(context);
		// The field is static, so only the first test starts a server and every later one reuses
		// it until stopServer.
		server = server == null ? startServer() : server; // one per JVM: HttpUtil reads the proxy once
		server.setDcFailing(false);
	}

	static GspServer startServer() throws Exception {
		return GspEnvironmentTest.serve("app1", "secret1", CONFIG);
	}

	@AfterClass
	public static void stopServer() { server.stop(); }

	@Test
	public void eventReachesTheDcUrlOfTheConfigWithItsFields() throws Exception {
		// Collects the DC module's init result; the loop below idles the main looper so callbacks
		// posted to it can run.
		final List<GspErrorCode> dcInit = new ArrayList<GspErrorCode>();
		DcParams params = new DcParams();
		params.setUniqueKey("JPZS");
		params.setPlatform("Android");
		params.setDcServerNode(DcParams.DcServerNode.US);
		GspEnvironment.getInstance().init(context, "app1", "secret1", GspEnvironment.ServerNode.US, params, new CallbackModuleInit() {
			public void onAllMoudleComplete(GspErrorCode code, String message) {}

			public void onMoudleComplete(GspModuleId module, GspErrorCode code, String message) {
				if (module == GspModuleId.DC) {
					dcInit.add(code);
				}
			}
		});
		for (long end = System.currentTimeMillis() + 20000; dcInit.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("[SUCCESS]", dcInit.toString());

		GspDcAgent.dcUserTrack_101(context, "shop", "open", Collections.singletonMap("item", "sword"), attach("job"));

		// get(0) throws IndexOutOfBoundsException if nothing tagged job arrived in 20 s.
		JSONObject r = await("job", 1).get(0);
		// Values are compared as text, so the number 101 matches the string "101"; the record may
		// hold further keys.
		assertFields(new JSONObject("{\"_ac_type\":101,\"category\":\"shop\",\"sub_category\":\"open\",\"item\":\"sword\",\"partition\":\"p1\","
				+ "\"server\":\"s1\",\"udid\":\"a1b2c3d4\",\"platform\":\"Android\"}"), r);
		assertTrue(r.has("time") && r.has("_user_id"));
		assertTrue(server.requests().contains("POST http://dc.gameservice.example/restapi.php"));
	}

	@Test
	public void batchesOfAtMostTenInOrderAndAFailedPostKeepsItsBatch() throws Exception {
		start();
		// Marks where this test's posts begin in the server's shared post log.
		int firstPost = server.dcPosts().size();
		server.setDcFailing(true);
		List<Integer> steps = new ArrayList<Integer>();
		// steps lists 1 to 25 in the order they are sent, all while the server refuses posts.
		for (int step = 1; step <= 25; steps.add(step++)) {
			GspDcAgent.dcStepOfTutorial_15(context, step, attach("batch"));
		}
		for (long end = System.currentTimeMillis() + 20000; server.dcPosts().size() == firstPost && System.currentTimeMillis() < end;) {
			Thread.sleep(1); // the next event comes right on the failed post's heels
		}
		// The first post after firstPost must be a refused one.
		assertTrue("no failed post", server.dcPosts().size() > firstPost && !server.dcPosts().get(firstPost).accepted);
		server.setDcFailing(false);
		// With posts accepted again, a 26th event is sent.
		GspDcAgent.dcStepOfTutorial_15(context, 26, attach("batch"));
		steps.add(26);

		// All 26 steps must arrive once each and in order, so the refused batch was kept and sent
		// ahead of later events.
		assertEquals(steps.toString(), values(await("batch", 26), "step"));
		// No post may carry more than 10 records, and at least one accepted post must carry
		// exactly 10.
		int largest = 0;
		for (GspServer.DcPost p : server.dcPosts().subList(firstPost, server.dcPosts().size())) {
			assertTrue("batch of " + p.records, p.records <= 10);
			largest = p.accepted ? Math.max(largest, p.records) : largest;
		}
		assertEquals(10, largest);
	}

	@Test
	public void postIsDeflatedAbove320CharactersOfParamsText() throws Exception {
		start();
		// An empty pad first, to learn the record's text as the server stored it.
		GspDcAgent.generalDc(context, "150", pad(0), attach("gz"));
		// the params text: the map {_batch_value=[record], _uniq_key=JPZS} as text
		int plain = Config.MIN_DEFLATE_LENGTH - ("{_batch_value=[" + await("gz", 1).get(0) + "], _uniq_key=JPZS}").length();
		assertTrue("record too long for the threshold", plain >= 0);
		int firstPost = server.dcPosts().size();
		GspDcAgent.generalDc(context, "150", pad(plain), attach("gz"));
		await("gz", 2);
		GspDcAgent.generalDc(context, "150", pad(plain + 1), attach("gz"));
		List<JSONObject> got = await("gz", 3);
		// The limit is inclusive: text exactly at the threshold goes plain, one character more
		// goes deflated.
		assertEquals("320 plain, 321 deflated", "false true", server.dcPosts().get(firstPost).deflated + " " + server.dcPosts().get(firstPost + 1).deflated);
		assertEquals(pad(plain).get("pad") + pad(plain + 1).get("pad"), got.get(1).getString("pad") + got.get(2).getString("pad"));
		Map<String, String> marks = pad(plain + 1); // deflated too, with marks a form would split or decode
		// The appended characters are &, =, + and %, so a body read as a form would lose or change
		// them.
		String sent = marks.get("pad") + "a&b=c+d%";
		marks.put("pad", sent);
		GspDcAgent.generalDc(context, "150", marks, attach("gz"));
		assertEquals(sent, await("gz", 4).get(3).getString("pad"));
	}

	@Test
	public void onlyValidEventsGoAndJsonFormsKeepTheirFields() throws Exception {
		start();
		String a = ATTACH.replace("tag", "only");
		// The expected list keeps only 111 and 299 from these, so 110, 300 and the non-number must
		// be dropped.
		for (String type : new String[] {"110", "111", "299", "300", "abc"}) {
			GspDcAgent.generalDc(context, type, pad(1), attach("only"));
		}
		// Two activation calls, yet the expected list holds a single type 11 record.
		GspDcAgent.dcUserActivate_11(context, GspDcAgent.UserActiveCategory.MARKET, "store", attach("only"));
		GspDcAgent.dcUserActivate_11(context, 0, "store", a);
		String coinGain = "{\"module\":\"shop\",\"category\":\"buy\",\"item_id\":\"i7\",\"item_name\":\"gem\",\"cost\":5,\"num\":2,\"coin1\":3,"
				+ "\"coin2\":4,\"currency\":\"gold\",\"level\":9,\"current_stage\":3,\"high_stage\":6,\"stage_mode\":1}";
		String userStatus = "{\"is_new\":true,\"vip_level\":2,\"game_coin\":30,\"happy_coin\":7,\"level\":12,\"friendship\":4,\"energy\":5,"
				+ "\"exp\":88,\"friend_num\":11,\"friend_active_num\":3,\"login_num\":21,\"total_num\":99,\"current_stage\":4,\"high_stage\":8}";
		GspDcAgent.dcCoinGain_72(context, coinGain, a);
		GspDcAgent.dcUserStatus_9(context, userStatus, "{\"guild\":\"g1\"}", a);
		// Coin gain without currency, status with malformed extra JSON, and malformed event or
		// attach JSON must each yield no record.
		GspDcAgent.dcCoinGain_72(context, coinGain.replace("\"currency\":\"gold\",", ""), a);
		GspDcAgent.dcUserStatus_9(context, userStatus, "{bad", a);
		GspDcAgent.generalDc(context, "150", "{bad", a);
		GspDcAgent.generalDc(context, "150", "{\"k\":\"v\"}", "{bad");
		GspDcAgent.generalDc(context, "150", "{\"k\":\"v\"}", a);

		List<JSONObject> got = await("only", 6);
		// After six records arrive, none of the rejected calls may be among them.
		assertEquals("[111, 299, 11, 72, 9, 150]", values(got, "_ac_type"));
		assertFields(new JSONObject(coinGain), got.get(3));
		// is_new true is expected as 1 in the sent record, and the extra JSON's guild field is
		// merged into it.
		assertFields(new JSONObject(userStatus.replace("true", "1")).put("guild", "g1"), got.get(4));
		assertEquals("v", got.get(5).getString("k"));
	}

	/**
	 * Starts the agent with the same key, platform and node as the first test.
	 */
	private void start() {
		GspDcAgent.getInstance().dcStart(context, "JPZS", "Android", DcParams.DcServerNode.US);
	}

	/**
	 * Builds the AttachParameter whose role_id is tag, the field await filters on.
	 */
	private static AttachParameter attach(String tag) throws Exception {
		return AttachParameter.objectFromJson(ATTACH.replace("tag", tag));
	}

	/**
	 * A mutable one-entry map whose pad value is length copies of one character: new char[length]
	 * is all '\0', each then replaced; mutable so a test can put a new value.
	 */
	private static Map<String, String> pad(int length) {
		return new java.util.HashMap<String, String>(Collections.singletonMap("pad", new String(new char[length]).replace('\0', '\u91d1')));
	}

	/**
	 * Each expected key's value, via toString, must equal the record's getString; a missing key
	 * throws JSONException, extra keys pass.
	 */
	private static void assertFields(JSONObject expected, JSONObject record) throws Exception {
		for (Iterator<String> keys = expected.keys(); keys.hasNext();) {
			String key = keys.next();
			assertEquals(key, expected.get(key).toString(), record.getString(key));
		}
	}

	/**
	 * The key's values in record order as text, like "[111, 299]", for comparing with a literal.
	 */
	private static String values(List<JSONObject> records, String key) throws Exception {
		List<String> values = new ArrayList<String>();
		for (JSONObject r : records) {
			values.add(r.getString(key));
		}
		return values.toString();
	}

	/** The records with role_id tag that arrived, once there are count of them (or 20 s passed). */
	private static List<JSONObject> await(String tag, int count) throws Exception {
		// Rebuilt from scratch each round since dcRecords holds the whole history; entries that
		// are not JSONObject are skipped.
		List<JSONObject> got = new ArrayList<JSONObject>();
		// Returns fewer than count after 20 s instead of failing; callers then fail on get or the
		// comparison.
		for (long end = System.currentTimeMillis() + 20000; got.size() < count && System.currentTimeMillis() < end; Thread.sleep(50)) {
			got.clear();
			for (Object r : server.dcRecords()) {
				if (r instanceof JSONObject && tag.equals(((JSONObject) r).optString("role_id"))) {
					got.add((JSONObject) r);
				}
			}
		}
		return got;
	}
}
