package com.misarel.gsp.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.android.vending.billing.PlayStoreBillingService;
import com.misarel.gsp.android.payment.PaymentActivity;
import com.misarel.gsp.android.proxy.AndroidGspProxy;
import com.misarel.gsp.android.utils.HttpUtils;
import com.unity3d.player.UnityPlayer;

import gsp.standin.GspServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The game's part, as a Unity game on a device would play it: the SDK runs inside an Activity
 * under Robolectric, the GSP servers are the stand-in GspServer on 127.0.0.1 and the device's Play
 * Store is the billing stand-in (unpaid). Run it with
 * mvn -B verify -Dtest=UnityGameExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

	@Test
	public void play() throws Exception {
		File config = File.createTempFile("game_config", ".json");
		Files.write(config.toPath(), ("{\"game_package\":\"com.misarel.gsp.android\",\"notification\":{\"is_open\":\"false\",\"service_type\":\"GCN\"},"
				+ "\"dc\":{\"dc_url\":\"http://dc.gameservice.example/restapi.php\"},\"payment\":{}}").getBytes("UTF-8"));
		GspServer server = GspServer.start("1001", "s3cret", config);

		// The engine loads its native half and points the SDK at the GSP servers.
		System.load(new File("stubs/target/native/libgspengine.so").getAbsolutePath());
		HttpUtils.setProxy("127.0.0.1", server.getPort());

		// The device: an id, the Play Store with one product.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0badcafe12345678");
		PlayStoreBillingService store = new PlayStoreBillingService(RuntimeEnvironment.getApplication());
		// Price in micros: 990000 / 1,000,000 = 0.99, matching "$0.99".
		store.addProduct("gem_pack", "Gems", "A pack of gems", 990000, "USD", "$0.99");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), store);

		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		AndroidGspProxy gsp = new AndroidGspProxy(game);
		gsp.initGspKit("JPZS", "Android", "1001", "s3cret");
		// Give init's threads 4 s to fetch the config and start the modules.
		run(4000);
		gsp.dc5(2);
		gsp.dcStepOfTutorial(1);
		gsp.dc101("shop", "open", "{\"tab\":\"gems\"}");
		gsp.gspWillEnterBackground();
		gsp.gspWillEnterForeground();
		gsp.showPayment("gem_pack", "GameObject");
		run(2000);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

		gsp.requestPayment("gem_pack", "GameObject");
		// requestPayment started PaymentActivity; it is built from that intent, as the device
		// would build it.
		ActivityController<PaymentActivity> payment = Robolectric.buildActivity(PaymentActivity.class,
				shadowOf(game).getNextStartedActivity()).setup();
		ShadowActivity buyer = shadowOf(payment.get());
		run(2000);
		PlayStoreBillingService.BuyResult screen = store.buyScreenResult();
		// Hand the store's buy screen result back under the request code the activity used.
		buyer.callOnActivityResult(buyer.getLastIntentSenderRequest().requestCode, screen.resultCode, screen.data);
		run(2000);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		gsp.showToast("udid " + gsp.getUdid());
		run(6000);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

		// The example prints what each side got instead of asserting it.
		for (String[] m : UnityPlayer.SENT) {
			System.out.println("Unity got: " + m[0] + "." + m[1] + "(" + m[2] + ")");
		}
		for (Object record : server.dcRecords()) {
			System.out.println("DC server got: " + record);
		}
		System.out.println("payment server got: " + server.requests().size() + " requests in all, track reports " + server.trackQueries());
		server.stop();
	}

	/** Lets the SDK's threads and the main looper run for a while. */
	private static void run(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
