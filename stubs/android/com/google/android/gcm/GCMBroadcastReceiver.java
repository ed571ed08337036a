/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry here serves.
 * Hands each push and registration broadcast on to the app's GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".GCMIntentService"));
		// Unlike the library, no wake lock.
		context.startService(service);
	}
}
