/*
 * Runs the push library's registration flow under Robolectric with Push, a subclass of
 * GCMIntentService that records each callback as a string. The manifest meta-data names Push as
 * the push class; registering through GCMRegistrar and idling lets the library start that service
 * with the registration intent, which the test hands to onHandleIntent itself. Two registrations
 * in a row must yield different ids and report first a registration and then a change carrying the
 * new and old ids, and a RECEIVE intent then reports its "chat" extra as a message.
 */
package mobi.ixtevan.androidpush;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushTest {

	public static class Push extends GCMIntentService {
		final List<String> calls = new ArrayList<String>();
		/**
		 * Matches the sender id the test passes to GCMRegistrar.register.
		 */
		protected String getSenderId() { return "225"; }
		protected void onError(Context context, String errorId) { calls.add("error " + errorId); }
		protected void onUnregistered(Context context, String registration) { }
		protected void onRegisteredToken(Context context, String id) { calls.add("registered " + id); }
		protected void onMessageReceived(Context context, Intent intent) { calls.add("message " + intent.getStringExtra("chat")); }
		protected void onTokenChanged(Context context, String id, String lastId) { calls.add("changed " + id + " " + lastId); }
		/**
		 * Runs an intent through onHandleIntent on the test's thread, so its records are in place
		 * before the next assertion.
		 */
		void handle(Intent intent) { onHandleIntent(intent); }
	}

	/** Registers, lets the manifest's receiver pass the registration on, and returns the service intent it started. */
	private Intent register(Application app) {
		GCMRegistrar.register(app, "225");
		shadowOf(Looper.getMainLooper()).idle();
		// The started-service intent is taken off the shadow application's queue; null if nothing
		// was started.
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void registrationsReachThePushServiceAndTellATokenChange() {
		Application app = RuntimeEnvironment.getApplication();
		Bundle meta = new Bundle();
		meta.putString(GCMIntentService.PROPERTY_PUSHCLASS, Push.class.getName());
		// The assertion on the first intent's component checks that the service started is the
		// class named under this key.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
		Push push = Robolectric.buildService(Push.class).create().get();

		Intent first = register(app);
		assertEquals(Push.class.getName(), first.getComponent().getClassName());
		push.handle(first);
		String id1 = GCMRegistrar.getRegistrationId(app);
		push.handle(register(app));
		String id2 = GCMRegistrar.getRegistrationId(app);
		// A second registration must produce a new id, which is what makes the change callback
		// fire.
		assertNotEquals(id1, id2);
		push.handle(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("chat", "new"));
		// The exact order is required: registration with id1, then a change reporting id2 over
		// id1, then the message.
		assertEquals("[registered " + id1 + ", changed " + id2 + " " + id1 + ", message new]", push.calls.toString());
	}
}
