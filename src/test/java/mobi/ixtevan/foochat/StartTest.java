/*
 * Runs the app's start screens under Robolectric and checks where each one leads. launch() builds
 * the activity named by the manifest's launcher intent. start() builds and sets up any explicit
 * intent and records its controller in shown. next() tears down a finishing activity and checks
 * the class of the intent it started, so tests chain next and start to walk from the splash screen
 * to the language, login or main screen. Preferences written by one step, such as the chosen
 * language or the logged-in flag, decide where the next launch goes. After each test, close()
 * passes every recorded controller and service to StandInTest.leave.
 */
package mobi.ixtevan.foochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mobi.ixtevan.foochat.utils.S;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The start: the launcher as the manifest names it, and the choice of language. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private final App app = (App) RuntimeEnvironment.getApplication();
	/**
	 * Keyed by activity, so next() can find the controller that must pause, stop and destroy a
	 * finishing screen.
	 */
	private final Map<Activity, ActivityController<? extends Activity>> shown = new HashMap<Activity, ActivityController<? extends Activity>>();
	private final List<ServiceController<ChatService>> services = new ArrayList<ServiceController<ChatService>>();

	@After
	public void close() throws Exception {
		StandInTest.leave(shown.values(), services);
	}

	private Activity launch() throws Exception {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	private Activity start(Intent intent) throws Exception {
		// Class.forName needs an explicit intent: one with no component would throw at
		// getComponent. setup() takes the activity through create, start and resume, so its views
		// can be queried at once.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
				intent).setup();
		shown.put(c.get(), c);
		return c.get();
	}

	/** The screen the activity opened, of the given class; a finishing activity goes away first. */
	private Intent next(Activity from, Class<?> expected) {
		if (from.isFinishing())
			shown.get(from).pause().stop().destroy();
		// Takes the started intent off the shadow's queue. If the activity started nothing, this
		// is null and the next line fails with a NullPointerException rather than an assertion
		// message.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	private String string(String language, int id) {
		// A copy, so the app's own configuration keeps its locale; only the derived context
		// resolves strings in the requested language.
		Configuration c = new Configuration(app.getResources().getConfiguration());
		c.setLocale(new Locale(language));
		return app.createConfigurationContext(c).getString(id);
	}

	private String validateButton(Activity login) {
		return ((TextView) login.findViewById(R.id.validatebutton)).getText().toString();
	}

	@Test
	public void firstRunWithoutSimOpensTheLanguageScreenWithTheDefaultOperator() throws Exception {
		Activity splash = launch();
		assertEquals(SplashActivity.class, splash.getClass());
		next(splash, LanguageActivity.class);
		// With nothing stored, the session's operator is expected to carry these values once the
		// splash screen has run.
		assertEquals("-1", Session.get().getOperator().getOperatorid());
		assertEquals("IM", Session.get().getOperator().getBillingmodel());
	}

	/** The device's contacts, none here, which the main screen's contacts tab lists. */
	public static class NoContacts extends ContentProvider {
		/**
		 * Queries give an empty cursor with the _id and display-name columns that the contacts
		 * list reads; the write methods change nothing.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return new MatrixCursor(new String[] { "_id", ContactsContract.Contacts.DISPLAY_NAME });
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void aLoggedInUserGoesToTheMainScreen() throws Exception {
		// The stored logged-in flag makes the splash screen open MainActivity instead of the
		// language screen.
		S.prefs.setLoggedIn(app, true);
		Intent main = next(launch(), MainActivity.class);
		// Registered before the main screen is built, so its contacts query gets the empty cursor.
		Robolectric.setupContentProvider(NoContacts.class, ContactsContract.AUTHORITY);
		// The main screen binds the chat service.
		services.add(Robolectric.buildService(ChatService.class).create());
		// Makes a bindService for ChatService hand over the binder of the service created just
		// above, so the main screen's binding reaches it.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, ChatService.class), services.get(0).get().onBind(main));
		assertNotNull(start(main).findViewById(R.id.pager));
	}

	@Test
	public void choosingArabicOpensLoginInArabic() throws Exception {
		Activity language = start(next(launch(), LanguageActivity.class));
		language.findViewById(R.id.buttonarabic).performClick();
		Activity login = start(next(language, LoginActivity.class));
		assertEquals("Arabic", S.prefs.getLanguage(app));
		assertEquals(string("ar", R.string.validate), validateButton(login));
		// Guards against both locales giving the same text, which would let the Arabic check pass
		// without any change of language.
		assertNotEquals(string("en", R.string.validate), validateButton(login));
		// Once chosen, the start goes straight to login.
		next(launch(), LoginActivity.class);
	}

	@Test
	public void choosingEnglishThenChangingTheLanguageRestartsTheOpenScreen() throws Exception {
		Activity language = start(next(launch(), LanguageActivity.class));
		language.findViewById(R.id.buttonenglish).performClick();
		Activity login = start(next(language, LoginActivity.class));
		assertEquals("English", S.prefs.getLanguage(app));
		assertEquals(string("en", R.string.validate), validateButton(login));
		// Switching the language is expected to finish the open login screen and start a new
		// LoginActivity that shows the Arabic text.
		app.updateLanguage("ar");
		assertTrue(login.isFinishing());
		assertEquals(string("ar", R.string.validate),
				validateButton(start(next(login, LoginActivity.class))));
	}
}
