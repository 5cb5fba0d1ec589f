package com.misarel.gsp.android;

import com.misarel.gsp.android.GspEnvironment.GspModuleId;
import com.misarel.gsp.android.base.GspErrorCode;

/**
 * Told by the game config fetch whether each module has the config it needs to start.
 */
public interface CallbackGetConfigInfo {

	/**
	 * The module may start; its config can be read through GspConfigManager.
	 */
	void onSuccessModuleConfig(GspModuleId module);

	/**
	 * errorCode and message say why this module cannot start.
	 */
	void onFailureModuleConfig(GspModuleId module, GspErrorCode errorCode, String message);
}
