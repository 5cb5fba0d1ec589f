/*
 * Reads and writes string values in SharedPreferences, keyed by the name of a KEY constant. Most
 * keys live in one private preferences file. InstallKey also has its own pair of methods that use
 * a second file, named from GspMetaInfo's package name plus ".InstallInfo". Reads return a default
 * when a key is absent, and writes replace the stored value.
 */
package com.misarel.gsp.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Store all the settings
 * 
 */
public class GspLocalSetting {

	/**
	 * File for every key except the InstallKey stored through the engine-shared methods.
	 */
	private static final String GSPCLIENTCONFIG = "misarel_gsp_local_setting";
	private static GspLocalSetting instance = new GspLocalSetting();

	/**
	 * The constant name is the stored key string, so renaming a constant loses values already
	 * saved under it.
	 */
	public static enum KEY {
		ad_feed_back,
		config_version,
		game_config_info_json_fromat,
		gsp_data_count,
		data_all_key,
		pay_failed_orders,
		InstallKey,
		metahive_gsp_appid,
		metahive_gsp_appkey,
		metahive_game_userid,
		dc_user_activate_11,
	}

	private GspLocalSetting() {
	}

	public static GspLocalSetting getInstance() {
		return instance;
	}

	/**
	 * 获取在Gsp客户端配置中存储的值
	 * 
	 * @param context
	 * @param stringKey
	 *            需要key
	 * @return Value
	 */
	public String getStringValueByKey(Context context, KEY stringKey) {
		// An absent key yields "".
		return getStringValueByKey(context, stringKey, "");
	}

	/**
	 * 获取在Gsp客户端配置中存储的值
	 * 
	 * @param context
	 * @param stringKey
	 *            需要value的key
	 * @param defaultValue
	 *            找不到时的默认值
	 * @return Value
	 */
	public String getStringValueByKey(Context context, KEY stringKey, String defaultValue) {
		final SharedPreferences preferences = context.getSharedPreferences(GSPCLIENTCONFIG, Activity.MODE_PRIVATE);
		return preferences.getString(stringKey.toString(), defaultValue);
	}

	/*
	 * 读取与引擎共用的缓存文件中的 InstallKey
	 */
	public String getStringValueByKeyWithEngineSameCacheFile(Context context) {
		// The file name is derived at each call from GspMetaInfo.getPackageName, so reads and
		// writes meet only if that value stays the same.
		final String localFile = GspMetaInfo.getPackageName() + ".InstallInfo";
		final KEY stringKey = KEY.InstallKey;
		final SharedPreferences preferences = context.getSharedPreferences(localFile, Activity.MODE_PRIVATE);
		// Unlike getStringValueByKey, an absent key yields null here, not "".
		return preferences.getString(stringKey.toString(), null);
	}

	/**
	 * 设置值到本地
	 * 
     * @param context
	 * @param stringKey
     * @param value
	 */
	public void setStringValueByKey(Context context, KEY stringKey, String value) {
		setStringValueByKey(context, GSPCLIENTCONFIG, stringKey, value);
	}

	/*
	 * 写入与引擎共用的缓存文件中的 InstallKey
	 */
	public void setStringValueByKeyWithEngineSameCacheFile(Context context, String value) {
		String localFile = GspMetaInfo.getPackageName() + ".InstallInfo";
		KEY stringKey = KEY.InstallKey;
		setStringValueByKey(context, localFile, stringKey, value);
	}

	private void setStringValueByKey(Context context, String localFile, KEY stringKey, String value) {
		final SharedPreferences MyPreferences = context.getSharedPreferences(localFile, Activity.MODE_PRIVATE);
		final SharedPreferences.Editor editor = MyPreferences.edit();
		editor.putString(stringKey.toString(), value);
		// commit writes to disk synchronously on the calling thread before returning.
		editor.commit();
	}
}
