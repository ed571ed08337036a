/*
 * Restarts the background push service after the device finishes booting, but only when a stored
 * flag says push is on. onReceive checks the broadcast action, reads an int from the private "pre"
 * preferences file, and starts pushService by explicit component name.
 */
package com.tordetec.nguard.backgroundservice;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class BootReciver extends BroadcastReceiver {
	private final String SHARED_NAME = "pre";
	private final String SHARED_KEY = "pushAlram";

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			Log.i("push", "BOOT RECEIVER");

			if (getPushServiceFlag(context) == true) {
				startService(context);
			}

		}

	}

	public boolean getPushServiceFlag(Context context) {
		SharedPreferences sPref = context.getSharedPreferences(SHARED_NAME,
				Context.MODE_PRIVATE);
		int on_off = -1;

		SharedPreferences.Editor editor = sPref.edit();

		// A missing key yields -1, so only a stored 1 enables the service; 0 or any other value
		// returns false.
		on_off = sPref.getInt(SHARED_KEY, -1);

		if (on_off == 1)
			return true;
		else
			return false;
	}

	public void startService(Context context) {

		ComponentName cName = new ComponentName(context.getPackageName(),
				pushService.class.getName());
		context.startService(new Intent().setComponent(cName));

	}

}
