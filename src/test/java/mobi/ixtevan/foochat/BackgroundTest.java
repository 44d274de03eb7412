/*
 * Each test signs Alice in against the test servers, drives the app through broadcasts, services
 * and screens, and polls with await until the asynchronous effect shows up. The started helper
 * drains the shadow application's queue of started services to find one class, and runPush builds
 * PushService with a given intent and waits for it to stop itself. Push simulates a GCM delivery
 * by broadcasting RECEIVE, idling so the receiver runs, then running the PushService it started.
 */
package mobi.ixtevan.foochat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import backend.Backend;

import mobi.ixtevan.foochat.comm.XmppManager;
import mobi.ixtevan.foochat.push.PushService;
import mobi.ixtevan.foochat.utils.S;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The chat in the background: boot, push, the push token, presence as the app leaves and returns, accounts the server refuses, a server without TLS, and the service's end. */
public class BackgroundTest extends ChatRig {

	/** The next service the app asked to start, of the given class, skipping others. */
	private static Intent started(Class<?> c) {
		// Each call consumes intents from the queue, so any intents of other classes skipped here
		// are gone for later calls; null when no intent of the class remains.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
			if (i.getComponent().getClassName().equals(c.getName()))
				return i;
		return null;
	}

	/** The push service run as the platform runs it, for the intent the GCM receiver handed it. */
	private void runPush(Intent intent) throws Exception {
		// startCommand(0, 1) delivers the intent with no flags and start id 1; the service does
		// its work off the main thread, so the test waits until it has stopped itself.
		ServiceController<PushService> push = Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1);
		await("the push service's work", () -> shadowOf(push.get()).isStoppedBySelf());
	}

	private void push() throws Exception {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
		// Idling runs the app's receiver, which is expected to start PushService before started()
		// looks for it.
		idle();
		runPush(started(PushService.class));
	}

	@Test
	public void bootAndPushStartTheService() throws Exception {
		login("Alice");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// The boot broadcast is expected to have asked for ChatService; the service is then built
		// with that very intent.
		ChatService s = startService(started(ChatService.class), true);
		await("connected", () -> s.isConnected());
		// a push while the service runs leaves it running
		push();
		// No stop was recorded: the push left the running service alone.
		assertNull(shadowOf(app).getNextStoppedService());
		assertTrue(s.isConnected());
		// a push while it does not run starts it
		service.destroy();
		push();
		assertNotNull(started(ChatService.class));
	}

	@Test
	public void pushTokenIsRegisteredAndPresenceFollowsTheApp() throws Exception {
		login("Alice");
		Peer bob = peer("Bob");
		bob.c.getRoster().createEntry(me, "Alice", null);
		connected();
		ActivityController<?> screen = shownOf(openChat(bob.jid).getActivity());
		// The PushService start queued during sign-in and connection carries the GCM registration;
		// running it sends the token.
		runPush(started(PushService.class)); // the registration id from GCM
		await("the token registered", () -> S.prefs.getLastPushUpdate(app) > 0);
		await("Alice online", () -> bob.c.getRoster().getPresence(me).isAvailable());

		// Pausing and stopping the only screen is expected to mark Alice as away to Bob, and
		// starting it again to clear that.
		screen.pause().stop();
		await("Alice away", () -> bob.c.getRoster().getPresence(me).isAway());
		screen.start().resume();
		await("Alice back", () -> !bob.c.getRoster().getPresence(me).isAway());
	}

	@Test
	public void bannedAccountIsNotifiedAndLoggedOutToTheSplash() throws Exception {
		login("Alice");
		// The account is marked on the backend before the service starts, so the first contact
		// with the server meets that state.
		Backend.control("mark", "number", number, "state", "banned");
		startService(null, true);
		show(MainActivity.class);
		await("the splash", () -> shadowOf(app).peekNextStartedActivity() != null
				&& shadowOf(app).peekNextStartedActivity().getComponent().getClassName().equals(SplashActivity.class.getName()));
		assertEquals("Your account has been banned.", text(notification(2)));
		assertFalse(S.prefs.isLoggedIn(app));
	}

	@Test
	public void accountWithoutCreditGoesToRenewal() throws Exception {
		login("Alice");
		Backend.control("mark", "number", number, "state", "no-credit");
		startService(null, true);
		show(MainActivity.class);
		await("the renewal screen", () -> shadowOf(app).peekNextStartedActivity() != null
				&& shadowOf(app).peekNextStartedActivity().getComponent().getClassName().equals(RenewSubscriptionActivity.class.getName()));
		assertEquals("Your subscription has expired. Tap to renew.", text(notification(2)));
		// The refused state is expected to be stored as user status 1.
		assertEquals(1L, S.prefs.getUserStatus(app));
	}

	@Test
	public void noLoginToAServerWithoutTls() throws Exception {
		login("Alice");
		// The previous value is returned so the finally block can put it back for the tests that
		// follow.
		String tests = System.clearProperty("foochat.xmpp.security"); // the tests' Prosody offers none
		try {
			ChatService s = startService(null, true);
			await("the connection given up", () -> XmppManager.currentstatus == XmppManager.STATUS_ERROR);
			assertFalse(s.isConnected());
		} finally {
			System.setProperty("foochat.xmpp.security", tests);
		}
	}

	@Test
	public void aSendQueuedAsTheServiceEndsIsDropped() throws Exception {
		login("Alice");
		// Without the network broadcast the service does not connect, which keeps this test to the
		// shutdown path.
		ChatService s = startService(null, false);
		Thread thread = ChatService.getServiceLooper().getThread();
		List<Throwable> crashes = new ArrayList<Throwable>();
		thread.setUncaughtExceptionHandler((t, e) -> crashes.add(e));
		CountDownLatch busy = new CountDownLatch(1);
		// Holds the service looper's thread until busy is counted down, so the send below queues
		// behind it and is still pending when the service is destroyed.
		new Handler(ChatService.getServiceLooper()).post(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		s.sendMessage("bob@chat.example", "hi");
		service.destroy();
		busy.countDown();
		// The looper's thread is expected to end within 5 seconds of being released, and the
		// pending send must not throw on it.
		thread.join(5000);
		assertFalse(thread.isAlive());
		// The uncaught-exception handler put any crash on the service thread into this list; it
		// must be empty.
		assertEquals("[]", crashes.toString());
	}
}
