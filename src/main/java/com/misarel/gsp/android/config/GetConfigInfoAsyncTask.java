/*
 * Fetches the game configuration on a background thread, parses it into per-module settings and
 * tells a callback on the main thread whether each of five modules can start. The fetch asks a
 * REST service through Commucation, sending the config version stored by GspLocalSetting; a new
 * config and its version are saved locally, while a "nochange" answer, a failed request or
 * malformed JSON fall back to the saved copy. After parsing through GspConfigParseHelper, whether
 * or not it succeeded, GspConfigManager checks each module and the outcome travels as an integer
 * through publishProgress to onProgressUpdate. The task must be created and executed per AsyncTask
 * rules, and the callback is only invoked from the main thread.
 */
package com.misarel.gsp.android.config;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.misarel.gsp.android.CallbackGetConfigInfo;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspEnvironment.GspModuleId;
import com.misarel.gsp.android.GspLocalSetting;
import com.misarel.gsp.android.GspLocalSetting.KEY;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.base.backend.Commucation;
import com.misarel.gsp.android.exception.GspException;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function 异步多线程获取game info config 配置信息
 */
public class GetConfigInfoAsyncTask extends AsyncTask<Integer, Integer, String> {

	private static final String LOG_TAG = GetConfigInfoAsyncTask.class
			.getName();

	//定义 ready init ad/notification/payment/dc/customer_support 5个模块的消息号常量
	private static final int READY_INIT_AD_MODULE = 1;
	/**
	 * Ready codes are odd and each failure code is its ready code plus one; onProgressUpdate
	 * matches these exact values, so they must stay distinct.
	 */
	private static final int READY_INIT_NOTIFICATION_MODULE = 3;
	private static final int READY_INIT_PAYMENT_MODULE = 5;
	private static final int READY_INIT_DC_MODULE = 7;
	private static final int READY_INIT_CUSTOMERSERVICE_MODULE = 9;
	
	//定义  cannot init ad/notification/payment/dc/customer_support 5个模块的消息号常量
	private static final int CANNOT_INIT_AD_MODULE = 2;
	private static final int CANNOT_INIT_NOTIFICATION_MODULE = 4;
	private static final int CANNOT_INIT_PAYMENT_MODULE = 6;
	private static final int CANNOT_INIT_DC_MODULE = 8;
	private static final int CANNOT_INIT_CUSTOMERSERVICE_MODULE = 10;
	
	/**
	 * Used to read and write the stored config version and config copy through GspLocalSetting.
	 */
	Context context = null;

	/**
	 * Dereferenced without a null check in onProgressUpdate, so it must not be null.
	 */
	CallbackGetConfigInfo callback = null;

	public GetConfigInfoAsyncTask(Context context, CallbackGetConfigInfo callback) {
		super();
		this.context = context;
		this.callback = callback;
	}

	/*
	 * 描述：doInBackground方法 在后台线程中获取 game_config_info 配置信息，解析后通知各模块准备初始化，
	 * 避免阻塞主线程
	 * 
	 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
	 */
	@Override
	protected String doInBackground(Integer... params) {
		
		// Both catches only print, so no fetch or parse failure stops the module checks below.
		try {
			//获取并解析 game_config_info 配置
			JSONObject jsonGameConfig = getRemoteGameConfigInfo(context);
			// Throws GspException when the config is null; readyInitModule below still tells each
			// module whether it has a config.
			parseJsonConfigInfo2Map(jsonGameConfig);
			
		} catch (GspException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs whatever happened above, so the callback always gets exactly one success or failure
		// for each of the five modules.
		readyInitModule();
		
		// The result is unused; onPostExecute only logs.
		return null;
	}
	
	/**
	 * 描述: onPostExecute方法在后台运行完成后会执行
	 * 
	 * @param result
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(String result) {
		Log.d(LOG_TAG, "异步操作执行结束" );
	}

	/*
	 * 描述: onPreExecute方法在doInBackground方法执行前执行
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		Log.d(LOG_TAG, "开始执行异步线程");
	}

	/* 
	 * 描述: onProgressUpdate方法中的value参数是doInBackground（）执行反馈回来的，value参数只是一个
	 * 标志数字 ，根据value的值在主线程中回调相应模块的成功或失败
	 * @param values
	 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		// Each publishProgress call passes exactly one code, so only the first value is read.
		int value = values[0];
		switch (value) {
		case READY_INIT_AD_MODULE:
			Log.d(LOG_TAG, "回到主线程，准备初始化 AD 模块 ");
			callback.onSuccessModuleConfig(GspModuleId.AD);
			break;
		case CANNOT_INIT_AD_MODULE:
			callback.onFailureModuleConfig(GspModuleId.AD, GspErrorCode.MODULE_AD_INIT_FAILURE, "cannot get module("+GspModuleId.AD+") init config info ,please check network or check the module init config info");
			break;
		case READY_INIT_NOTIFICATION_MODULE:
			Log.d(LOG_TAG, "回到主线程，准备初始化 Notification 模块 ");
			callback.onSuccessModuleConfig(GspModuleId.NOTIFICATION);
			break;
			case CANNOT_INIT_NOTIFICATION_MODULE:
			callback.onFailureModuleConfig(GspModuleId.NOTIFICATION, GspErrorCode.MODULE_NOTIFICATION_INIT_FAILURE, "cannot get module("+GspModuleId.NOTIFICATION+") init config info ,please check network or check the module init config info");
			break;
		case READY_INIT_PAYMENT_MODULE:
			Log.d(LOG_TAG, "回到主线程，准备初始化 Payment 模块 ");
			callback.onSuccessModuleConfig(GspModuleId.PAYMENT);
			break;
		case CANNOT_INIT_PAYMENT_MODULE:
			// Payment failures report TRANSACTION_INIT_FAILURE, while the other modules use their
			// MODULE_ codes.
			callback.onFailureModuleConfig(GspModuleId.PAYMENT, GspErrorCode.TRANSACTION_INIT_FAILURE, "cannot get module("+GspModuleId.PAYMENT+") init config info ,please check network or check the module init config info");
			break;
		case READY_INIT_DC_MODULE:
			Log.d(LOG_TAG, "回到主线程，准备初始化 DC 模块 ");
			callback.onSuccessModuleConfig(GspModuleId.DC);
			break;
		case CANNOT_INIT_DC_MODULE:
			callback.onFailureModuleConfig(GspModuleId.DC, GspErrorCode.MODULE_DC_INIT_FAILURE, "cannot get module("+GspModuleId.DC+") init config info ,please check network or check the module init config info");
			break;
		case READY_INIT_CUSTOMERSERVICE_MODULE:
			Log.d(LOG_TAG, "回到主线程，准备初始化 Customer Support 模块 ");
			callback.onSuccessModuleConfig(GspModuleId.CUSTOMERSUPPORT);
			break;
		case CANNOT_INIT_CUSTOMERSERVICE_MODULE:
			callback.onFailureModuleConfig(GspModuleId.CUSTOMERSUPPORT, GspErrorCode.MODULE_CUSTOMER_SUPPORT_INIT_FAILURE, "cannot get module("+GspModuleId.CUSTOMERSUPPORT+") init config info ,please check network or check the module init config info");
			break;
		// Any other value is ignored.
		default:
			break;
		}
	}
	 
	
	/**
	 * <p>
	 * 方法名: selectJsonObject
	 * </p>
	 * <p>
	 * 描述:
	 * 
	 *       获取远程json配置对象数据，获取失败时返回null
	 * </p>
	 * 
	 * @return JSONObject json配置对象数据
	 */
	private JSONObject selectJsonObject() {
		// A GspException from the request is swallowed here, so a failed request becomes null and
		// the caller falls back to the stored copy.
		JSONObject json = null;

		try {
			// 从服务器端获取资源数据
			json = getRemoteJsonObject();
		} catch (GspException e) {
			e.printStackTrace();
		}
		return json;
	}

	
	/**
	 * <p>方法名: getRemoteJsonObject</p>
	 * <p>描述: 获取远程 json结果对象 ,以 HTTP GET 请求从服务器REST API接口获取数据</p>
	 * @return JSONObject json结果对象
	 * @throws GspException 自定义异常
	 */
	private JSONObject getRemoteJsonObject() throws GspException {

		// 定义remoteJsonRes远程Json响应数据对象
		JSONObject remoteJsonRes = null;

		

		// 获取 产品 gspAppId
		String gspAppId = GspMetaHive.getInstance().getGspAppId();

		// 获取 产品 gspAppKey
		String gspAppKey = GspMetaHive.getInstance().getGspAppSecret();

		// 定义游戏包名
		String gamePackage = GspEnvironment.getInstance().getAndroidApp().packageName;

		// 获取随机数
		Random rand = new Random();
		// E.g. nextInt() of -25 gives abs(-15) = 15; if nextInt() is Integer.MAX_VALUE - 9 the sum
		// wraps to Integer.MIN_VALUE, whose absolute value stays negative.
		int randNum = Math.abs(rand.nextInt()+10);
		String randString = String.valueOf(randNum);
		
		//定义http get 请求参数
		Map<String,String> params = new HashMap<String,String>();
		params.put("random",randString);
		params.put("game_package",gamePackage);
		params.put("filename",GspConfigManager.getConfigFileName(gspAppId));
		
		//获取版本号
		String lversion = GspLocalSetting.getInstance().getStringValueByKey(context, KEY.config_version);
		// The "version" key is always sent: the stored version, or an empty string before any
		// version has been saved.
		if (lversion != null && !"".equals(lversion)) {
			params.put("version",lversion);
		} else {
			params.put("version","");
		}
		//调用Commucation工具类的 doGetRequest 方法
		remoteJsonRes = Commucation.doGetRequest(GspConfigManager.getRestUrl(), params, gspAppKey,randString);

		return remoteJsonRes;
	}
	
	
	/**
	 * <p>方法名: getRemoteGameConfigInfo</p>
	 * <p>描述: 从远程获取 game_config_info 配置，配置有更新时保存到本地；
	 * 配置没有变化或远程获取失败时，使用本地保存的配置</p>
	 * @return JSONObject jsonObject对象
	 * @throws GspException 自定义异常 
	 */
	private JSONObject getRemoteGameConfigInfo(Context context) throws GspException {
		// Returns null only when the remote config is not usable and no valid copy is stored.
		JSONObject remoteJsonRes = null;
		JSONObject localGameConfigJsonRes = null;
		
		//从远程获取配置是否有更新，返回结果 remoteJsonRes
		remoteJsonRes = selectJsonObject();
		
		//判断远程返回的json数据结果
		if(remoteJsonRes != null) {
			try {
				Log.d(LOG_TAG, "remoteJsonRes length="+remoteJsonRes.toString(2).length());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			JSONObject jsonData = null;
			try {
				// getJSONObject and getString throw JSONException when a key is missing; that is
				// caught below and the local copy is used.
				jsonData = remoteJsonRes.getJSONObject("data");
				if (jsonData != null) {
					//先获取status
					String status = jsonData.getString("status");
					// "nochange" reuses the stored copy; any other status value is treated as a
					// new config.
					if ( status != null && "nochange".equals(status)) {
						//表示配置没有变化
						localGameConfigJsonRes = getLocalGameConfigInfo(context);
					} else {
						//表示配置有新内容，保存新版本号和 game_config_info 配置节点数据
						String version = jsonData.getString("version");
						JSONObject jsonGameConfig = jsonData.getJSONObject("config").getJSONObject("game_config_info");
						// 缺少 game_package 时抛出 JSONException
						jsonGameConfig.getString("game_package");
						// The version is persisted only when non-empty, so an empty version keeps
						// the previous one stored.
						if (version != null && !"".equals(version)) {
							//持久化版本号到本地
							GspLocalSetting.getInstance().setStringValueByKey(context, KEY.config_version, version);
						}
						localGameConfigJsonRes = jsonGameConfig;
						if (jsonGameConfig != null) {
							//持久化配置内容到本地
							GspLocalSetting.getInstance().setStringValueByKey(context, KEY.game_config_info_json_fromat, jsonGameConfig.toString());
						}
					}
				} else {
					throw new GspException("the jsonData is null ,get json result failure from config api server"); 
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Any missing key among data, status, version, config, game_config_info or
				// game_package ends here and uses the stored copy.
				localGameConfigJsonRes = getLocalGameConfigInfo(context);
			}
		} else {
			//远程获取失败，使用本地保存的配置信息
			localGameConfigJsonRes = getLocalGameConfigInfo(context);
		}
		
		return localGameConfigJsonRes;
	}
	
	/**
	 * <p>方法名: getLocalGameConfigInfo</p>
	 * <p>描述: 获取本地持久化保存后的game_config_info json配置信息 </p>
	 * @param context Context上下文对象
	 * @return JSONObject jsonObject对象
	 */
	private JSONObject getLocalGameConfigInfo(Context context) {
		
		// Returns null when the stored text is not valid JSON, e.g. before any config was ever
		// saved.
		JSONObject localGameConfigJsonRes = null;
		String localJsonRes = null;
		
		try {
			localJsonRes = GspLocalSetting.getInstance().getStringValueByKey(context, KEY.game_config_info_json_fromat);

			localGameConfigJsonRes  = new JSONObject(localJsonRes);
			if (localGameConfigJsonRes != null) {
				Log.d(LOG_TAG, "localGameConfigJsonRes="+localGameConfigJsonRes.toString(2));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "localJsonRes="+localJsonRes);
			localGameConfigJsonRes = null;
		}
		return localGameConfigJsonRes;
	}

	/**
	 * 解析 game_config_info 配置信息
	 * @param jsonGameConfig json格式的配置信息
	 * @throws GspException 自定义异常 
	 */
	private void parseJsonConfigInfo2Map(JSONObject jsonGameConfig) throws GspException {
		
		// The exception is caught in doInBackground, which then still runs the module checks.
		if (jsonGameConfig == null) {
			throw new GspException("the jsonGameConfig is null ,get game_config_info node from json data failure "); 
		}
		//解析 game_config_info json 节点数据 ,分别解析广告，推送，支付，数据统计，客服 5个子节点（子模块化解析）
		GspConfigParseHelper.parseAdConfigInfo(jsonGameConfig);
		GspConfigParseHelper.parseNotificationConfigInfo(jsonGameConfig);
		GspConfigParseHelper.parsePaymentConfigInfo(jsonGameConfig);
		GspConfigParseHelper.parseDcConfigInfo(jsonGameConfig);
		GspConfigParseHelper.parseCustomerServiceConfigInfo(jsonGameConfig);
	
	}

	/**
	 * Function 准备初始化各个相关模块
	 */
	private void readyInitModule() {
		
		// 检查各模块配置, 通知主线程对应模块可以初始化或无法初始化
		// 广告模块
		if(GspConfigManager.getInstance().checkAdConfig()) {
			// publishProgress hands each code to onProgressUpdate on the main thread; the checks
			// run in order ad, notification, payment, DC and customer support, each posting one
			// code.
			publishProgress(READY_INIT_AD_MODULE);
		} else
			publishProgress(CANNOT_INIT_AD_MODULE);
		//通知模块
		if(GspConfigManager.getInstance().checkNotificationConfig()) {
			publishProgress(READY_INIT_NOTIFICATION_MODULE);
		} else
			publishProgress(CANNOT_INIT_NOTIFICATION_MODULE);
		//支付模块
		if(GspConfigManager.getInstance().checkPaymentConfig()) {
			publishProgress(READY_INIT_PAYMENT_MODULE);
		} else
			publishProgress(CANNOT_INIT_PAYMENT_MODULE);
		//统计模块
		if(GspConfigManager.getInstance().checkDcConfig()) {
			publishProgress(READY_INIT_DC_MODULE);
		} else
			publishProgress(CANNOT_INIT_DC_MODULE);
		//客服模块
		if(GspConfigManager.getInstance().checkCustomerServiceConfig()) {
			publishProgress(READY_INIT_CUSTOMERSERVICE_MODULE);
		} else
			publishProgress(CANNOT_INIT_CUSTOMERSERVICE_MODULE);
	}
}
