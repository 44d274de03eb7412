/*
 * Stand-in for the GCM client helper library (com.google.android.gcm), which no package registry
 * serves and whose service was shut down. Called members only: registration ids are made and kept
 * on the device and handed to the app's service as a REGISTRATION intent through the app's
 * receiver; messages reach the service the same way as RECEIVE intents.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each GCM intent to the service named by getGCMIntentServiceClassName.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context, getGCMIntentServiceClassName(context));
		context.startService(intent);
	}

	/**
	 * By default the app package's GCMIntentService.
	 */
	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
