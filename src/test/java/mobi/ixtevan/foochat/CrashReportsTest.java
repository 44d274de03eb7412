/*
 * Robolectric tests for crash reporting, caught-exception reporting, analytics hits and the
 * Notifier helpers of the app. A local backend is started once per class and stores each crash
 * report it receives. report() polls that store for the report whose stack trace holds a marker
 * built from System.nanoTime, so reports left by earlier tests in the same JVM never match. Before
 * each test, ACRA's static application is pointed at this test's App by rerunning the plugin
 * setup. Screens are opened through Robolectric and the main looper is idled, so posted start-up
 * work has run before the assertions.
 */
package mobi.ixtevan.foochat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import mobi.ixtevan.crashguard.apps.CrashGuardPlugin;
import mobi.ixtevan.crashguard.apps.CrashGuardSpace;
import mobi.ixtevan.foolib.analytics.Notifier;
import mobi.ixtevan.foolib.errorreporting.ExceptionReporter;

import backend.Backend;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Crash reports and analytics, set up by the App's start from its annotations. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportsTest {

	/**
	 * Field initialisers run for each test instance, so this is the current test's App, and
	 * acraOnThisApp compares against it by identity.
	 */
	private final App app = (App) RuntimeEnvironment.getApplication();
	/**
	 * Robolectric's shadow of this service records posted notifications, so tests can fetch them
	 * by tag and id.
	 */
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * Runs once for the whole class, so reports from all tests pile up in the same backend; hence
	 * the unique markers.
	 */
	@BeforeClass
	public static void receiver() throws Exception {
		Backend.start();
	}

	/** The report the crash receiver stored whose stack trace holds the marker. */
	private JSONObject report(String marker) throws Exception {
		// Reports arrive asynchronously, so the store is polled up to 100 times, 100 ms apart,
		// about ten seconds in all before giving up.
		for (int i = 0; i < 100; i++) {
			// The control call returns the whole stored list as JSON text, and each poll re-reads
			// it and scans it from the start.
			JSONArray all = new JSONArray(Backend.control("crashes"));
			for (int j = 0; j < all.length(); j++)
				if (all.getJSONObject(j).optString("StackTrace").contains(marker))
					return all.getJSONObject(j);
			Thread.sleep(100);
		}
		// An AssertionError rather than a checked exception makes JUnit report a test failure that
		// names the missing marker.
		throw new AssertionError("no report for " + marker);
	}

	/**
	 * ACRA keeps the first application it is given in this JVM; the App of each test gets its own,
	 * as the one App of a process does.
	 */
	@Before
	public void acraOnThisApp() throws Exception {
		// Reflection reaches ACRA's private static field, which holds the application ACRA was
		// initialised with.
		Field first = ACRA.class.getDeclaredField("mApplication");
		first.setAccessible(true);
		// On the first test the field is null, and on later tests it holds an earlier test's App,
		// so setup reruns in both cases and is skipped only when this App is already installed.
		if (first.get(null) != app) {
			// Clearing the field first lets RunOn initialise ACRA again instead of keeping the
			// earlier application.
			first.set(null, null);
			CrashGuardPlugin.RunOn(app);
		}
	}

	private void settings() {
		// setupActivity drives the screen through create, start and resume; idling then runs
		// whatever was posted to the main looper meanwhile.
		Robolectric.setupActivity(SettingsActivity.class);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aCrashIsReportedWithTheScreenAndTheUserIsTold() throws Exception {
		settings();
		// The reporter must be the process-wide default handler, or a real uncaught crash would
		// bypass it.
		assertSame(ACRA.getErrorReporter(), Thread.getDefaultUncaughtExceptionHandler());
		String marker = "crash " + System.nanoTime();
		// the handler's own path, short of ending the process
		ACRA.getErrorReporter().handleException(new IllegalStateException(marker));
		// One report carries the crash level, the app identity fields and the screen that was
		// showing, here Settings.
		JSONObject r = report(marker);
		assertEquals("CRASH", r.getString("Level"));
		assertEquals("mobi.ixtevan.foochat", r.getString("PackageName"));
		assertEquals("FooChat", r.getString("Application"));
		assertEquals("1", r.getString("AppVersionCode"));
		assertEquals("Settings", r.getString("ScreenName"));
		// The crash notification is posted with an empty tag; Notifier posts under the same id
		// with its own tag, so the tag keeps them apart.
		Notification n = shadowOf(notifications).getNotification("", 55652);
		assertEquals("An error has occured", shadowOf(n).getContentTitle());
		// Besides the notification, the user sees the crash toast taken from the app's string
		// resources.
		assertEquals(app.getString(R.string.crash_toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCaughtExceptionIsReported() throws Exception {
		settings();
		String marker = "caught " + System.nanoTime();
		// A caught exception goes through ExceptionReporter rather than the handler, and the
		// stored Level tells the two paths apart.
		ExceptionReporter.report(app, new RuntimeException(marker));
		JSONObject r = report(marker);
		assertEquals("EXCEPTION", r.getString("Level"));
		assertEquals("1", r.getString("AppVersionCode"));
		assertEquals("Settings", r.getString("ScreenName"));
	}

	/**
	 * Scans from the end, so the newest matching hit wins when earlier screens or tests sent the
	 * same key and value; a miss fails and prints the full list.
	 */
	private static Map<String, String> hit(List<Map<String, String>> hits, String key, String value) {
		for (int i = hits.size() - 1; i >= 0; i--)
			if (value.equals(hits.get(i).get(key)))
				return hits.get(i);
		throw new AssertionError("no hit with " + key + "=" + value + " in " + hits);
	}

	@Test
	public void screensClicksAndTheFacadesHitsReachTheTracker() {
		// Tapping English on the language screen must produce an event hit with category Language,
		// action Set and label en.
		Robolectric.setupActivity(LanguageActivity.class).findViewById(R.id.buttonenglish).performClick();
		settings();
		// Keys are Measurement Protocol parameters: &ec, &ea and &el are the event category,
		// action and label, &cd is the screen name, &t the hit type, and &exf whether an exception
		// was fatal.
		List<Map<String, String>> screens = EasyTracker.getInstance(app).getHits();
		Map<String, String> click = hit(screens, "&ec", "Language");
		assertEquals("Set", click.get("&ea"));
		assertEquals("en", click.get("&el"));
		assertEquals("appview", hit(screens, "&cd", "Settings").get("&t"));

		// The test expects action "Settings/Click" with label "save" while Settings is the current
		// screen, so the facade builds the action from the screen name and passes the click name
		// as the label.
		CrashGuardSpace.getAnalytics().sendScreenClick("save");
		CrashGuardSpace.getAnalytics().sendException(new RuntimeException("lost"));
		// The facade's hits are read from a tracker fetched by its id, separate from the
		// EasyTracker list checked above.
		List<Map<String, String>> facade = GoogleAnalytics.getInstance(app).getTracker("UA-00000000-1").getHits();
		assertEquals("save", hit(facade, "&ea", "Settings/Click").get("&el"));
		// "0" marks the exception as non-fatal.
		assertEquals("0", hit(facade, "&t", "exception").get("&exf"));
	}

	@Test
	public void notifierShowsDialogsToastsAndNotifications() {
		Activity a = Robolectric.setupActivity(LanguageActivity.class);
		// Each Notifier call is checked through the latest dialog or toast that Robolectric
		// recorded.
		Notifier.showAlertDialog(a, "Title", "Message");
		assertEquals("Message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Notifier.showProgressDialog(a, "Wait", "Loading");
		ProgressDialog p = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(p.isShowing());
		// The dismiss call is given no dialog, so Notifier must keep the progress dialog it
		// showed; the same instance p is then no longer showing.
		Notifier.dismissCurrentProgressDialog();
		assertFalse(p.isShowing());
		// An int is shown as its decimal text, "42", not looked up as a string resource.
		Notifier.showToast(a, 42);
		assertEquals("42", ShadowToast.getTextOfLatestToast());

		// The key/value pair ends up as an extra on the intent the notification opens; the key
		// also serves as the notification tag, with the same id as the crash notification.
		Notifier.triggerNotification(app, "New", "Text", true, "key", "value", LanguageActivity.class, R.drawable.ic_launcher);
		Notification n = shadowOf(notifications).getNotification("key", 55652);
		assertEquals("New", shadowOf(n).getContentTitle());
		assertEquals("value", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("key"));
		// later ones for the same screen carry their own extra
		Notifier.InActivity.triggerNotification(app, "Text", true, "key", "other", LanguageActivity.class, R.drawable.ic_launcher);
		n = shadowOf(notifications).getNotification("key", 55652);
		assertEquals("other", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("key"));
		// The plain trigger after the in-activity one still replaces the extra, so neither variant
		// leaves an old intent behind.
		Notifier.triggerNotification(app, "New", "Text", true, "key", "third", LanguageActivity.class, R.drawable.ic_launcher);
		n = shadowOf(notifications).getNotification("key", 55652);
		assertEquals("third", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("key"));
	}
}
