/*
 * Drives AndroidGspProxy, which Unity calls, with a fresh GspServer per test and a
 * PlayStoreBillingService bound as the billing service. DC reports are checked from the records
 * the server received, filtered by _ac_type. waitForRecord polls for them while idling the main
 * looper. Purchases are checked through UnityPlayer.SENT, whose third element of each entry is the
 * text Unity received.
 */
package com.misarel.gsp.android.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.android.vending.billing.PlayStoreBillingService;
import com.misarel.gsp.android.GspEnvironmentTest;
import com.misarel.gsp.android.GspLocalSetting;
import com.misarel.gsp.android.payment.PaymentActivity;
import com.unity3d.player.UnityPlayer;

import gsp.standin.GspServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The Unity bridge as the game calls it, against the stand-in GSP server and Play Store.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidGspProxyTest {

	private static final String APP_ID = "1001", SECRET = "s3cret";
	private GspServer server;
	private PlayStoreBillingService store;
	private Activity game;
	private AndroidGspProxy proxy;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own server, which tearDown stops, so DC records from one test never
		// show up in another.
		server = GspEnvironmentTest.serve(APP_ID, SECRET, "{\"game_package\":\"com.misarel.gsp.android\",\"notification\":{\"is_open\":\"false\",\"service_type\":\"GCN\"},"
				+ "\"dc\":{\"dc_url\":\"http://dc.gameservice.example/restapi.php\"},\"payment\":{}}");
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0badcafe12345678");
		store = new PlayStoreBillingService(RuntimeEnvironment.getApplication());
		store.addProduct("gem_pack", "Gems", "A pack of gems", 990000, "USD", "$0.99");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		game = Robolectric.buildActivity(Activity.class).setup().get();
		// The proxy is built on the game activity, and PaymentActivity is launched from it.
		proxy = new AndroidGspProxy(game);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void initReachesDcReadyAndReportsActivationNewUserAndLoadingStep() throws Exception {
		proxy.initGspKit("JPZS", "Android", APP_ID, SECRET);
		// After init there is one type-5 record with step 10 and is_new 1, and exactly one record
		// each of types 11 and 1.
		JSONObject loading = waitForRecord("5");
		assertEquals("10", loading.getString("step"));
		assertEquals("1", loading.getString("is_new"));
		assertEquals(1, records("11").size());
		assertEquals(1, records("1").size());
		assertFalse(loading.getString("_user_id").equals("12345"));

		// dc5 reports rising steps only
		proxy.dc5(1);
		// The type-5 steps end as [10, 30]: dc5(3) adds a record, while dc5(1), at or below init's
		// 10, and dc5(2), after 3, add none.
		proxy.dc5(3);
		proxy.dc5(2);
		// Waiting for the type-15 record that this sends gives the earlier dc5 calls time to reach
		// the server before the count.
		proxy.dcStepOfTutorial(4);
		waitForRecord("15");
		List<String> steps = new ArrayList<String>();
		for (JSONObject r : records("5")) {
			steps.add(r.getString("step"));
		}
		assertEquals("[10, 30]", steps.toString());
	}

	@Test
	public void returningUserSendsNoNewUserEvent() throws Exception {
		// A value stored in the engine's cache file before init makes the SDK treat the user as
		// returning, with is_new 0 and no type-1 record.
		GspLocalSetting.getInstance().setStringValueByKeyWithEngineSameCacheFile(game, "install-key-of-an-earlier-run");
		proxy.initGspKit("JPZS", "Android", APP_ID, SECRET);
		assertEquals("0", waitForRecord("5").getString("is_new"));
		assertTrue(records("1").isEmpty());
	}

	@Test
	public void requestPaymentTellsUnityHowThePurchaseEnded() throws Exception {
		proxy.initGspKit("JPZS", "Android", APP_ID, SECRET);
		waitForRecord("5");

		// Without setPaying, the buy screen answers unpaid and Unity gets "gem_pack,Error"; after
		// setPaying(true), it gets "gem_pack,Success".
		assertEquals("gem_pack,Error", buy());
		store.setPaying(true);
		assertEquals("gem_pack,Success", buy());
	}

	/** Runs requestPayment through the store's buy screen and answers the message Unity got. */
	private String buy() throws Exception {
		// The size is noted so the second loop waits for a message this buy adds.
		int sent = UnityPlayer.SENT.size();
		proxy.requestPayment("gem_pack", "GameObject");
		ActivityController<PaymentActivity> controller = Robolectric.buildActivity(PaymentActivity.class,
				shadowOf(game).getNextStartedActivity()).setup();
		ShadowActivity payment = shadowOf(controller.get());
		// Both waits share this 10 s deadline.
		long deadline = System.currentTimeMillis() + 10000;
		while (payment.getLastIntentSenderRequest() == null && System.currentTimeMillis() < deadline) {
			idle();
		}
		PlayStoreBillingService.BuyResult r = store.buyScreenResult();
		payment.callOnActivityResult(payment.getLastIntentSenderRequest().requestCode, r.resultCode, r.data);
		while (UnityPlayer.SENT.size() == sent && System.currentTimeMillis() < deadline) {
			idle();
		}
		controller.destroy();
		return UnityPlayer.SENT.get(UnityPlayer.SENT.size() - 1)[2];
	}

	/**
	 * Returns the first record of that type, or fails with the type in its message after 15 s.
	 */
	private JSONObject waitForRecord(String acType) throws Exception {
		long deadline = System.currentTimeMillis() + 15000;
		while (records(acType).isEmpty() && System.currentTimeMillis() < deadline) {
			idle();
		}
		assertFalse("no DC " + acType + " reached the server", records(acType).isEmpty());
		return records(acType).get(0);
	}

	/**
	 * Keeps the server's DC records whose _ac_type matches, in stored order, and skips entries
	 * that are not JSONObject.
	 */
	private List<JSONObject> records(String acType) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (Object r : server.dcRecords()) {
			if (r instanceof JSONObject && acType.equals(((JSONObject) r).getString("_ac_type"))) {
				found.add((JSONObject) r);
			}
		}
		return found;
	}

	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(50);
	}
}
