package com.misarel.gsp.android;

import android.content.Context;

import com.misarel.gsp.android.exception.GspException;

import java.util.Map;

/**
 * A module that GspEnvironment loads from the GspModuleLoader meta-data; each module class also
 * has a static getInstance().
 */
public interface GspModule {

	/**
	 * A module that cannot start reports it by throwing GspException.
	 */
	void init(Context context) throws GspException;

	void setGameUserId(String gameUserId) throws GspException;

	Map moduleInfo() throws GspException;
}
