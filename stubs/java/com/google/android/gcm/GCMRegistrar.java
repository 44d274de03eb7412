/*
 * Stand-in for the GCM client helper library (com.google.android.gcm), which no package registry
 * serves and whose service was shut down. Called members only: registration ids are made and kept
 * on the device and handed to the app's service as a REGISTRATION intent through the app's
 * receiver; messages reach the service the same way as RECEIVE intents.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Registers the device. Each register makes a new id; the one it replaces becomes the last id.
 */
public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_LAST_REG_ID = "lastRegId";

	private GCMRegistrar() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Makes and keeps a new id, then broadcasts it to the app's receiver, which hands it to the
	 * app's service.
	 */
	public static void register(Context context, String... senderIds) {
		String current = getRegistrationId(context);
		String id = UUID.randomUUID().toString();
		SharedPreferences.Editor e = prefs(context).edit();
		if (current.length() > 0) {
			e.putString(PROPERTY_LAST_REG_ID, current);
		}
		e.putString(PROPERTY_REG_ID, id).commit();
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra(EXTRA_REGISTRATION_ID, id);
		context.sendBroadcast(intent);
	}

	/**
	 * The current id, or "" when there is none.
	 */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * The id before the current one, or "" when there was none.
	 */
	public static String getLastRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_LAST_REG_ID, "");
	}
}
