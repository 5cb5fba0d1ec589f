/*
 * Tests GCN notification delivery against a GspServer started once per class that serves a GCN
 * config with a 60000 ms loop and PUSH_URL. setUp registers a launcher activity, runs init until
 * the notification module reports, and sets user u1. Messages queued on the server for u1 are
 * pulled either by PollingService, started from init's alarm, or by NotificationService after
 * registeredForGcn. Each must become a notification titled with the app label and a HANDLE_MESSAGE
 * broadcast carrying its text; for polling a type 88 DC record must also arrive. startServer, init
 * and await are shared with GcmPushTest.
 */
package com.misarel.gsp.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import com.misarel.gsp.android.CallbackModuleInit;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspEnvironment.GspModuleId;
import com.misarel.gsp.android.GspEnvironmentTest;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.dc.model.DcParams;
import com.misarel.gsp.android.notification.gcn.NotificationService;
import com.misarel.gsp.android.notification.gcn.PollingService;

import gsp.standin.GspServer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GcnPollingTest {

	/**
	 * Requests to this URL reach the local server only through the http proxy properties that init
	 * sets.
	 */
	static final String PUSH_URL = "http://push.gameservice.example/apis/l";
	private static GspServer server;
	private Application app = RuntimeEnvironment.getApplication();

	/**
	 * Each test starts from an initialized SDK, a MAIN/LAUNCHER activity in the package and user
	 * u1.
	 */
	@Before
	public void setUp() throws Exception {
		ComponentName launcher = new ComponentName(app, "com.misarel.gsp.android.GameActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		init(app, server);
		GspEnvironment.getInstance().setGameUserId("u1");
	}

	@BeforeClass
	public static void start() throws Exception {
		server = startServer("1001", "{\"is_open\":\"true\",\"service_type\":\"GCN\",\"loop_period\":\"60000\",\"push_url\":\"" + PUSH_URL + "\"}");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void polledMessageBecomesNotificationBroadcastAndDc88() throws Exception {
		// The alarm init scheduled; its interval follows loop_period.
		ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(60000, alarm.getIntervalMs());
		Intent polling = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(PollingService.class.getName(), polling.getComponent().getClassName());

		// queuePush returns the id the notification is expected under.
		int first = server.queuePush("u1", "track7", "hello");
		int second = server.queuePush("u1", "track9", "world");
		// Built from the alarm's saved intent, so the service gets the same extras as when the
		// alarm fires; one start with flags 0 and id 1.
		Robolectric.buildService(PollingService.class, polling).create().startCommand(0, 1);
		assertShown(first, "track7", "hello");
		assertShown(second, "track9", "world");
		// The shown message's id, track7, must come back as viral_id in a type 88 DC record.
		await(() -> server.dcRecords().stream().anyMatch(r -> r.toString().contains("\"_ac_type\":\"88\"") && r.toString().contains("\"viral_id\":\"track7\"")));
	}

	@Test
	public void aPolledValueThatIsNoMessageIsSkippedAndTheWakeLockReleased() throws Exception {
		// A separate server on a free port replies with an array whose first element is a number
		// and whose second is a message with nid 55.
		HttpServer push = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		push.createContext("/", ex -> {
			byte[] out = "[1,{\"id\":\"track5\",\"message\":\"after\",\"nid\":\"55\"}]".getBytes("UTF-8");
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		push.start();
		// Only the port changes; init already set the proxy host to 127.0.0.1.
		System.setProperty("http.proxyPort", String.valueOf(push.getAddress().getPort()));
		try {
			// Built by hand with app id, key and push URL extras, since no alarm is involved.
			Intent polling = new Intent(app, PollingService.class).putExtra("gspAppId", "1001").putExtra("gspAppKey", "s3cr3t").putExtra("pushurl", PUSH_URL);
			Robolectric.buildService(PollingService.class, polling).create().startCommand(0, 1);
			// The number is skipped and the message's nid 55 becomes the notification id.
			assertShown(55, "track5", "after");
			// The poll must release its wake lock afterwards.
			await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
		} finally {
			push.stop(0);
			// Restores the class server's port so later tests reach it again.
			System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		}
	}

	@Test
	public void registeredForGcnStartsTheTimerDrivenNotificationService() throws Exception {
		// The period goes in as the string "60000".
		GspNotificationAgent.getInstance().registeredForGcn(app, "1001", "s3cr3t", "60000", PUSH_URL);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());

		int nid = server.queuePush("u1", "track8", "timer");
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
		assertShown(nid, "track8", "timer");
		// Destroyed so the service does not keep running past the test.
		service.destroy();
	}

	/**
	 * Waits until notification nid is posted and a HANDLE_MESSAGE broadcast with gsp.notify equal
	 * to msg was sent, then checks the app-label title and the id and msg extras of the content
	 * intent.
	 */
	private void assertShown(int nid, String id, String msg) throws Exception {
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		await(() -> shadowOf(nm).getNotification(nid) != null && shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
				"com.misarel.gsp.android.notification.HANDLE_MESSAGE".equals(i.getAction()) && msg.equals(i.getStringExtra("gsp.notify"))));
		Notification n = shadowOf(nm).getNotification(nid);
		assertEquals(app.getApplicationInfo().loadLabel(app.getPackageManager()).toString(), n.extras.getString(Notification.EXTRA_TITLE));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(id, open.getStringExtra("id"));
		assertEquals(msg, open.getStringExtra("msg"));
	}

	/**
	 * Wraps a notification node into a full config with empty dc and payment nodes, under key
	 * s3cr3t.
	 */
	static GspServer startServer(String appId, String notification) throws Exception {
		return GspEnvironmentTest.serve(appId, "s3cr3t", "{\"game_package\":\"com.misarel.gsp.android\",\"notification\":" + notification
				+ ",\"dc\":{},\"payment\":{}}");
	}

	/** GspEnvironment.init against the stand-in, until the notification module has started */
	static void init(Application app, GspServer s) throws Exception {
		// The proxy properties are JVM-wide, so every later plain http call in this JVM goes to
		// the server's port until reset.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(s.getPort()));
		// A one-element array lets the anonymous callback store the result.
		GspErrorCode[] done = new GspErrorCode[1];
		DcParams dc = new DcParams();
		dc.setUniqueKey("JPZS");
		dc.setPlatform("Android");
		dc.setDcServerNode(DcParams.DcServerNode.US);
		GspEnvironment.getInstance().init(app, "1001", "s3cr3t", GspEnvironment.ServerNode.QA, dc, new CallbackModuleInit() {
			public void onAllMoudleComplete(GspErrorCode code, String message) {
			}

			public void onMoudleComplete(GspModuleId module, GspErrorCode code, String message) {
				if (module == GspModuleId.NOTIFICATION) {
					done[0] = code;
				}
			}
		});
		// Only the notification module's result is awaited; other modules may still be running.
		await(() -> done[0] != null);
		assertEquals(GspErrorCode.SUCCESS, done[0]);
	}

	/**
	 * Polls every 50 ms, idling the main looper between tries so posted work runs; fails with
	 * "timed out" after 20 s, and an exception thrown by condition propagates.
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
