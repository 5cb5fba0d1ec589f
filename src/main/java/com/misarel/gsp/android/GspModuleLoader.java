package com.misarel.gsp.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Never started: its manifest entry only carries the module table as meta-data.
 */
public class GspModuleLoader extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// No binding is offered; the entry exists only for its meta-data.
		return null;
	}
}
