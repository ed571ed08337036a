/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry here serves.
 * Google's push service is not rebuilt: the broadcasts that GCMBroadcastReceiver hands on are turned
 * into the callbacks the app's GCMIntentService implements.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
			// Every RECEIVE reaches onMessage here; the library routes deleted-message notices to
			// onDeletedMessages.
			onMessage(context, intent);
		} else if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
			if (intent.getStringExtra("error") != null) {
				onError(context, intent.getStringExtra("error"));
			} else if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(context, intent.getStringExtra("unregistered"));
			} else {
				onRegistered(context, intent.getStringExtra("registration_id"));
			}
		}
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);
}
