/*
 * Drives the app's search, profile, blocked-users, settings, about and main screens under
 * Robolectric against the backend that StandInTest starts, asserting on views, preferences and
 * started intents. Each test signs in as a fresh registered user, adds other users through
 * Backend.control, shows a screen and waits with await, which runs the main looper, for
 * asynchronous answers. Nickname suffixes and numbers are randomised because the backend is
 * started once per class and keeps users between tests. Tests that change backend settings put
 * them back in a finally block. StandInTest.close resets the app's singletons after each test.
 */
package mobi.ixtevan.foochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.provider.ContactsContract;
import android.webkit.WebView;
import android.widget.EditText;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import backend.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;

import mobi.ixtevan.foochat.comm.Petition;
import mobi.ixtevan.foochat.comm.Server;
import mobi.ixtevan.foochat.comm.json.NumberInfoHandler;
import mobi.ixtevan.foochat.comm.json.objects.Region;
import mobi.ixtevan.foochat.fragments.ChatFragment;
import mobi.ixtevan.foochat.fragments.EditProfileFragment;
import mobi.ixtevan.foochat.comm.json.objects.User;
import mobi.ixtevan.foochat.utils.RangeSeekBar;
import mobi.ixtevan.foochat.utils.S;
import mobi.ixtevan.foochat.utils.SoundManager;
import mobi.jalviza.imageuploader.ImageUploadEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Search, profiles, blocked users, settings, about and the main screen's extras, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends StandInTest {

	/** Drags a thumb of the age bar from one age to another. */
	static void drag(RangeSeekBar<?> bar, int from, int to) {
		// The bar maps ages 18 to 99 onto its width less 12 density-scaled pixels of padding per
		// side, so x = 12·d + (age − 18)/81 · (width − 24·d); at density 1 and width 400, age 18
		// gives 12, age 99 gives 388 and age 45 about 137.3.
		float[] x = new float[2];
		int[] ages = { from, to };
		for (int i = 0; i < 2; i++)
			x[i] = 12 * bar.getResources().getDisplayMetrics().density
					+ (ages[i] - 18) / 81f * (bar.getWidth() - 24 * bar.getResources().getDisplayMetrics().density);
		// One timestamp serves all three events; the down goes to the "from" position, and the
		// move and up go to "to", so the thumb under "from" is carried to "to".
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x[action == MotionEvent.ACTION_DOWN ? 0 : 1], bar.getHeight() / 2f, 0));
	}

	/**
	 * The bar is the layout's last child, so this cast breaks if another view is appended after
	 * it.
	 */
	static RangeSeekBar<?> ageBar(SearchActivity search) {
		ViewGroup ages = (ViewGroup) search.findViewById(R.id.ageslayout);
		return (RangeSeekBar<?>) ages.getChildAt(ages.getChildCount() - 1);
	}

	@Test
	public void searchFindsPeopleByGenderAgeAndRegionPageByPageAndOpensAChat() throws Exception {
		// The signed-in user is male, so the search screen should start with women selected.
		signIn(MT, "Karim", "Male", born(30), "11");
		// An age and region of this run's own, as the stand-in may hold earlier runs' people.
		int age = 20 + ThreadLocalRandom.current().nextInt(78), region = 11 + ThreadLocalRandom.current().nextInt(4);
		// Only these twelve women match gender, age and region, which makes two pages of 10 and 2
		// results.
		for (int i = 0; i < 12; i++)
			user(number(MT), "Rana " + (char) ('a' + i), "Female", born(age), "" + region);
		// Excluded by gender: women stay the only selected gender.
		user(number(MT), "Rami", "Male", born(age), "" + region);
		// Excluded by region: the next region, wrapping 14 to 11, so it never equals the searched
		// one.
		user(number(MT), "Rula", "Female", born(age), "" + (region == 14 ? 11 : region + 1));

		chatService();
		SearchActivity search = show(SearchActivity.class);
		// Five entries: "all" at position 0 plus one per region.
		await("the regions", () -> ((Spinner) search.findViewById(R.id.regionSpinner)).getCount() == 5);
		// The opposite of one's own gender is chosen; men too means all, and men off again means women.
		assertTrue(search.findViewById(R.id.women).isSelected());
		click(search, R.id.men);
		assertTrue(search.findViewById(R.id.men).isSelected() && search.findViewById(R.id.women).isSelected());
		click(search, R.id.men);
		assertFalse(search.findViewById(R.id.men).isSelected());
		assertTrue(search.findViewById(R.id.women).isSelected());
		RangeSeekBar<?> bar = ageBar(search);
		// The minimum thumb starts at 18 and the maximum at 99; pulling both onto the run's age
		// narrows the range to that single age.
		drag(bar, 18, age);
		drag(bar, 99, age);
		assertEquals("" + age, ((TextView) search.findViewById(R.id.minage)).getText().toString());
		assertEquals("" + age, ((TextView) search.findViewById(R.id.maxage)).getText().toString());
		// Scale 1 means the bar is not mirrored, as the language is English here.
		assertEquals(1f, bar.getScaleX(), 0);
		Spinner regions = (Spinner) search.findViewById(R.id.regionSpinner);
		assertEquals(app.getString(R.string.all), ((Region) regions.getItemAtPosition(0)).getName());
		// With "all" at position 0, region id r sits at r − 10, so region 13 selects position 3,
		// whose id must read "13".
		regions.setSelection(region - 10);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("" + region, ((Region) regions.getSelectedItem()).getId());
		click(search, R.id.goButton);

		// The list view may not exist until the results arrive, hence the null check before
		// counting.
		await("the results", () -> search.findViewById(R.id.chatsList) != null
				&& ((ListView) search.findViewById(R.id.chatsList)).getCount() == 10);
		ListView list = (ListView) search.findViewById(R.id.chatsList);
		View progress = search.findViewById(R.id.progressbar);
		// Scrolling to the last of the first 10 results asks for the next page.
		list.setSelection(9);
		await("the second page", () -> list.getCount() == 12 && progress.getVisibility() == View.GONE);
		// The end of the list asks once more, gets an empty page and asks no more.
		list.setSelection(11);
		// The layout pass lets the list notice it is at its end and ask again; that third page
		// comes back empty.
		list.requestLayout();
		await("the empty page", () -> progress.getVisibility() == View.GONE);
		// Five more layout passes at the end must not show the progress bar again, proving no
		// further page is requested after an empty one.
		for (int i = 0; i < 5; i++) {
			list.requestLayout();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(View.GONE, progress.getVisibility());
		}
		assertEquals(12, list.getCount());
		// The birth date field is expected to hold the age as text, not a date.
		User first = (User) list.getItemAtPosition(0);
		assertEquals("Rana a", first.getNickname());
		assertEquals("" + age, first.getBirthdate());

		// Tapping a result must open a chat whose participant extra is that user's id.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(first.getUserid(), started(search, ChatActivity.class).getStringExtra("participant"));
	}

	@Test
	public void theAgeBarIsMirroredInArabic() throws Exception {
		// A female user, so men should be preselected, and the language switches to Arabic before
		// the screen is built.
		signIn(MT, "Karim", "Female", born(30), "11");
		S.prefs.setLanguage(app, "Arabic");
		SearchActivity search = show(SearchActivity.class);
		// A scale of −1 flips the age bar horizontally for right-to-left layout.
		assertEquals(-1f, ageBar(search).getScaleX(), 0);
		assertTrue(search.findViewById(R.id.men).isSelected());
	}

	@Test
	public void aContactsProfileFromTheChatMenuTellsTheAgeByTheServersClock() throws Exception {
		signIn(MT, "Karim", "Male", born(30), "11");
		// Born for age 30 by the phone's clock; region 13 must show by name on the profile.
		String[] salma = user(number(MT), "Salma", "Female", born(30), "13");
		connected();
		// The server's clock is five years ahead of the phone's.
		S.prefs.setServerTimestamp(app, LocalDate.now().plusYears(5).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
		ChatActivity chat = show(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("participant", salma[0]).putExtra("nickname", "Salma"));
		((ChatFragment) chat.getSupportFragmentManager().findFragmentById(R.id.middleContentFrame)).onMenuItemClick(new RoboMenuItem(R.id.action_profile));
		// Waiting on the nickname as well as the age view makes sure the contact's profile, not
		// another, has loaded.
		await("the profile", () -> chat.findViewById(R.id.agevalue) != null && text(chat, R.id.username).equals("Salma"));
		assertEquals("Erbil", text(chat, R.id.regionvalue));
		assertEquals(app.getString(R.string.female), text(chat, R.id.gendervalue));
		// 30 years by the phone plus the five-year server lead gives 35, so the age is computed
		// from the server timestamp.
		assertEquals("35", text(chat, R.id.agevalue));
		// Another user's profile offers no edit button.
		assertEquals(View.GONE, chat.findViewById(R.id.editbutton).getVisibility());
	}

	@Test
	public void oneEditsOnesProfileWithAPhotoAndAFreeNicknameOnly() throws Exception {
		signIn(MT, "Maya", "Female", born(22), "11");
		S.prefs.setRegionName(app, "Baghdad");
		// The number suffix keeps the nickname unique to this run, as the backend keeps users
		// between tests.
		String taken = "Nour " + number(MT);
		user(number(MT), taken, "Female", born(40), "12");
		SettingsActivity settings = show(SettingsActivity.class);
		click(settings, R.id.profilebutton);
		assertEquals("Maya", text(settings, R.id.username));
		assertEquals("Baghdad", text(settings, R.id.regionvalue));
		assertEquals("22", text(settings, R.id.agevalue));
		click(settings, R.id.editbutton);
		// The edit screen lists four regions, without the "all" entry the search screen adds.
		await("the regions", () -> ((Spinner) settings.findViewById(R.id.regionSpinner)).getCount() == 4);
		EditProfileFragment edit = (EditProfileFragment) settings.getSupportFragmentManager().findFragmentById(R.id.middleContentFrame);
		// The picker hands over a photo, which is uploaded.
		File photo = new File(app.getCacheDir(), "me.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Hands the JPEG written above to the fragment as the picker's choice, which starts the
		// upload; the avatar URL in the preferences changes only once the upload has answered.
		edit.onChosen(null, photo.getPath(), true, ImageUploadEngine.TYPE_IMAGE);
		await("the upload", () -> S.prefs.getAvatarUrl(app).startsWith("https://dardashaupload.foochat.example/files/"));

		// Someone else's nickname is not taken over.
		((EditText) settings.findViewById(R.id.nickname)).setText(taken);
		// Saving a nickname held by another user must raise an alert and leave both the stored
		// nickname and the screen as they were.
		click(settings, R.id.registerButton);
		await("the message", () -> "This nickname is already in use. Please choose another.".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Maya", S.prefs.getUsername(app));
		assertFalse(settings.isFinishing());

		String nickname = "Maya " + number(MT);
		((EditText) settings.findViewById(R.id.nickname)).setText(nickname);
		click(settings, R.id.birthbutton);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 4 is May and the stored date reads "1999-5-17"
		// with no zero padding.
		date.updateDate(1999, 4, 17);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		((Spinner) settings.findViewById(R.id.regionSpinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		click(settings, R.id.registerButton);
		await("the profile saved", settings::isFinishing);
		assertEquals(nickname, S.prefs.getUsername(app));
		assertEquals("1999-5-17", S.prefs.getBirthdate(app));
		assertEquals("Basra", S.prefs.getRegionName(app));
		assertEquals("Female", S.prefs.getGender(app));
		// The profile is read back from the backend to prove the save reached the server: position
		// 1 of the spinner is region id 12, and the avatar matches the uploaded one.
		User saved = ((NumberInfoHandler) run(Petition.getUserProfile(app, me))).user;
		assertEquals(nickname, saved.getNickname());
		assertEquals("Female", saved.getGender());
		assertEquals("12", saved.getRegion());
		assertEquals(S.prefs.getAvatarUrl(app), saved.getAvatarurl());
	}

	/** One's own profile, to edit. */
	private SettingsActivity editProfile() {
		// Profile, then edit: the edit button is only reachable from one's own profile view.
		SettingsActivity settings = show(SettingsActivity.class);
		click(settings, R.id.profilebutton);
		click(settings, R.id.editbutton);
		return settings;
	}

	@Test
	public void aProfileSavedWhenItsRegionsFailedToComeIsRefused() throws Exception {
		signIn(MT, "Maya", "Female", born(22), "11");
		// the request for regions fails, as with no network
		ShadowPausedAsyncTask.overrideExecutor(r -> ((Future<?>) r).cancel(false));
		// With every AsyncTask cancelled, the regions never load, so the screen first shows the
		// connection error.
		SettingsActivity settings = editProfile();
		assertEquals(app.getString(R.string.error_connection_message), RoomsTest.message());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Saving without regions is refused with the registration error, and the screen stays
		// open.
		click(settings, R.id.registerButton);
		assertEquals(app.getString(R.string.error_register_message), RoomsTest.message());
		assertFalse(settings.isFinishing());
	}

	@Test
	public void theScreenIsRecreatedWithTheBirthDatePickerOpen() throws Exception {
		signIn(MT, "Maya", "Female", born(22), "11");
		SettingsActivity settings = editProfile();
		await("the regions", () -> ((Spinner) settings.findViewById(R.id.regionSpinner)).getCount() == 4);
		click(settings, R.id.birthbutton);
		// Recreating the activity while the birth date picker is open must show the picker again,
		// and its OK button must still work.
		shownOf(settings).recreate();
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertTrue(date.isShowing());
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void blockedUsersAreListedAndATapOpensTheirChat() throws Exception {
		signIn(MT, "Karim", "Male", born(30), "11");
		String[] omar = user(number(MT), "Omar", "Male", born(27), "12");
		// Blocking needs a connected service; blockUser's true result confirms the server accepted
		// it.
		assertTrue(connected().getConnectionManager().blockUser(omar[0]));
		SettingsActivity settings = show(SettingsActivity.class);
		click(settings, R.id.blockedbutton);
		await("the list", () -> ((ListView) settings.findViewById(R.id.chatsList)).getCount() == 1);
		ListView list = (ListView) settings.findViewById(R.id.chatsList);
		// The "none blocked" label hides once the list has an entry.
		assertEquals(View.GONE, settings.findViewById(R.id.noblockedtv).getVisibility());
		assertEquals("Omar", ((User) list.getItemAtPosition(0)).getNickname());
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(omar[0], started(settings, ChatActivity.class).getStringExtra("participant"));
	}

	@Test
	public void settingsAreStoredAndHonouredAndTheLanguageRestartsTheScreen() throws Exception {
		signIn(MT, "Karim", "Male", born(30), "11");
		// An empty regions cache and a non-zero group cache date are set so that clearing them on
		// a language change can be seen.
		S.cache.save(app, "regions", new Region[0]);
		S.prefs.setGroupCacheDate(app, 1L);
		SettingsActivity settings = show(SettingsActivity.class);
		click(settings, R.id.inappnotiftoggle);
		click(settings, R.id.vibratenotiftoggle);
		// Both toggles start on, and one click each turns them off; notification sound is left on.
		assertFalse(S.prefs.isInAppSound(app) || S.prefs.isVibrate(app));
		assertTrue(S.prefs.isNotifSound(app));
		// No in-app sound; a notification sounds without vibrating.
		SoundPool pool = (SoundPool) field(SoundManager.getInstance(app), "pool");
		SoundManager.getInstance(app).playSound(SoundManager.SOUNDPOOLSND_RECEIVE);
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.receive));
		S.utils.sendLocalNotification(app, "Karim", "hello", new Intent(), true);
		// Only the sound and vibrate bits are compared: sound on, vibrate off.
		int defaults = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0).defaults;
		assertEquals(Notification.DEFAULT_SOUND, defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
		click(settings, R.id.inappnotiftoggle);
		SoundManager.getInstance(app).playSound(SoundManager.SOUNDPOOLSND_RECEIVE);
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.receive));

		((Spinner) settings.findViewById(R.id.languagepinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Arabic", S.prefs.getLanguage(app));
		assertEquals(0L, S.prefs.getGroupCacheDate(app));
		assertEquals(null, S.cache.load(app, "regions"));
		assertTrue(settings.isFinishing());
		// The restarted settings screen is shown from the intent the old one started, and its
		// spinner reads the language's own name.
		Spinner language = (Spinner) next(settings, SettingsActivity.class).findViewById(R.id.languagepinner);
		assertEquals("العربية", language.getSelectedItem());
	}

	@Test
	public void aboutTellsTheVersionTheDeviceIdAndShowsThePages() throws Exception {
		// The device id comes from the backend when the app starts, so the test waits for it
		// before opening the about page.
		await("the device id from the stand-in", () -> S.prefs.getDeviceId(app).length() > 0);
		SettingsActivity settings = show(SettingsActivity.class);
		click(settings, R.id.aboutbutton);
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, text(settings, R.id.appversion));
		// A long press on the version shows the device id in a toast.
		settings.findViewById(R.id.appversion).performLongClick();
		assertEquals(S.prefs.getDeviceId(app), ShadowToast.getTextOfLatestToast());
		click(settings, R.id.termsofusebutton);
		assertEquals(Server.getTermsAndConditions(), shadowOf((WebView) settings.findViewById(R.id.webview)).getLastLoadedUrl());
		// Back returns from the terms page to the about page, where the privacy policy button is
		// available again.
		settings.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		click(settings, R.id.privacypolicybutton);
		assertEquals(Server.getPrivacyPolicy(), shadowOf((WebView) settings.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	/** The main screen, its chat service bound. */
	private MainActivity main() {
		// Registers the contacts provider from StartTest that answers no contacts before the main
		// screen starts.
		Robolectric.setupContentProvider(StartTest.NoContacts.class, ContactsContract.AUTHORITY);
		chatService();
		return show(MainActivity.class);
	}

	@Test
	public void theMainScreenSetsTheClockAndOffersAnUpgradeOnceADay() throws Exception {
		signIn(MT, "Karim", "Male", born(30), "11");
		// The backend now announces 9.0 as the latest version without forcing it, so the main
		// screen offers an upgrade the user may postpone.
		Backend.control("upgrade", "latest", "9.0", "force", "0");
		try {
			MainActivity main = main();
			await("the server time", () -> S.prefs.getServerTimestamp(app) > 0);
			// The session's time difference must be the server timestamp less the phone timestamp,
			// both as saved in the preferences.
			assertEquals(S.prefs.getServerTimestamp(app) - S.prefs.getPhoneTimestamp(app), Session.get().getTimediff());
			Intent[] upgrade = new Intent[1];
			// The array lets the lambda keep the intent it polled, since getNextStartedActivity
			// consumes it.
			await("the upgrade", () -> (upgrade[0] = shadowOf(main).getNextStartedActivity()) != null);
			UpgradeDialog dialog = show(UpgradeDialog.class, upgrade[0]);
			assertEquals("New version", text(dialog, R.id.upgradetitle));
			assertEquals("A new version of the app is available.", text(dialog, R.id.upgrademessage));
			assertEquals(View.VISIBLE, dialog.findViewById(R.id.upgradelater).getVisibility());
			assertFalse(main.isFinishing());
			click(dialog, R.id.upgradeupdate);
			// The update button opens the app's store page by package name.
			assertEquals("market://details?id=" + app.getPackageName(), shadowOf(dialog).getNextStartedActivity().getDataString());
			// Not again the same day.
			assertEquals(null, shadowOf(main()).getNextStartedActivity());

			// A day later, a forced one: no "later", and the main screen closes behind it.
			S.prefs.setLastCheckUpgrade(app, System.currentTimeMillis() - 86400001L);
			// One millisecond over a day since the last check allows another check; a forced
			// version of 9.0 follows.
			Backend.control("upgrade", "latest", "9.0", "force", "9.0");
			MainActivity forced = main();
			await("the forced upgrade", () -> (upgrade[0] = shadowOf(forced).getNextStartedActivity()) != null);
			// A forced upgrade finishes the main screen behind the dialog, and the dialog has no
			// "later" button.
			assertTrue(forced.isFinishing());
			assertEquals(View.GONE, show(UpgradeDialog.class, upgrade[0]).findViewById(R.id.upgradelater).getVisibility());
		} finally {
			// The backend outlives the test, so its upgrade setting is restored here even if an
			// assertion fails, keeping it out of later tests.
			Backend.control("upgrade", "latest", "1.0", "force", "0");
		}
	}

	/**
	 * Reads a private field by reflection; getDeclaredField looks only at the object's own class,
	 * so a field inherited from a superclass throws NoSuchFieldException.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
