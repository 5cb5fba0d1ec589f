package com.misarel.gsp.android;

import android.content.Context;

import com.misarel.gsp.android.GspLocalSetting.KEY;

/**
 * Holds the GSP app id, app secret and game user id. Each value is also saved in the local
 * settings, so a service or receiver started in a fresh process reads it back once it has a
 * context (setContext). A value never set reads as null.
 */
public class GspMetaHive {

	private static GspMetaHive instance = new GspMetaHive();

	private Context context;
	private String gspAppId;
	private String gspAppSecret;
	private String gameUserId;

	private GspMetaHive() {
	}

	public static GspMetaHive getInstance() {
		return instance;
	}

	/**
	 * The context is set first, so that save below writes both values to the local settings;
	 * without a context they are kept in memory only.
	 */
	public synchronized void init(Context context, String appId, String secret) {
		setContext(context);
		gspAppId = appId;
		gspAppSecret = secret;
		save(KEY.metahive_gsp_appid, appId);
		save(KEY.metahive_gsp_appkey, secret);
	}

	/**
	 * Gives the hive a context to read saved values with, when init has not run in this process.
	 */
	public synchronized void setContext(Context context) {
		// A null context keeps the one already held. The application context is kept so that no
		// activity outlives its own life through this singleton.
		if (context != null) {
			Context app = context.getApplicationContext();
			this.context = app != null ? app : context;
		}
	}

	public synchronized String getGspAppId() {
		// Once loaded, the value is cached, so a later change in the settings made by another
		// process is not seen here.
		gspAppId = load(gspAppId, KEY.metahive_gsp_appid);
		return gspAppId;
	}

	public synchronized String getGspAppSecret() {
		gspAppSecret = load(gspAppSecret, KEY.metahive_gsp_appkey);
		return gspAppSecret;
	}

	public synchronized void setGameUserId(String gameUserId) {
		this.gameUserId = gameUserId;
		save(KEY.metahive_game_userid, gameUserId);
	}

	public synchronized String getGameUserId() {
		gameUserId = load(gameUserId, KEY.metahive_game_userid);
		return gameUserId;
	}

	/**
	 * The value in memory, else the saved one; GspLocalSetting's "" for a missing key becomes null.
	 */
	private String load(String value, KEY key) {
		// A value in memory wins even over a newer saved one. With no context there is nothing to
		// read, so null stays null.
		if (value != null || context == null) {
			return value;
		}
		String saved = GspLocalSetting.getInstance().getStringValueByKey(context, key);
		return "".equals(saved) ? null : saved;
	}

	private void save(KEY key, String value) {
		if (context != null) {
			GspLocalSetting.getInstance().setStringValueByKey(context, key, value);
		}
	}
}
