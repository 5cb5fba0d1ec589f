package com.misarel.gsp.android.payment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.android.vending.billing.PlayStoreBillingService;
import com.misarel.gsp.android.CallbackModuleInit;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspEnvironmentTest;
import com.misarel.gsp.android.GspLocalSetting;
import com.misarel.gsp.android.base.CallbackBase;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.dc.model.DcParams;
import com.misarel.gsp.android.payment.channel.ChannelHive.ChannelId;

import gsp.standin.GspServer;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayPurchaseTest {
	/**
	 * APP is the app id passed to both serve and init, USER is the game user id that the server
	 * sees in track and pay calls, and SKU is registered again in every initSdk.
	 */
	private static final String APP = "77", USER = "player1", SKU = "gem_pack";
	private static GspServer server;
	/** HttpUtil keeps the first proxy it reads: the SDK goes through this relay, which a test can cut. */
	private static volatile boolean cut;
	/**
	 * Holds both ends of each relayed connection so cutNetwork can close them; a
	 * CopyOnWriteArrayList lets relay threads add while the test thread iterates and clears.
	 */
	private static final List<Socket> open = new CopyOnWriteArrayList<Socket>();

	private Application app;
	private PlayStoreBillingService store;
	private Activity game;
	/**
	 * Each callback appends one tagged string, so tests compare exact sequences, e.g.
	 * ["pending:<id>", "success:<id>"] for a repaired order.
	 */
	private final List<String> events = new ArrayList<String>();
	private final TransactionCallback cb = new TransactionCallback() {
		public void onSuccess(String id) { events.add("success:" + id); }
		public void onPending(String id) { events.add("pending:" + id); }
		public void onFailed(GspErrorCode c, String m) { events.add("failed:" + c + ":" + m); }
		public void onAbort(String id) { events.add("abort:" + id); }
	};

	@BeforeClass
	public static void startServer() throws Exception {
		// Served once for the whole class; initSdk re-initialises the SDK against this same server
		// before every test.
		server = GspEnvironmentTest.serve(APP, "s3cret", "{\"game_package\":\"com.misarel.gsp.android\",\"notification\":{\"is_open\":\"false\","
				+ "\"service_type\":\"GCN\",\"sender_id\":\"\",\"loop_period\":\"60000\",\"push_url\":\"http://push.gameservice.example/apis/l\"},"
				+ "\"dc\":{\"dc_url\":\"http://dc.gameservice.example/restapi.php\"},\"payment\":{}}");
		// Port 0 lets the system pick a free port; the relay binds to loopback only.
		final ServerSocket relay = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		// The accept loop runs on a daemon thread, so it never keeps the JVM alive, and any
		// IOException from accept ends it silently.
		daemon(() -> {
			while (true) {
				Socket c = relay.accept();
				// While cut is set, each new connection is closed at once, so the SDK's request
				// fails with an I/O error instead of reaching the server.
				if (cut) { c.close(); continue; }
				// Each accepted client gets its own socket to the server, with one pipe thread per
				// direction.
				Socket s = new Socket("127.0.0.1", server.getPort());
				open.add(c); open.add(s);
				daemon(() -> pipe(c, s));
				daemon(() -> pipe(s, c));
			}
		});
		// These are set in @BeforeClass, before initSdk makes the SDK's first request, so that
		// first proxy read picks up the relay.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(relay.getLocalPort()));
	}

	interface IoTask { void run() throws IOException; }

	/**
	 * Runs t on a daemon thread and swallows its IOException, which is how relay and pipe threads
	 * end once their sockets are closed.
	 */
	private static void daemon(IoTask t) {
		Thread th = new Thread(() -> { try { t.run(); } catch (IOException e) { } });
		th.setDaemon(true);
		th.start();
	}

	/**
	 * Copies bytes until read returns -1 at end of stream, then closes both sockets. Closing the
	 * far side makes the opposite pipe's read throw, so the pair is torn down together.
	 */
	private static void pipe(Socket from, Socket to) throws IOException {
		byte[] b = new byte[8192];
		try {
			for (int n; (n = from.getInputStream().read(b)) > 0; ) to.getOutputStream().write(b, 0, n);
		} finally {
			from.close();
			to.close();
		}
	}

	/**
	 * The flag is set first, so connections accepted from now on are refused, and closing the
	 * recorded sockets then kills requests already in flight. Turning the cut off only clears the
	 * flag; later requests open fresh relay connections.
	 */
	private static void cutNetwork(boolean on) throws IOException {
		cut = on;
		if (!on) return;
		for (Socket s : open) s.close();
		open.clear();
	}

	@AfterClass
	public static void stopServer() { server.stop(); }

	@Before
	public void initSdk() throws Exception {
		// The server and relay outlive each test, so a cut or a pay refusal left by an earlier
		// test is undone here.
		cutNetwork(false);
		server.setPayRefused(false);
		app = RuntimeEnvironment.getApplication();
		// Fixes ANDROID_ID before init, so every test runs with the same device value.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
		store = new PlayStoreBillingService(app);
		// Prices are in micros: 990000 is 0.99, as the 4990000 to "4.99" check in
		// skuListGivesTheStoreDetailsOfTheIdsAsked shows.
		store.addProduct(SKU, "Gem pack", "100 gems", 990000, "USD", "$0.99");
		// The SDK's bind intent, matched by action and package, now reaches store rather than a
		// real billing service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		final List<String> modules = new ArrayList<String>();
		DcParams dc = new DcParams();
		dc.setUniqueKey("JPZS");
		dc.setPlatform("Android");
		dc.setDcServerNode(DcParams.DcServerNode.US);
		GspEnvironment.getInstance().init(app, APP, "s3cret", GspEnvironment.ServerNode.US, dc, new CallbackModuleInit() {
			public void onAllMoudleComplete(GspErrorCode c, String m) { }
			public void onMoudleComplete(GspEnvironment.GspModuleId id, GspErrorCode c, String m) { modules.add(id + ":" + c); }
		});
		// init reports each module separately, and a transaction started before PAYMENT reports
		// SUCCESS would race the module's setup.
		until(() -> modules.contains("PAYMENT:SUCCESS"));
		GspEnvironment.getInstance().setGameUserId(USER);
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Idles the main looper on every pass so callbacks posted there run, then polls c every 50 ms
	 * for up to 20 s; on timeout the assertTrue fails the test.
	 */
	private static void until(BooleanSupplier c) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (c.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}

	/**
	 * params may be null, or may carry channel parameters such as call_type.
	 */
	private Transaction transaction(Map<String, String> params) throws Exception {
		return PaymentAgent.getInstance().startTransaction(ChannelId.GOOGLEIAB, params, game);
	}

	/**
	 * Robolectric only records the intent that game started, so this builds PaymentActivity from
	 * it and runs it through setup to let the purchase flow begin.
	 */
	private PaymentActivity paymentActivity() {
		return Robolectric.buildActivity(PaymentActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
	}

	/** Answers the store's buy screen once it is open, then waits for the outcome. */
	private String buyScreen(PaymentActivity pa) throws Exception {
		// The activity opens the store's buy screen through an IntentSender; the request shows up
		// only after the SDK has bound to the store and asked for it.
		until(() -> shadowOf(pa).getLastIntentSenderRequest() != null);
		IntentSenderRequest req = shadowOf(pa).getLastIntentSenderRequest();
		// Whether this is a paid answer or not depends on store.setPaying.
		PlayStoreBillingService.BuyResult r = store.buyScreenResult();
		shadowOf(pa).callOnActivityResult(req.requestCode, r.resultCode, r.data);
		until(() -> !events.isEmpty());
		// The payload extra of the buy request is the order id that the callbacks later report.
		return store.lastBuyRequest().getStringExtra("payload");
	}

	/**
	 * This is the JSON array the SDK saves for confirmations it could not deliver; "[]" stands for
	 * an empty store.
	 */
	private String failedOrders() {
		return GspLocalSetting.getInstance().getStringValueByKey(app, GspLocalSetting.KEY.pay_failed_orders, "[]");
	}

	@Test
	public void paidBuyEndsInSuccessWithTheServersOrderConsumed() throws Exception {
		store.setPaying(true);
		transaction(null).buy(SKU, 0.99, "USD", "ext", cb);
		String order = buyScreen(paymentActivity());
		assertEquals(Arrays.asList("success:" + order), events);
		assertTrue(server.isPaid(order));
		assertTrue(store.ownedSkus().isEmpty());
	}

	@Test
	public void skuListGivesTheStoreDetailsOfTheIdsAsked() throws Exception {
		store.addProduct("gem_big", "Big pack", "500 gems", 4990000, "EUR", "4,99 €");
		store.addProduct("gem_other", "Other", "not asked", 1000000, "USD", "$1.00");
		final List<List<Sku>> got = new ArrayList<List<Sku>>();
		transaction(null).getValidSkuList(Arrays.asList(SKU, "gem_big"), null, new CallbackBase<List<Sku>>() {
			public void onSuccess(List<Sku> data) { got.add(data); }
			public void onError(GspErrorCode c, String m) { fail(c + m); }
		});
		until(() -> !got.isEmpty());
		List<Sku> skus = got.get(0);
		Map<String, Sku> byId = new HashMap<String, Sku>();
		for (Sku s : skus) byId.put(s.getSkuId(), s);
		assertEquals(new HashSet<String>(Arrays.asList(SKU, "gem_big")), byId.keySet());
		Sku big = byId.get("gem_big");
		assertEquals(Arrays.asList("gem_big", "Big pack", "500 gems", "4.99", "EUR", "4,99 €", "inapp"), Arrays.asList(big.getSkuId(),
				big.getTitle(), big.getDescription(), big.getPrice(), big.getCurrency(), big.getPriceLabel(), big.getType()));
		assertEquals("gem_big", new JSONObject(big.getOrgData()).getString("productId"));
	}

	@Test
	public void unpaidRechargeAbortsAndIsReported() throws Exception {
		store.addProduct("hc_77_5", "5 coins", "coins", 5000000, "USD", "$5.00");
		// The count is taken now, so the check below reads only the track query that this
		// transaction adds.
		int tracks = server.trackQueries().size();
		// A recharge of 5 is sent to the store as sku hc_77_5, which carries app 77 and the amount
		// 5.
		transaction(null).recharge(5, "ext", cb);
		String order = buyScreen(paymentActivity());
		assertEquals("hc_77_5", store.lastBuyRequest().getStringExtra("sku"));
		assertEquals(Arrays.asList("abort:" + order), events);
		assertFalse(server.isPaid(order));
		assertTrue(store.ownedSkus().isEmpty());
		until(() -> server.trackQueries().size() > tracks);
		assertTrue(server.trackQueries().get(tracks).contains("result=abort"));
	}

	@Test
	public void refusedConfirmationFailsIsReportedAndKeepsThePurchase() throws Exception {
		store.setPaying(true);
		server.setPayRefused(true);
		int tracks = server.trackQueries().size();
		transaction(null).buy(SKU, 0.99, "USD", null, cb);
		buyScreen(paymentActivity());
		assertEquals(1, events.size());
		assertTrue(events.get(0), events.get(0).startsWith("failed:UNKNOWN:"));
		until(() -> server.trackQueries().size() > tracks);
		assertTrue(server.trackQueries().get(tracks).contains("user=" + USER + "&result=failed"));
		assertEquals(Arrays.asList(SKU), store.ownedSkus());
		assertEquals("[]", failedOrders());
	}

	@Test
	public void ownedPurchaseIsRepairedFirstAndARepairCallStopsThere() throws Exception {
		String old = server.newOrder(USER, SKU);
		store.addOwnedPurchase(SKU, old);
		transaction(null).buy(SKU, 0.99, "USD", null, cb);
		paymentActivity();
		until(() -> events.size() == 2);
		assertEquals(Arrays.asList("pending:" + old, "success:" + old), events);
		assertTrue(server.isPaid(old));
		List<Map<String, String>> pays = server.payCalls();
		assertEquals("repair", pays.get(pays.size() - 1).get("a"));
		assertTrue(store.ownedSkus().isEmpty());
		assertNull(store.lastBuyRequest());

		events.clear();
		transaction(Collections.singletonMap("call_type", "repair")).buy(SKU, 0.99, "USD", null, cb);
		paymentActivity();
		until(() -> !events.isEmpty());
		assertEquals(Arrays.asList("failed:TRANSACTION_DUPLICATED_ORDER:no need repair"), events);
		assertNull(store.lastBuyRequest());
	}

	@Test
	public void lostConfirmationIsSavedAndStartRepairSendsItAgain() throws Exception {
		store.setPaying(true);
		transaction(null).buy(SKU, 0.99, "USD", null, cb);
		PaymentActivity pa = paymentActivity();
		// Waiting for the buy request before cutting means only the confirmation is lost, not the
		// calls made before it.
		until(() -> store.lastBuyRequest() != null);
		// With the relay cut, the confirmation fails with NET_ERROR and the order is saved in
		// pay_failed_orders.
		cutNetwork(true);
		String order = buyScreen(pa);
		assertTrue(events.get(0), events.get(0).startsWith("failed:NET_ERROR:"));
		JSONArray saved = new JSONArray(failedOrders());
		assertEquals(1, saved.length());
		assertEquals(order, new JSONObject(saved.getString(0)).getString("order_id"));
		assertFalse(server.isPaid(order));

		cutNetwork(false);
		// Once the link is restored, startRepair resends the saved order; the list empties and the
		// server marks the order paid.
		PaymentAgent.startRepair();
		until(() -> "[]".equals(failedOrders()));
		assertTrue(server.isPaid(order));
	}
}
