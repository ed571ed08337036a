/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry here serves.
 * Google's push service is not rebuilt: register() makes a registration on the phone and hands it
 * to the app's receiver as the REGISTRATION broadcast the real service would send.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * Both checks are empty here; the library throws on an unsupported device or incomplete
	 * manifest.
	 */
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String regId = UUID.randomUUID().toString();
		prefs(context).edit().putString(KEY_REG_ID, regId).commit();
		send(context, "registration_id", regId);
	}

	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		prefs(context).edit().remove(KEY_REG_ID).commit();
		send(context, "unregistered", regId);
	}

	private static void send(Context context, String key, String value) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra(key, value);
		context.sendBroadcast(intent);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
