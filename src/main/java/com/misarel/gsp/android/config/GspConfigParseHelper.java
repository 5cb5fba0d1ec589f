package com.misarel.gsp.android.config;

import com.misarel.gsp.android.GspEnvironment.GspModuleId;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reads each module's node of game_config_info ("ad", "notification", "payment", "dc",
 * "customer_service") into GspConfigManager, every value as text. An absent node leaves that module
 * with no config.
 */
public class GspConfigParseHelper {

	public static void parseAdConfigInfo(JSONObject game_config_info) {
		parseNode(game_config_info, "ad", GspModuleId.AD);
	}

	/**
	 * Keys read: is_open, service_type, sender_id, loop_period, push_url.
	 */
	public static void parseNotificationConfigInfo(JSONObject game_config_info) {
		parseNode(game_config_info, "notification", GspModuleId.NOTIFICATION);
	}

	public static void parsePaymentConfigInfo(JSONObject game_config_info) {
		parseNode(game_config_info, "payment", GspModuleId.PAYMENT);
	}

	/**
	 * Key read: dc_url.
	 */
	public static void parseDcConfigInfo(JSONObject game_config_info) {
		parseNode(game_config_info, "dc", GspModuleId.DC);
	}

	public static void parseCustomerServiceConfigInfo(JSONObject game_config_info) {
		parseNode(game_config_info, "customer_service", GspModuleId.CUSTOMERSUPPORT);
	}

	/**
	 * Copies the node's entries as text (JSON null values left out) to the module's config, or
	 * clears it when the node is not an object of game_config_info.
	 */
	private static void parseNode(JSONObject game_config_info, String node, GspModuleId module) {
		// optJSONObject gives null for an absent node and for one that is not an object, e.g.
		// "ad": true.
		JSONObject json = game_config_info.optJSONObject(node);
		Map<String, Object> config = null;
		if (json != null) {
			config = new HashMap<String, Object>();
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = json.opt(key);
				// A JSON null is a sentinel object rather than Java null, so both cases are
				// checked.
				if (value != null && value != JSONObject.NULL) {
					// Numbers and booleans become text, so 30 gives "30" and true gives "true"; a
					// nested object becomes its JSON text.
					config.put(key, String.valueOf(value));
				}
			}
		}
		// Always called, so a later parse without the node clears the config held from an earlier
		// one.
		GspConfigManager.getInstance().setConfig(module, config);
	}
}
