/*
 * Connects a Unity game to the GSP SDK for setup, analytics events and Google in-app purchases.
 * initGspKit resets the session state and marks a new user when no install key is stored. It then
 * starts SDK initialisation on the UI thread. When the DC module reports completion,
 * regestGspModuleComplete sets the game user id, sends the activation and new-user events, starts
 * the shared online timer and reports loading step 1. Payment results go back to Unity through the
 * game object name saved by the latest payment call.
 */
package com.misarel.gsp.android.proxy;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.misarel.gsp.android.CallbackModuleInit;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspLocalSetting;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.base.CallbackBase;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.base.log.Logger;
import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.gsp.android.dc.model.DcParams;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.PaymentAgent;
import com.misarel.gsp.android.payment.Sku;
import com.misarel.gsp.android.payment.Transaction;
import com.misarel.gsp.android.payment.TransactionCallback;
import com.misarel.gsp.android.payment.channel.ChannelHive;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AndroidGspProxy {

	/**
	 * The tag is GspDcAgent's fully qualified name, not this class's, so this logger's output
	 * shares that tag.
	 */
	public static final String LOG_TAG = GspDcAgent.class.getName();
	private static Logger logger = Logger.getLogger(LOG_TAG);

	private Activity activity;
	private String platformName;

	/**
	 * Session start in milliseconds; 0 means unset, and getTimeSinceLoaded fills it in on first
	 * use.
	 */
	private long initTimeMillis = 0;
	/**
	 * Highest loading step reported so far; dc5 ignores any step at or below it.
	 */
	private int dc5Steped;
	/**
	 * Each requestPayment or showPayment call overwrites this, so callbacks from an earlier
	 * request go to the latest object.
	 */
	private String gameObjectName;
	private boolean isNewUser;
	/**
	 * Static, so every instance shares it and only the first completed registration schedules
	 * online reports.
	 */
	private static Timer timer = null;

	public AndroidGspProxy(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Initialisation finishes asynchronously; the events and the timer start only after the DC
	 * module's callback runs.
	 */
	public void initGspKit(final String uniqueKey, final String platformName,
			final String gspAppId, final String gspAppSecret) {

		isNewUser = false;
		dc5Steped = 0;
		initTimeMillis = System.currentTimeMillis();
		this.platformName = platformName;
		String packageName = activity.getPackageName();
		// Preferences file is the package name plus ".InstallInfo", for example
		// com.example.game.InstallInfo.
		String localFile = packageName + ".InstallInfo";
		GspLocalSetting.KEY stringKey = GspLocalSetting.KEY.InstallKey;
		SharedPreferences preferences = activity.getSharedPreferences(
				localFile, Activity.MODE_PRIVATE);
		String installKey = preferences.getString(stringKey.toString(), null);
		if (null == installKey || installKey.length() <= 0) {
			isNewUser = true;
		}

		regestGspModule(uniqueKey, platformName, gspAppId, gspAppSecret);
	}

	/**
	 * Called from the SDK's module callback once the DC module completes, not directly by the
	 * game.
	 */
	private void regestGspModuleComplete() {

		String gameUserId = generateGameUserID();
		if (gameUserId != null) {
			try {
				Log.i("MainActivity", "set game user id=" + gameUserId);
				GspEnvironment.getInstance().setGameUserId(gameUserId);
			} catch (GspException e) {
				e.printStackTrace();
			}
		}

		// The activation event is sent on every initialisation, not only for new users.
		GspDcAgent.dcUserActivate_11(activity, 0, platformName, null);
		if (isNewUser) {
			String attach_param = "{\"partition\":\"partition_1\",\"server\":\"server_1\",\"role_id\":\"role_id_1\"}";
			// Session id is the udid plus the start time in seconds; a start of 12345678 ms gives
			// the suffix "_12345".
			GspDcAgent.dcNewUserStr_1(activity, platformName, attach_param,
					GspMetaInfo.getUdid() + "_" + initTimeMillis / 1000);
		}

		// Timer is not reset in this class, so later instances reuse the first schedule, whose
		// task reads the first instance's initTimeMillis.
		if (timer == null) {
			timer = new Timer();

			final Activity mContent = activity;

			// reports the growing online time every five minutes
			timer.schedule(new TimerTask() {
				public void run() {
					// The first run fires at once, with delay 0, when elapsed time may still be 0;
					// that run is skipped. Later runs come every 300000 ms.
					if (getTimeSinceLoaded() > 0) {
						GspDcAgent.dcUserOnlineStr_104(mContent, null,
								getTimeSinceLoaded() / 1000, GspMetaInfo.getUdid() + "_"
										+ initTimeMillis / 1000);
					}
				}
			}, 0, 1000 * 60 * 5);
		}
		dc5(1);
	}

	private void regestGspModule(final String uniqueKey,
			final String platformName, final String gspAppId,
			final String gspAppSecret) {
		final Activity mContent = activity;
		// GspEnvironment.init runs on the UI thread; an init exception is only printed, so the
		// completion step never runs.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				DcParams dcParams = new DcParams();
				dcParams.setUniqueKey(uniqueKey);
				dcParams.setPlatform(platformName);
				dcParams.setDcServerNode(DcParams.DcServerNode.CN);

				try {
					GspEnvironment.getInstance().init(mContent, gspAppId,
							gspAppSecret, GspEnvironment.ServerNode.US, dcParams,
							new CallbackModuleInit() {

								public void onAllMoudleComplete(
										GspErrorCode code, String messsage) {
								}

								public void onMoudleComplete(
										GspEnvironment.GspModuleId module, GspErrorCode code,
										String messsage) {
									// Only the DC module's completion continues setup; other
									// modules and onAllMoudleComplete are ignored.
									if (module == GspEnvironment.GspModuleId.DC) {
										regestGspModuleComplete();
									}
								}
							});
				} catch (GspException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Steps only move forward and are sent scaled by 10: dc5(3) after dc5(1) reports 30, and a
	 * later dc5(2) sends nothing.
	 */
	public void dc5(int step) {
		if (step > dc5Steped) {
			dc5Steped = step;
			int isNew = isNewUser ? 1 : 0;
			// viralId is the game user id with the current milliseconds appended.
			String viralId = GspMetaHive.getInstance().getGameUserId()
					+ System.currentTimeMillis();
			int interval = getTimeSinceLoaded();
			GspDcAgent.dcGameLoading_5(activity, viralId, dc5Steped * 10,
					isNew, interval, null);
		}
	}

	public void dcStepOfTutorial(int step) {
		GspDcAgent.dcStepOfTutorial_15(activity, step, null);
	}

	public void dc101(String category, String subCategory, String attachStatus) {
		GspDcAgent.dcUserTrackStr_101(activity, category, subCategory,
				attachStatus, null);
	}

	/**
	 * Resetting the start time makes the online time reported on backgrounding count from the
	 * return to the foreground.
	 */
	public void gspWillEnterForeground() {
		initTimeMillis = System.currentTimeMillis();
		GspDcAgent.dcActiveUser_2(activity, "home", 24, 0, 100, null,
				GspMetaInfo.getUdid() + "_" + initTimeMillis / 1000);
	}

	public void gspWillEnterBackground() {
		GspDcAgent.dcUserOnlineStr_104(activity, null, getTimeSinceLoaded()
				/ 1000, GspMetaInfo.getUdid() + "_" + initTimeMillis / 1000);
	}

	/**
	 * Buys through Google IAB at a fixed 0.99 USD. Unity receives "<sku>,Success" only on success.
	 * Pending and abort send "<sku>,Error", and failures send the literal "errorCode,Error" with
	 * no sku.
	 */
	public void requestPayment(final String validSkuID, String gameObj) {
		logger.d(">>>>>>>>>>>>>>> requestPayment() begin >>>>>>>>>>>>>>>");
		this.gameObjectName = gameObj;
		final Activity mActivity = activity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				PaymentAgent agent = PaymentAgent.getInstance();
				try {
					Map<String, String> channelParams = new HashMap<String, String>();
					Transaction t = agent.startTransaction(ChannelHive.ChannelId.GOOGLEIAB,
							channelParams, mActivity);
					t.buy(validSkuID, 0.99, "USD", "", new TransactionCallback() {
						public void onSuccess(String orderId) {
							Log.i("BUY", orderId);
							showToast("Buy success ,the OrderID is : " + orderId);
							sendMessageToUnity(validSkuID + ",Success");
						}

						public void onPending(String orderId) {
							Log.i("BUY", orderId);
							showToast("Buy pending:" + orderId);
							sendMessageToUnity(validSkuID + ",Error");
						}

						public void onFailed(GspErrorCode errorCode, String message) {
							Log.i("BUY", message);
							showToast("Buy failed: " + message);
							sendMessageToUnity("errorCode,Error");
						}
						public void onAbort(String orderId) {
							Log.w("onAbort", orderId);
							showToast("Buy abort!: " + orderId);
							sendMessageToUnity(validSkuID + ",Error");
						}

					});
				} catch (Exception e) {
					e.printStackTrace();
					showToast("Buy failed: " + e.getMessage());
					sendMessageToUnity("errorCode,Error");
				}
			}
		});
	}

	/**
	 * Unlike requestPayment, this runs on the calling thread. The comma-separated ids, such as
	 * "a,b", become [a, b] and are queried for region "TW". Each valid sku is toasted as
	 * "id-price[orgData]".
	 */
	public void showPayment(final String validSkuListStrings, String gameObj) {
		this.gameObjectName = gameObj;

		PaymentAgent agent = PaymentAgent.getInstance();
		try {
			Map<String, String> channelParams = new HashMap<String, String>();
			Transaction t = agent.startTransaction(ChannelHive.ChannelId.GOOGLEIAB,
					channelParams, activity);
			List<String> plist = new ArrayList<String>();
			String[] infos = validSkuListStrings.split(",");
			for (int i = 0; i < infos.length; i++) {
				plist.add(infos[i]);
			}
			t.getValidSkuList(plist, "TW", new CallbackBase<List<Sku>>() {
				@Override
				public void onSuccess(List<Sku> data) {
					if (data != null) {
						for (Sku s : data) {
							String orgStr = (s.getSkuId() + "-" + s.getPrice()
									+ "[" + s.getOrgData() + "]");
							showToast(orgStr);
						}
					} else {
						return;
					}
				}

				@Override
				public void onError(GspErrorCode resultCode, String message) {
					showToast(resultCode + message);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			showToast("Get Skus failed: " + e.getMessage());
		}
	}

	/**
	 * Posts to the UI thread so it can be called from any thread; a null text shows as an empty
	 * toast.
	 */
	public void showToast(final String text) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity.getApplicationContext(),
						text != null ? text : "", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Returns the id stored under "misarel_uid", creating it once as the install key plus the
	 * current milliseconds. A missing install key concatenates as the text "null". commit writes
	 * the value synchronously.
	 */
	private String generateGameUserID() {
		String packageName = activity.getPackageName();
		String localFile = packageName + ".InstallInfo";
		SharedPreferences preferences = activity.getSharedPreferences(
				localFile, Activity.MODE_PRIVATE);
		String saveUserID = preferences.getString(
				"misarel_uid", null);
		if (null == saveUserID || saveUserID.length() <= 0) {
			GspLocalSetting.KEY stringKey = GspLocalSetting.KEY.InstallKey;
			String installKey = preferences
					.getString(stringKey.toString(), null);
			saveUserID = installKey + System.currentTimeMillis();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("misarel_uid", saveUserID);
			editor.commit();
		}
		return saveUserID;
	}

	/**
	 * Returns 0 and records now as the start when none is set. The int cast wraps after 2^31 ms,
	 * about 24.8 days.
	 */
	private int getTimeSinceLoaded() {
		long r = System.currentTimeMillis();
		if (initTimeMillis <= 0) {
			initTimeMillis = r;
		}
		return (int) (r - initTimeMillis);
	}
	
	private void sendMessageToUnity(String message) {
		// The receiving Unity object must define a method named HEGspKitProxyPaymentCallback
		// taking the message string.
		UnityPlayer.UnitySendMessage(gameObjectName, "HEGspKitProxyPaymentCallback", message);
	}
	
	public String getUdid() {
		return GspMetaInfo.getUdid();
	}
}
