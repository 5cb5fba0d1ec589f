/*
 * Holds the process-wide runtime state of the integration in one eagerly created instance: the
 * Android context, the application info, and a map of modules found through meta-data on the
 * GspModuleLoader service entry in the manifest. Callers must run init first. It validates the app
 * id and secret, stores them with the chosen server node, starts the data-collection agent and
 * loads the modules. It then asks GspConfigManager for each module's configuration, initializing a
 * module when its configuration succeeds and reporting every outcome to the caller's callback.
 * setGameUserId, getServerAddress and getAndroidApp depend on state that init stores.
 */
package com.misarel.gsp.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ServiceInfo;
import android.util.Log;

import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.config.GspConfigManager;
import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.gsp.android.dc.model.DcParams;
import com.misarel.gsp.android.exception.GspException;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Runtime information for this particular GSP integration
 * 
 */
public class GspEnvironment {

	private ApplicationInfo androidApp = null;

	private Context androidContext = null;

	/**
	 * Null until init assigns it through loadModules, so setGameUserId must not be called before
	 * init.
	 */
	private Map<GspModuleId, GspModule> moduleHive;

	private static String LOG_TAG = GspEnvironment.class.getName();

	/**
	 * The constructor is private, so this eagerly created object is the only instance.
	 */
	private static GspEnvironment instance = new GspEnvironment();

	public static boolean DEBUG = false;

	public static enum ServerNode {
		QA, US, CN
	}

	;

	/**
	 * Static and therefore shared; it stays QA until init overwrites it with the caller's node,
	 * and getServerAddress reads it.
	 */
	private static ServerNode configServerNode = ServerNode.QA;

	private GspEnvironment() {

	}

	/**
	 * An undeclared loader service yields an empty map instead of an error. Otherwise each entry
	 * is handled on its own. An unknown key makes valueOf throw, and a missing class or one
	 * without getInstance also fails; the failure is logged and only that entry is skipped, so the
	 * other modules still load.
	 */
	private Map<GspModuleId, GspModule> loadModules() {
		final Map<String, String> modulesConfig;
		Map<GspModuleId, GspModule> _ret = null;

		try {
			modulesConfig = getModuleConfig();
		} catch (NameNotFoundException e) {
			Log.e(LOG_TAG, "GspModuleLoader not be config at AndroidManifest.xml");
			_ret = new HashMap<GspModuleId, GspModule>();
			return _ret;
		}

		_ret = new HashMap<GspModuleId, GspModule>();
		for (String key : modulesConfig.keySet()) {
			try {
				_ret.put(GspModuleId.valueOf(key), loadModuleInstance(modulesConfig.get(key)));
				Log.i(LOG_TAG, key + " module load success!");
			} catch (Exception e) {
				Log.e(LOG_TAG, e.toString());
			}
		}

		return _ret;
	}

	/**
	 * Needs androidContext, so it works only after init has set it. Each meta-data key becomes a
	 * module key and the string form of its value the class name. A null value is stored as "",
	 * which then fails to load and is skipped.
	 */
	private Map<String, String> getModuleConfig() throws NameNotFoundException {
		Map<String, String> modulesConfig = new HashMap();
		ComponentName cn = new ComponentName(androidContext, GspModuleLoader.class);
		ServiceInfo info = androidContext.getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
		Object cname;

		// metaData is null when the service entry has no meta-data at all; then no module is
		// configured.
		if (info.metaData == null) {
			return modulesConfig;
		}
		for (String k : info.metaData.keySet()) {
			cname = info.metaData.get(k);
			if (null == cname)
				cname = "";
			modulesConfig.put(k, cname.toString());
			Log.i("GSP_LOADER", "find module config: " + k);
		}
		return modulesConfig;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private GspModule loadModuleInstance(String clazz) throws GspException, ClassNotFoundException, IllegalAccessException, InstantiationException {
		Class moduleClass = Class.forName(clazz);
		if (null == moduleClass)
			throw new GspException("clazz NOT FOUND: " + clazz);

		Object o;

		try {
			// The module class must expose a public static no-argument getInstance, since it is
			// invoked with a null receiver. An exception thrown inside it is rethrown as
			// GspException.
			o = moduleClass.getMethod("getInstance").invoke(null);
		} catch (InvocationTargetException e) {
			throw new GspException("clazz NOT FOUND: " + clazz);
		} catch (NoSuchMethodException e) {
			throw new GspException("clazz NOT HAVE getInstance Method: " + clazz);
		}

		// An object that is not a GspModule throws ClassCastException here, and loadModules
		// catches and logs that like any other load failure.
		return (GspModule) o;
	}

	public static boolean isDebug() {
		return DEBUG;
	}

	/**
	 * Only flips the static flag; isDebugMode ignores it and reads the manifest's debuggable flag
	 * instead.
	 */
	public static void setDebug(boolean debug) {
		DEBUG = debug;
	}

	/**
	 * Get APP name
	 * 
	 * @param context
	 * @return
	 */
	public String getAppName(Context context) {
		// Resolves the visible label of the context's own package through its package info.
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		String title = packageManager.getApplicationLabel(packInfo.applicationInfo).toString();
		return title;
	}

	/**
	 * Get APP icon resource Id
	 * 
	 * @param context
	 * @return
	 */
	public int getIcon(Context context) {
		return context.getApplicationInfo().icon;
	}

	/**
	 * The game user id, cannot be null, ""
	 * 
	 * @param userId
	 *          the game userId
	 * @throws GspException
	 */
	public void setGameUserId(String userId) throws GspException {
		// Rejected before anything is stored, so a bad id leaves the previous one in place.
		if (userId == null || "".equals(userId)) {
			throw new GspException("the input param gameUserId is null");
		}
		Log.i(LOG_TAG, "game userId set to: " + userId);
		// The id is stored centrally first and then pushed to every loaded module. A module that
		// throws GspException is only logged, so the remaining modules still receive the id.
		getGspMetaHive().setGameUserId(userId);

		// Set userId for all modules
		for (GspModuleId mKey : moduleHive.keySet()) {
			GspModule m = moduleHive.get(mKey);
			try {
				m.setGameUserId(userId);
			} catch (GspException e) {
				Log.e(LOG_TAG, e.getMessage());
			}
		}
	}

	public GspMetaHive getGspMetaHive() {
		return GspMetaHive.getInstance();
	}

	public static GspEnvironment getInstance() {
		return instance;
	}

	/**
	 * Initialize Gsp environment
	 * 
	 * @param context
	 *          the context
	 * @param appId
	 *          the GSP appId
	 * @param secret
	 *          the GSP Secret
	 * @param node
	 *          gsp server node
	 * @param dcParams
	 *          data center params
	 * @param callback
	 *          called when each module finishes initializing
	 * @throws GspException
	 */
	public <T> void init(final Context context, String appId, String secret, ServerNode node, DcParams dcParams, final CallbackModuleInit callback) throws GspException {
		Log.d(LOG_TAG, ">>>>> Begin init Gsp Service >>>>>");

		if (context == null)
			throw new GspException("the context is null");
		// 初始化默认设置
		GspMetaInfo.init(context);
		
		// This is set before the app id and secret are validated, so a call that fails validation
		// still changes the shared node.
		this.configServerNode = node;

		if (appId == null || "".equals(appId)) {
			throw new GspException("the gsp app id is null");
		}
		if (secret == null || "".equals(secret)) {
			throw new GspException("the gsp app secret is null");
		}
		this.androidContext = context;
		this.androidApp = context.getApplicationInfo();
		// The app id must be stored before getServerAddress is called just below, because that
		// method throws while the app id is empty.
		getGspMetaHive().init(context, appId, secret);
		Log.d(LOG_TAG, ">>>>> init appid is:" + getGspMetaHive().getGspAppId());
		Log.d(LOG_TAG, ">>>>> init secret is: ***");
		Log.d(LOG_TAG, ">>>>> init server address is:" + getServerAddress());

		// Start DC service
		GspDcAgent.getInstance().dcStart(context, dcParams.getUniqueKey(), dcParams.getPlatform(), dcParams.getDcServerNode());

		// moduleHive is assigned before the config manager starts, so its callbacks can look
		// modules up.
		moduleHive = loadModules();

		// load all modules initRequest data
		GspConfigManager.getInstance().init(context, new CallbackGetConfigInfo() {
			@Override
			public void onSuccessModuleConfig(GspModuleId module) {
				// A module whose configuration arrived but which was not loaded from the manifest
				// is reported as MODULE_ERROR and not initialized.
				GspModule m = moduleHive.get(module);
				if (m == null) {
					callback.onMoudleComplete(module, GspErrorCode.MODULE_ERROR, "module " + module + " not load at this app, please check module settings");
					return;
				}
				try {
					// Each config success leads to exactly one callback: MODULE_ERROR with the
					// exception text if init throws anything, otherwise SUCCESS with an empty
					// message.
					m.init(context);
				} catch (Exception e) {
					Log.e(LOG_TAG, e.toString());
					callback.onMoudleComplete(module, GspErrorCode.MODULE_ERROR, e.toString());
					return;
				}
				callback.onMoudleComplete(module, GspErrorCode.SUCCESS, "");
			}

			@Override
			public void onFailureModuleConfig(GspModuleId module, GspErrorCode errorCode, String message) {
				callback.onMoudleComplete(module, errorCode, message);
			}
		});
	}

	/**
	 * Picks the base address from the shared node, for example CN gives the CN host. Before init
	 * the empty app id makes it throw instead, and the default branch mirrors QA.
	 */
	public String getServerAddress() throws GspException {
		String strAdd;
		String appId = getGspMetaHive().getGspAppId();

		if (appId == null || appId.equals("")) {
			throw new GspException("the gsp appid is null, please first use GspEnvironment.init() to initialize .");
		}
		switch (configServerNode) {
			case QA:
				strAdd = "http://qa.m.gameservice.example";
				break;
			case US:
				strAdd = "http://m.gameservice.example";
				break;
			case CN:
				strAdd = "http://m.cn.gameservice.example";
				break;
			default:
				strAdd = "http://qa.m.gameservice.example";
				break;
		}
		return strAdd;
	}

	/**
	 * 判断是否调试模式
	 * @return 是否调试模式
	 */
	public static boolean isDebugMode() {
		// Before init, getAndroidApp throws; the exception is swallowed here, so the result is
		// false.
		boolean debugMode = false;
		try {
			debugMode = (instance.getAndroidApp().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (GspException e) {
			// ignore
		}
		return debugMode;
	}

	public Context getAndroidContext() {
		return androidContext;
	}

	/**
	 * Reads through the static instance, which is the same object as this because only one exists.
	 */
	public ApplicationInfo getAndroidApp() throws GspException {
		if (instance.androidApp == null) {
			throw new GspException("androidApp is null"
					+ ",please use GspEnvironment.initGSP() to initialize .");
		}
		return instance.androidApp;
	}

	/**
	 * loadModules maps manifest keys with valueOf, so meta-data keys must match these constant
	 * names exactly, e.g. "PAYMENT".
	 */
	public static enum GspModuleId {

		AD("AD"), DC("DC"), PAYMENT("PAYMENT"), NOTIFICATION("NOTIFICATION"), CUSTOMERSUPPORT("CUSTOMERSUPPORT");

		private final String value;

		private GspModuleId(String strValue) {
			this.value = strValue;
		}

		public String getValue() {
			return value;
		}

	}

	/**
	 * 获取版本号
	 * 
	 * @return 当前应用的版本号
	 */
	public static String getAppVersionName(Context context) {
		// Returns "" when the version name is null or empty, or when the lookup throws, in which
		// case the exception is logged; otherwise it returns the manifest's version name.
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versionName;
	}
}
