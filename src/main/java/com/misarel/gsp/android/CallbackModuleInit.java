package com.misarel.gsp.android;

import com.misarel.gsp.android.GspEnvironment.GspModuleId;
import com.misarel.gsp.android.base.GspErrorCode;

/**
 * Told by GspEnvironment.init how each module's start-up ended.
 */
public interface CallbackModuleInit {

	/**
	 * code and message describe how the start-up ended as a whole.
	 */
	void onAllMoudleComplete(GspErrorCode code, String message);

	/**
	 * SUCCESS when this module started, else the reason it did not.
	 */
	void onMoudleComplete(GspModuleId module, GspErrorCode code, String message);
}
