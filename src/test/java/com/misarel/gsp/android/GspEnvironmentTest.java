package com.misarel.gsp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.provider.Settings;

import com.misarel.gsp.android.GspEnvironment.GspModuleId;
import com.misarel.gsp.android.GspLocalSetting.KEY;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.dc.model.DcParams;
import com.misarel.gsp.android.exception.GspException;

import com.google.android.gcm.GCMRegistrar;

import gsp.standin.GspServer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GspEnvironmentTest {

	static final String APP_ID = "1042", SECRET = "s3cr3t-key";
	static final String PKG = "\"game_package\":\"com.misarel.gsp.android\"";
	static final String QUIET = "\"notification\":{\"is_open\":\"false\",\"service_type\":\"GCN\"}";

	private Context context;
	private GspServer server;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Sets a fixed ANDROID_ID so that every run sees the same device identifier.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
	}

	@After
	public void tearDown() {
		// server is null when a test never started one or set it null after stopping it, so stop
		// is never called twice.
		if (server != null) {
			server.stop();
		}
	}

	/** Starts the stand-in on a game_config_info file and points the SDK's proxy at it. */
	public static GspServer serve(String appId, String secret, String config) throws Exception {
		File file = File.createTempFile("game_config_info", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), config.getBytes(StandardCharsets.UTF_8));
		GspServer s = GspServer.start(appId, secret, file);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(s.getPort()));
		return s;
	}

	/** GspEnvironment.init; answers the code of each module's onMoudleComplete once all five are told. */
	static Map<GspModuleId, GspErrorCode> init(Context context) throws Exception {
		// Keyed by module, so a module reported twice overwrites its code, and size counts
		// distinct modules rather than callbacks.
		final Map<GspModuleId, GspErrorCode> codes = new EnumMap<GspModuleId, GspErrorCode>(GspModuleId.class);
		DcParams dc = new DcParams();
		dc.setUniqueKey("JPZS");
		dc.setPlatform("Android");
		dc.setDcServerNode(DcParams.DcServerNode.US);
		GspEnvironment.getInstance().init(context, APP_ID, SECRET, GspEnvironment.ServerNode.US, dc, new CallbackModuleInit() {
			@Override
			public void onAllMoudleComplete(GspErrorCode code, String message) {
			}

			@Override
			public void onMoudleComplete(GspModuleId module, GspErrorCode code, String message) {
				codes.put(module, code);
			}
		});
		// Polls for up to 20 seconds, draining the main looper on each 50 ms pass so that
		// callbacks posted to the main thread run. The assert below fails with the codes received
		// if any module stays silent.
		long deadline = System.currentTimeMillis() + 20000;
		while (codes.size() < GspModuleId.values().length && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals("modules told: " + codes, GspModuleId.values().length, codes.size());
		return codes;
	}

	@Test
	public void initFetchesAndSavesTheConfigAndStartsEachModule() throws Exception {
		// dc_url gives DC a fixed address, which the test later expects to find in the saved copy.
		server = serve(APP_ID, SECRET, "{" + PKG + "," + QUIET + ",\"payment\":{},\"dc\":{\"dc_url\":\"http://dc.gameservice.example/restapi.php\"}}");

		Map<GspModuleId, GspErrorCode> codes = init(context);

		assertEquals(GspErrorCode.SUCCESS, codes.get(GspModuleId.DC));
		assertEquals(GspErrorCode.SUCCESS, codes.get(GspModuleId.NOTIFICATION));
		assertEquals(GspErrorCode.SUCCESS, codes.get(GspModuleId.PAYMENT));
		assertEquals(server.configVersion(), GspLocalSetting.getInstance().getStringValueByKey(context, KEY.config_version));
		JSONObject saved = new JSONObject(GspLocalSetting.getInstance().getStringValueByKey(context, KEY.game_config_info_json_fromat));
		assertEquals("http://dc.gameservice.example/restapi.php", saved.getJSONObject("dc").getString("dc_url"));
		assertTrue(server.requests().toString(), server.requests().toString().contains("GET http://m.gameservice.example/v1/app_" + APP_ID + "/config?"));
	}

	@Test
	public void gameUserIdIsKeptHandedToTheModulesAndReadBackInAFreshProcess() throws Exception {
		// Notification is open here with a GCM sender_id, so setting the user id leads the module
		// to register a token.
		server = serve(APP_ID, SECRET, "{" + PKG + ",\"notification\":{\"is_open\":\"true\",\"service_type\":\"GCM\",\"sender_id\":\"4711\"},\"payment\":{},\"dc\":{}}");
		init(context);

		GspEnvironment.getInstance().setGameUserId("user-42");

		assertEquals("user-42", GspMetaHive.getInstance().getGameUserId());
		// told the id, the notification module registers the device's GCM token for that user
		String regId = GCMRegistrar.getRegistrationId(context);
		long deadline = System.currentTimeMillis() + 20000;
		while (!server.tokens("user-42").contains(regId) && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(server.tokens("user-42") + " lacks " + regId, server.tokens("user-42").contains(regId));
		// a fresh process makes its hive anew, with nothing in memory, and has only its context
		Constructor<GspMetaHive> make = GspMetaHive.class.getDeclaredConstructor();
		make.setAccessible(true);
		GspMetaHive fresh = make.newInstance();
		assertNull(fresh.getGameUserId());
		fresh.setContext(context);
		assertEquals("user-42", fresh.getGameUserId());
	}

	@Test
	public void configuredModulesTheAppLacksAndMissingNodesGetTheirCodes() throws Exception {
		// This config names ad and customer_service but has no dc, notification or payment node,
		// so each of the five modules gets a failure code.
		server = serve(APP_ID, SECRET, "{" + PKG + ",\"ad\":{},\"customer_service\":{}}");

		Map<GspModuleId, GspErrorCode> codes = init(context);

		assertEquals(GspErrorCode.MODULE_ERROR, codes.get(GspModuleId.AD));
		assertEquals(GspErrorCode.MODULE_ERROR, codes.get(GspModuleId.CUSTOMERSUPPORT));
		assertEquals(GspErrorCode.MODULE_DC_INIT_FAILURE, codes.get(GspModuleId.DC));
		assertEquals(GspErrorCode.MODULE_NOTIFICATION_INIT_FAILURE, codes.get(GspModuleId.NOTIFICATION));
		assertEquals(GspErrorCode.TRANSACTION_INIT_FAILURE, codes.get(GspModuleId.PAYMENT));
		// a loader entry with no meta-data at all loads no module, and init still tells each one
		ServiceInfo loader = context.getPackageManager().getServiceInfo(new ComponentName(context, GspModuleLoader.class), PackageManager.GET_META_DATA);
		// The shadow package manager serves the edited ServiceInfo to later lookups, so the next
		// init sees the null metaData.
		loader.metaData = null;
		shadowOf(context.getPackageManager()).addOrUpdateService(loader);
		assertEquals(GspErrorCode.MODULE_ERROR, init(context).get(GspModuleId.AD));
	}

	@Test
	public void eachModuleIsToldWhenItsInitThrowsOrTheReplyCannotBeRead() throws Exception {
		server = serve(APP_ID, SECRET, "{" + PKG + ",\"notification\":{\"is_open\":\"true\",\"service_type\":\"GCM\"},\"payment\":{},\"dc\":{}}");
		assertEquals(GspErrorCode.MODULE_ERROR, init(context).get(GspModuleId.NOTIFICATION)); // no sender_id: its init throws
		JSONObject saved = new JSONObject(GspLocalSetting.getInstance().getStringValueByKey(context, KEY.game_config_info_json_fromat));
		// With payment removed, the saved copy is marked: a later PAYMENT failure with DC success
		// shows that this copy, not the reply, was read.
		saved.remove("payment");
		GspLocalSetting.getInstance().setStringValueByKey(context, KEY.game_config_info_json_fromat, saved.toString());
		server.stop();
		// a reply without game_package: the saved copy is read
		server = serve(APP_ID, SECRET, "{" + QUIET + ",\"payment\":{},\"dc\":{}}");
		Map<GspModuleId, GspErrorCode> unread = init(context);
		assertEquals(GspErrorCode.TRANSACTION_INIT_FAILURE, unread.get(GspModuleId.PAYMENT));
		assertEquals(GspErrorCode.SUCCESS, unread.get(GspModuleId.DC));
		// no saved copy either: each module is still told
		GspLocalSetting.getInstance().setStringValueByKey(context, KEY.game_config_info_json_fromat, "");
		assertEquals(GspErrorCode.TRANSACTION_INIT_FAILURE, init(context).get(GspModuleId.PAYMENT));
	}

	@Test
	public void laterStartsUseTheSavedCopyOnNochangeAndWhenTheServerIsDown() throws Exception {
		server = serve(APP_ID, SECRET, "{" + PKG + "," + QUIET + ",\"payment\":{},\"dc\":{}}");
		init(context);
		// Recorded so the next start's request can be checked for it.
		String version = server.configVersion();
		// the saved copy is made to differ from the server's: only a start that reads it loses payment
		JSONObject saved = new JSONObject(GspLocalSetting.getInstance().getStringValueByKey(context, KEY.game_config_info_json_fromat));
		saved.remove("payment");
		GspLocalSetting.getInstance().setStringValueByKey(context, KEY.game_config_info_json_fromat, saved.toString());

		// This start sends version=, and the nochange answer leaves the edited saved copy in use,
		// so PAYMENT fails while DC succeeds and the stored version stays the same.
		Map<GspModuleId, GspErrorCode> nochange = init(context);
		assertTrue(server.requests().toString(), server.requests().toString().contains("/config?random=") && server.requests().toString().contains("&version=" + version));
		assertEquals(GspErrorCode.TRANSACTION_INIT_FAILURE, nochange.get(GspModuleId.PAYMENT));
		assertEquals(GspErrorCode.SUCCESS, nochange.get(GspModuleId.DC));
		assertEquals(version, GspLocalSetting.getInstance().getStringValueByKey(context, KEY.config_version));

		server.stop();
		server = null;
		Map<GspModuleId, GspErrorCode> down = init(context);
		assertEquals(GspErrorCode.TRANSACTION_INIT_FAILURE, down.get(GspModuleId.PAYMENT));
		assertEquals(GspErrorCode.SUCCESS, down.get(GspModuleId.DC));
		assertEquals(GspErrorCode.SUCCESS, down.get(GspModuleId.NOTIFICATION));
	}

	@Test
	public void missingContextAppIdSecretOrGameUserIdThrow() throws Exception {
		DcParams dc = new DcParams();
		// Case 0 passes a null context, case 1 an empty app id and case 2 an empty secret, and
		// each must throw GspException.
		String[][] bad = { { APP_ID, SECRET }, { "", SECRET }, { APP_ID, "" } };
		for (int i = 0; i < bad.length; i++) {
			try {
				GspEnvironment.getInstance().init(i == 0 ? null : context, bad[i][0], bad[i][1], GspEnvironment.ServerNode.US, dc, null);
				fail("init accepted case " + i);
			} catch (GspException expected) {
			}
		}
		try {
			GspEnvironment.getInstance().setGameUserId("");
			fail("setGameUserId accepted an empty id");
		} catch (GspException expected) {
		}
	}
}
