/*
 * Tests the web payment channels GASH, PAYCENTER, WEBVIEW and MYCARD. A recharge opens
 * PaymentActivity with a WebView, whose last loaded URL is checked for host, path, query and MD5
 * signature. The page's outcome is played by calling the PageBridge registered as the GspPayment
 * JavaScript interface. Tests that start a transaction call joinAsGame first: it initialises
 * GspEnvironment against the class's GspServer, waits for PAYMENT and sets the user id "u 42".
 * Outcomes reach the callback, which records them as strings in outcomes for exact comparison.
 */
package com.misarel.gsp.android.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.misarel.gsp.android.CallbackModuleInit;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspEnvironment.GspModuleId;
import com.misarel.gsp.android.GspEnvironmentTest;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.dc.model.DcParams;
import com.misarel.gsp.android.payment.channel.ChannelHive;
import com.misarel.gsp.android.payment.channel.ChannelHive.ChannelId;
import com.misarel.gsp.android.payment.exception.GspNotSupportMethodException;

import gsp.standin.GspServer;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebPaymentTest {

	private static final String APP_ID = "7";
	/**
	 * SECRET is passed to init and is also the key that assertSigned appends when it recomputes a
	 * signature.
	 */
	private static final String SECRET = "web-secret-7";
	private static GspServer server;

	private final List<String> outcomes = new ArrayList<String>();
	/**
	 * onFailed records only the message, not the error code.
	 */
	private final TransactionCallback callback = new TransactionCallback() {
		public void onSuccess(String orderId) { outcomes.add("success " + orderId); }
		public void onPending(String orderId) { outcomes.add("pending " + orderId); }
		public void onFailed(GspErrorCode code, String message) { outcomes.add("failed " + message); }
		public void onAbort(String orderId) { outcomes.add("abort " + orderId); }
	};

	@BeforeClass
	public static void startServer() throws Exception {
		server = GspEnvironmentTest.serve(APP_ID, SECRET, "{\"game_package\":\"com.misarel.gsp.android\","
				+ "\"notification\":{\"is_open\":\"false\",\"service_type\":\"GCN\",\"sender_id\":\"\",\"loop_period\":\"60000\",\"push_url\":\"http://push.gameservice.example/apis/l\"},"
				+ "\"dc\":{\"dc_url\":\"http://dc.gameservice.example/restapi.php\"},\"payment\":{}}");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** The game's set-up: init, the payment module ready, then the user id. Returns the game's activity. */
	private Activity joinAsGame() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
		// The module callback adds to this list while the polling loop below reads it.
		final List<GspErrorCode> payment = Collections.synchronizedList(new ArrayList<GspErrorCode>());
		DcParams dc = new DcParams();
		dc.setUniqueKey("JPZS");
		dc.setPlatform("Android");
		dc.setDcServerNode(DcParams.DcServerNode.US);
		GspEnvironment.getInstance().init(context, APP_ID, SECRET, GspEnvironment.ServerNode.US, dc, new CallbackModuleInit() {
			public void onAllMoudleComplete(GspErrorCode code, String message) { }
			public void onMoudleComplete(GspModuleId module, GspErrorCode code, String message) {
				if (module == GspModuleId.PAYMENT) {
					payment.add(code);
				}
			}
		});
		// Polls for up to 15 s while idling the main looper; if PAYMENT never reports, the
		// assertEquals below fails on an empty list.
		long deadline = System.currentTimeMillis() + 15000;
		while (payment.isEmpty() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(Arrays.asList(GspErrorCode.SUCCESS), payment);
		// The space in "u 42" appears as "u+42" in page URLs, which lets the tests check the form
		// encoding.
		GspEnvironment.getInstance().setGameUserId("u 42");
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * getNextStartedActivity hands back the intent the game started last, and each call consumes
	 * it. The controller is returned so tests can drive pause, stop and destroy.
	 */
	private static ActivityController<PaymentActivity> pageOpenedBy(Activity game) {
		return Robolectric.buildActivity(PaymentActivity.class, shadowOf(game).getNextStartedActivity()).setup();
	}

	private static WebView webView(ActivityController<PaymentActivity> pay) {
		// Relies on the WebView being the first child of the content view.
		return (WebView) ((ViewGroup) pay.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	private static String url(ActivityController<PaymentActivity> pay) {
		return shadowOf(webView(pay)).getLastLoadedUrl();
	}

	/**
	 * Splits the text after '?' on '&' and then on the first '=' without URL-decoding, so
	 * user_id=u+42 yields "u+42".
	 */
	private static Map<String, String> query(String url) {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
			int eq = pair.indexOf('=');
			q.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return q;
	}

	/**
	 * The signed text runs from just after '?' up to the last "&sign=". sign must be the lowercase
	 * hex MD5 of that text followed by SECRET; %032x restores the leading zeros that BigInteger
	 * drops.
	 */
	private static void assertSigned(String url) throws Exception {
		String signed = url.substring(url.indexOf('?') + 1, url.lastIndexOf("&sign="));
		byte[] md5 = MessageDigest.getInstance("MD5").digest((signed + SECRET).getBytes(StandardCharsets.UTF_8));
		assertEquals(String.format("%032x", new BigInteger(1, md5)), query(url).get("sign"));
	}

	/**
	 * The bridge is the object the activity registered under GspPayment, so calling it does what
	 * the page's script would do.
	 */
	private static PaymentActivity.PageBridge bridge(ActivityController<PaymentActivity> pay) {
		return (PaymentActivity.PageBridge) shadowOf(webView(pay)).getJavascriptInterface("GspPayment");
	}

	@Test
	public void gashRechargeOpensTheSignedPageAndItsOutcomeReachesTheCallbackOnce() throws Exception {
		Activity game = joinAsGame();
		Map<String, String> channelParams = new HashMap<String, String>();
		channelParams.put("server_id", "s1");
		PaymentAgent.getInstance().startTransaction(ChannelId.GASH, channelParams, game).recharge(100, "lv 5", callback);

		ActivityController<PaymentActivity> pay = pageOpenedBy(game);
		String url = url(pay);
		// GASH uses the view/tw_m.jsp page on the payment host, with server_id and extend_info
		// forwarded.
		assertEquals(PaymentAgent.getPaymentHost() + "view/tw_m.jsp", url.substring(0, url.indexOf('?')));
		Map<String, String> q = query(url);
		assertEquals(APP_ID, q.get("app_id"));
		assertEquals("u+42", q.get("user_id"));
		assertEquals("s1", q.get("server_id"));
		assertEquals("lv+5", q.get("extend_info"));
		assertSigned(url);

		// Only the first outcome counts: the later failed call adds nothing, and the activity
		// finishes after the success.
		bridge(pay).onResult("success", "o1", "");
		bridge(pay).onResult("failed", "o1", "late");
		// Idling runs work posted to the main looper, such as the callback and the finish.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pay.get().isFinishing());
		// Destroying the page after an outcome adds no abort.
		pay.pause().stop().destroy();
		assertEquals(Arrays.asList("success o1"), outcomes);
	}

	@Test
	public void paycenterUsesTheDefaultPageAndWebviewThePoseidonPage() throws Exception {
		Activity game = joinAsGame();
		Map<String, String> channelParams = new HashMap<String, String>();
		channelParams.put("server_id", "s1");
		PaymentAgent.getInstance().startTransaction(ChannelId.PAYCENTER, channelParams, game).recharge(100, null, callback);
		String url = url(pageOpenedBy(game));
		// PAYCENTER opens DEFAULT_PAGE on the payment host and leaves out server_id even though it
		// was given.
		assertEquals(PaymentAgent.getPaymentHost() + PaymentActivity.DEFAULT_PAGE, url.substring(0, url.indexOf('?')));
		Map<String, String> q = query(url);
		assertEquals(APP_ID, q.get("app_id"));
		assertFalse("no extInfo, no extend_info", q.containsKey("extend_info"));
		assertFalse("PAYCENTER forwards no server_id", q.containsKey("server_id"));
		assertSigned(url);

		PaymentAgent.getInstance().startTransaction(ChannelId.WEBVIEW, null, game).recharge(100, "x", callback);
		url = url(pageOpenedBy(game));
		// WEBVIEW uses the Poseidon host, with the app id in the path.
		assertEquals(PaymentAgent.getPoseidonHost() + "ajax_pay/index/" + APP_ID + "/", url.substring(0, url.indexOf('?')));
		assertEquals("u+42", query(url).get("user_id"));
		assertSigned(url);
	}

	@Test
	public void leavingThePageBeforeAnOutcomeIsAnAbort() throws Exception {
		Activity game = joinAsGame();
		PaymentAgent.getInstance().startTransaction(ChannelId.MYCARD, null, game).recharge(100, "x", callback);
		// Destroying a page that gave no outcome reports an abort with an empty order id, hence
		// "abort ".
		pageOpenedBy(game).pause().stop().destroy();
		assertEquals(Arrays.asList("abort "), outcomes);

		outcomes.clear();
		PaymentAgent.getInstance().startTransaction(ChannelId.MYCARD, null, game).recharge(100, "x", callback);
		ActivityController<PaymentActivity> pay = pageOpenedBy(game);
		// After a pending outcome, destroying the page reports nothing more.
		bridge(pay).onResult("pending", "o2", "");
		shadowOf(Looper.getMainLooper()).idle();
		pay.pause().stop().destroy();
		assertEquals("a pending order left is no abort", Arrays.asList("pending o2"), outcomes);
	}

	@Test
	public void buyAndGetBalanceAreRefusedOnTheWebChannels() throws Exception {
		// No init is needed, since buy and getBalance throw GspNotSupportMethodException
		// synchronously for each of these four channels, before any callback or activity start.
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		for (ChannelId id : new ChannelId[] {ChannelId.PAYCENTER, ChannelId.GASH, ChannelId.MYCARD, ChannelId.WEBVIEW}) {
			try {
				PaymentAgent.getInstance().startTransaction(id, null, game).buy("p1", 0.99, "USD", "", callback);
				fail(id + " buy");
			} catch (GspNotSupportMethodException expected) {
			}
			try {
				ChannelHive.getChannel(id).getBalance(null, game, callback);
				fail(id + " getBalance");
			} catch (GspNotSupportMethodException expected) {
			}
		}
		assertTrue(outcomes.isEmpty());
		assertTrue(shadowOf(game).getNextStartedActivity() == null);
	}
}
