package com.misarel.gsp.android.config;

import android.content.Context;

import com.misarel.gsp.android.CallbackGetConfigInfo;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspEnvironment.GspModuleId;
import com.misarel.gsp.android.GspLocalSetting;
import com.misarel.gsp.android.GspLocalSetting.KEY;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.exception.GspException;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps each module's part of the game config (game_config_info) as a map of String values. A
 * module whose node was not in the config has no map, so its check says false.
 */
public class GspConfigManager {

	public static final String RESTFUL_API_VERSION = "v1";

	private static GspConfigManager instance = new GspConfigManager();

	/**
	 * At most one config per module. Access goes through the synchronized setConfig and getConfig.
	 */
	private final Map<GspModuleId, Map<String, Object>> configs = new EnumMap<GspModuleId, Map<String, Object>>(GspModuleId.class);

	private GspConfigManager() {
	}

	public static GspConfigManager getInstance() {
		return instance;
	}

	/**
	 * Fetches and parses the game config in the background; callback hears per module whether it
	 * can start.
	 */
	public void init(Context context, CallbackGetConfigInfo callback) {
		// Returns at once; results arrive later through callback.
		new GetConfigInfoAsyncTask(context, callback).execute();
	}

	/**
	 * URL of the config REST API: <server>/v1/app_<appId>/config.
	 */
	public static String getRestUrl() throws GspException {
		// For example, server "S" and app id 42 give "S/v1/app_42/config". A null app id appears
		// in the URL as "null".
		return GspEnvironment.getInstance().getServerAddress() + "/" + RESTFUL_API_VERSION + "/app_"
				+ GspMetaHive.getInstance().getGspAppId() + "/config";
	}

	public static String getConfigFileName(String appId) {
		// For example, app id 42 gives "game_config_info_42.json".
		return "game_config_info_" + appId + ".json";
	}

	public boolean checkAdConfig() {
		// False before any parse, and false after a parse that found no "ad" object.
		return getConfig(GspModuleId.AD) != null;
	}

	public boolean checkNotificationConfig() {
		return getConfig(GspModuleId.NOTIFICATION) != null;
	}

	public boolean checkPaymentConfig() {
		return getConfig(GspModuleId.PAYMENT) != null;
	}

	public boolean checkDcConfig() {
		return getConfig(GspModuleId.DC) != null;
	}

	public boolean checkCustomerServiceConfig() {
		return getConfig(GspModuleId.CUSTOMERSUPPORT) != null;
	}

	/**
	 * The notification config; in a process that has parsed none, the saved config is read.
	 */
	public Map<String, Object> getNotificationConfig(Context context) {
		// For a process that never parsed the config: the saved copy is parsed again on each call
		// until a config is held.
		if (getConfig(GspModuleId.NOTIFICATION) == null) {
			JSONObject saved = getSavedConfig(context);
			if (saved != null) {
				// Parsing stores the result in configs, which the line below reads back.
				GspConfigParseHelper.parseNotificationConfigInfo(saved);
			}
		}
		return getConfig(GspModuleId.NOTIFICATION);
	}

	/**
	 * The DC config; in a process that has parsed none, the saved config is read.
	 */
	public Map<String, Object> getDcConfig(Context context) {
		if (getConfig(GspModuleId.DC) == null) {
			JSONObject saved = getSavedConfig(context);
			if (saved != null) {
				GspConfigParseHelper.parseDcConfigInfo(saved);
			}
		}
		return getConfig(GspModuleId.DC);
	}

	/**
	 * Keeps a module's config; null removes it.
	 */
	synchronized void setConfig(GspModuleId module, Map<String, Object> config) {
		if (config == null) {
			// Removing the entry, instead of storing null, keeps the check methods false for an
			// absent node.
			configs.remove(module);
		} else {
			configs.put(module, config);
		}
	}

	private synchronized Map<String, Object> getConfig(GspModuleId module) {
		return configs.get(module);
	}

	/**
	 * The game_config_info saved by GetConfigInfoAsyncTask, or null when none (or unreadable).
	 */
	private static JSONObject getSavedConfig(Context context) {
		if (context == null) {
			return null;
		}
		String saved = GspLocalSetting.getInstance().getStringValueByKey(context, KEY.game_config_info_json_fromat);
		// An empty string means nothing was saved.
		if (saved.length() == 0) {
			return null;
		}
		try {
			return new JSONObject(saved);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
