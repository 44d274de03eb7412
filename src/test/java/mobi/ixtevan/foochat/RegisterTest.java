/*
 * Runs sign-up screen by screen under Robolectric. Each test calls Backend.start() and clears the
 * session, builds activities through show so tearDown can hand them over with the bound chat
 * service, and steps the main looper in waitFor until a condition holds. The tests cover sign-up
 * by mobile number through code validation and profile creation to an XMPP login with the saved
 * credentials. They also cover sign-up by operator PIN after a refused charge, a SIM operator
 * setting the country, silent re-login after a session expires, and how PetitionListener handles
 * server answers.
 */
package mobi.ixtevan.foochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import backend.Backend;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import mobi.ixtevan.foochat.base.PetitionListener;
import mobi.ixtevan.foochat.comm.Petition;
import mobi.ixtevan.foochat.comm.json.BaseHandler;
import mobi.ixtevan.foochat.fragments.CreateProfileFragment;
import mobi.ixtevan.foochat.fragments.MOValidationFragment;
import mobi.ixtevan.foochat.fragments.ValidationCodeFragment;
import mobi.ixtevan.foochat.utils.S;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-up through the screens, against the backend stand-in (started here) and Prosody
 * (stubs/prosody/start.sh), and the answers the request listener handles.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	private final App app = (App) RuntimeEnvironment.getApplication();
	private ServiceController<ChatService> chat;
	/**
	 * Every controller that show builds, kept so tearDown can pass them to StandInTest.leave.
	 */
	private final List<ActivityController<?>> shown = new ArrayList<ActivityController<?>>();

	/**
	 * The chat service is created and registered for binding before any screen is built, because
	 * screens bind it during setup.
	 */
	@Before
	public void setUp() throws Exception {
		Backend.start();
		reset();
		S.prefs.setLanguage(app, "English");
		// the screens bind the chat service
		chat = Robolectric.buildService(ChatService.class).create();
		// Robolectric answers each bindService for this component with the binder from this one
		// onBind call, so all screens share the created service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatService.class),
				chat.get().onBind(new Intent(app, ChatService.class)));
	}

	@After
	public void tearDown() throws Exception {
		// Afterwards the session is cleared again so no login carries into the next test.
		StandInTest.leave(shown, Collections.singletonList(chat));
		reset();
	}

	/**
	 * setup drives the activity through create, start and resume. The controller is recorded so
	 * the activity is torn down after the test.
	 */
	private <T extends Activity> T show(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		shown.add(c);
		return c.get();
	}

	/** The session is a static singleton: it outlives a test's application. */
	private void reset() {
		Session.get().logout();
		Session.get().setOperator(null);
	}

	/**
	 * Each round sleeps 10 ms of real time and advances the paused main looper by 10 ms, so
	 * background threads and posted UI work both progress. After 1500 rounds, about 15 s, the
	 * final assertTrue fails if the condition is still false.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		assertTrue(done.getAsBoolean());
	}

	private Intent nextIntent() throws Exception {
		// peekNextStartedActivity leaves the intent queued while waiting; getNextStartedActivity
		// then removes it, so each call consumes one started activity.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	/** Starts the next screen the app opened. */
	private Activity next() throws Exception {
		Intent i = nextIntent();
		// The class named in the intent's component is loaded and built with that same intent, so
		// extras such as firstlaunch reach it.
		return show(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
	}

	/** The launcher, to the login screen. */
	private Activity launch() throws Exception {
		// Splash is built with no intent, and the first activity it starts must be the login
		// screen.
		show(SplashActivity.class, null);
		Activity login = next();
		assertEquals(LoginActivity.class, login.getClass());
		return login;
	}

	private static Fragment shown(Activity a) {
		// The sign-up steps swap fragments in the middle content frame. This answers the current
		// one, or null before any is added.
		return ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.middleContentFrame);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static void select(Activity a, int id, int position) throws Exception {
		Spinner s = (Spinner) a.findViewById(id);
		// Spinner choices can load asynchronously, so this waits until the adapter holds more than
		// position items. The idle afterwards runs the selection listener.
		waitFor(() -> s.getAdapter() != null && s.getAdapter().getCount() > position);
		s.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a message dialog, dismisses it with its button and answers its message. */
	private static String dialog() throws Exception {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Progress and date-picker dialogs are AlertDialogs too and can be the latest one, so
			// they are excluded to wait for a message dialog.
			return d != null && d.isShowing() && !(d instanceof ProgressDialog || d instanceof DatePickerDialog);
		});
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Clicking the neutral button and idling runs its handler before the message is read back
		// from the shadow.
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(d).getMessage().toString();
	}

	private static String digits(int n) {
		// nextLong draws from 10^(n-1) inclusive to 10^n exclusive, so for n = 7 the result is
		// 1000000 to 9999999, always n digits with no leading zero. The random part keeps numbers
		// and nicknames distinct between runs.
		return String.valueOf(ThreadLocalRandom.current().nextLong((long) Math.pow(10, n - 1), (long) Math.pow(10, n)));
	}

	@Test
	public void signUpByMobileNumberToTheMainScreenAndTheChatServer() throws Exception {
		// The screen gets the local part with a leading 0. The assertions later expect the stored
		// number, and the backend's lookup, to use 962 followed by the local part.
		String local = "79" + digits(7), number = "962" + local;
		Activity login = launch();
		select(login, R.id.genderSpinner, 3);
		// The country code field fills in asynchronously, so the number is typed only once it
		// reads 962.
		waitFor(() -> text(login, R.id.countrycode).equals("962"));
		type(login, R.id.mobilenumber, "0" + local);
		login.findViewById(R.id.validatebutton).performClick();
		waitFor(() -> shown(login) instanceof ValidationCodeFragment && shown(login).getView() != null);
		// The backend is asked for the code it issued to this number.
		String code = Backend.control("sms", "number", number);
		// Appending 9 makes the code wrong. The error dialog must appear and the validation screen
		// stay for the retry with the right code.
		type(login, R.id.validationcode, code + "9");
		login.findViewById(R.id.submitbutton).performClick();
		assertEquals("The code you entered is wrong.", dialog());
		type(login, R.id.validationcode, code);
		login.findViewById(R.id.submitbutton).performClick();
		waitFor(() -> shown(login) instanceof CreateProfileFragment && shown(login).getView() != null);
		// After validation the country ISO is stored as JO, matching the 962 prefix.
		assertEquals("JO", S.prefs.getCountryIso(app));

		// a photo taken with the camera, shrunk and uploaded
		login.findViewById(R.id.uploadimage).performClick();
		// The negative button of the upload choice picks the camera, as the ACTION_IMAGE_CAPTURE
		// check below confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent camera = shadowOf(app).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// A 2000 by 1500 JPEG is written to the very file the camera intent named before the
		// result is delivered. The SUCCESS toast then marks the shrunk upload as done.
		ImageIO.write(new BufferedImage(2000, 1500, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(login).receiveResult(camera, Activity.RESULT_OK, null);
		waitFor(() -> "SUCCESS".equals(ShadowToast.getTextOfLatestToast()));

		// Register is pressed first before the nickname is typed, then with a nickname but no
		// birth date, gender or region. Each time the registration error dialog must show.
		login.findViewById(R.id.registerButton).performClick();
		assertEquals(app.getString(R.string.error_register_message), dialog());
		type(login, R.id.nickname, "Nour " + local);
		login.findViewById(R.id.registerButton).performClick();
		assertEquals(app.getString(R.string.error_register_message), dialog());
		login.findViewById(R.id.birthbutton).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so 1995, 2, 4 is 4 March 1995, stored as 1995-3-4
		// without zero padding.
		picker.updateDate(1995, 2, 4);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Position 1 of the gender spinner is saved as Female, and position 1 of the region
		// spinner as region 32, Irbid, as the assertions below check.
		select(login, R.id.genderSpinner, 1);
		select(login, R.id.regionSpinner, 1);
		login.findViewById(R.id.registerButton).performClick();

		Intent main = nextIntent();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("firstlaunch", false));
		assertTrue(S.prefs.isLoggedIn(app));
		assertEquals(number, S.prefs.getMobileNumber(app));
		assertEquals("Nour " + local, S.prefs.getUsername(app));
		assertEquals("1995-3-4", S.prefs.getBirthdate(app));
		assertEquals("Female", S.prefs.getGender(app));
		assertEquals("32", S.prefs.getRegion(app));
		assertEquals("Irbid", S.prefs.getRegionName(app));
		assertTrue(S.prefs.getAvatarUrl(app).startsWith("https://dardashaupload.foochat.example/files/"));
		// the thumbnail the profile screen showed came through the image loader
		waitFor(() -> ImageLoader.getInstance().getDiscCache().get(S.prefs.getAvatarThumbUrl(app)).exists());

		// A separate Smack connection with security disabled logs in with the user ID's part
		// before @ and the saved password. This shows the account exists on the chat server.
		ConnectionConfiguration config = new ConnectionConfiguration("xmpp.chat.example", 82, "chat.example");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPTCPConnection xmpp = new XMPPTCPConnection(config);
		xmpp.connect();
		xmpp.login(S.prefs.getUserID(app).split("@")[0], S.prefs.getPassword(app));
		assertTrue(xmpp.isAuthenticated());
		xmpp.disconnect();
	}

	@Test
	public void signUpByOperatorPinOnceTheChargeIsPaid() throws Exception {
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("41840");
		Activity login = launch();
		// With this SIM operator, launch lands on the operator PIN fragment instead of number
		// entry.
		assertTrue(shown(login) instanceof MOValidationFragment);
		TextView getPin = (TextView) login.findViewById(R.id.description1);
		((Spanned) getPin.getText()).getSpans(0, getPin.length(), ClickableSpan.class)[0].onClick(getPin);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("4002", sms.getDestinationAddress());
		assertEquals("1", sms.getText());
		// the SMS reaches the operator from this number, which answers with a PIN
		String number = "96477" + digits(7);
		// The backend is told that an SMS came from a random number to the recorded short code,
		// and it returns the PIN that is typed as the code.
		type(login, R.id.validationcode, Backend.control("mo", "number", number, "shortcode", sms.getDestinationAddress()));
		login.findViewById(R.id.submitbutton).performClick();
		// Before payment the submit is refused with the charge message and the number stays
		// unvalidated. After pay, the same PIN is submitted again.
		assertEquals("Your operator could not charge the subscription. Please check your credit and try again.", dialog());
		assertFalse(S.prefs.isValidated(app));
		Backend.control("pay", "number", number);
		login.findViewById(R.id.submitbutton).performClick();
		// the form's request for regions fails, as with no network
		ShadowPausedAsyncTask.overrideExecutor(r -> ((Future<?>) r).cancel(false));
		assertEquals(app.getString(R.string.error_connection_message), dialog());
		assertTrue(shown(login) instanceof CreateProfileFragment);
		assertTrue(S.prefs.isValidated(app));
		assertEquals(number, S.prefs.getMobileNumber(app));
		assertTrue(Session.get().isValid());
		// filled in with no region to choose
		type(login, R.id.nickname, "Hadi " + number);
		login.findViewById(R.id.birthbutton).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		login.findViewById(R.id.registerButton).performClick();
		// Without a region the form must still be refused with the registration error.
		assertEquals(app.getString(R.string.error_register_message), dialog());
	}

	@Test
	public void theSimsOperatorSetsTheCountryAndAnotherOperatorsNumberRestartsTheStart() throws Exception {
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("41820");
		Activity login = launch();
		// With this SIM operator, launch sets the session's operator to id 1 and stores country
		// 964, IQ.
		assertEquals("1", Session.get().getOperator().getOperatorid());
		assertEquals("964", S.prefs.getCountryCode(app));
		assertEquals("IQ", S.prefs.getCountryIso(app));
		type(login, R.id.mobilenumber, "077" + digits(7));
		// A number of another operator sends the app back to the splash screen. The splash screen
		// finishes login, switches the operator to id 2, and opens on the PIN fragment.
		login.findViewById(R.id.validatebutton).performClick();
		Activity splash = next();
		assertEquals(SplashActivity.class, splash.getClass());
		assertTrue(login.isFinishing());
		assertEquals("2", Session.get().getOperator().getOperatorid());
		assertTrue(shown(next()) instanceof MOValidationFragment);
	}

	@Test
	public void anExpiredSessionLogsInAgainSilently() throws Exception {
		String number = "96475" + digits(7);
		// adduser creates the account on the backend and answers JSON with user_id and user_pw.
		// These are saved as if an earlier sign-up had stored them.
		JSONObject user = new JSONObject(Backend.control("adduser", "number", number, "nickname", "Rami " + number));
		S.prefs.setUserID(app, user.getString("user_id"));
		S.prefs.setPassword(app, user.getString("user_pw"));
		S.prefs.setMobileNumber(app, number);
		S.prefs.setLoggedIn(app, true);
		Activity settings = show(SettingsActivity.class, null);
		((SettingsActivity) settings).onLoginRequired();
		waitFor(() -> Session.get().isValid());
		String expired = Session.get().getSessionid();
		// After expire, the blocked-list request meets the sign-in-again answer. The app must then
		// log in again on its own and get a new session id.
		Backend.control("expire", "number", number);

		settings.findViewById(R.id.blockedbutton).performClick();
		assertEquals("Please sign in again.", dialog());
		waitFor(() -> Session.get().isValid() && !expired.equals(Session.get().getSessionid()));
		// Back and a second tap retry the blocked list with the new session. Its empty-list text
		// becoming visible shows the request went through.
		settings.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		settings.findViewById(R.id.blockedbutton).performClick();
		waitFor(() -> settings.findViewById(R.id.noblockedtv) != null
				&& settings.findViewById(R.id.noblockedtv).getVisibility() == View.VISIBLE);
	}

	private BaseHandler answer(String status, boolean show) throws Exception {
		BaseHandler h = new BaseHandler(app);
		// The minimal response carries a status, show as the string true or false, and a fixed
		// message, as the handler parses it.
		h.parse("{\"response\":{\"status\":\"" + status + "\",\"show\":\"" + show + "\",\"message\":\"From the server\"}}");
		return h;
	}

	@Test
	public void theListenerShowsTheServersMessagesAndClosesTheScreenWhenAsked() throws Exception {
		Activity a = show(SettingsActivity.class, null);
		final List<Object> done = new ArrayList<Object>();
		// With false as the second argument, this listener is expected to keep the screen after an
		// error, while the true listeners below finish it.
		PetitionListener stay = new PetitionListener((SettingsActivity) a, false) {
			@Override
			public void onSuccessfull(Object result) {
				done.add(result);
			}
		};
		// a success with a message goes on once the message is read
		BaseHandler welcome = answer("success", true);
		// onSuccessfull waits until the message is dismissed. done is empty while the dialog shows
		// and holds the handler once dialog() clicks its button.
		stay.onRequestDone(null, welcome);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.isEmpty());
		assertEquals("From the server", dialog());
		assertEquals(welcome, done.get(0));
		// a refusal without a message shows nothing and keeps the screen
		stay.onRequestDone(null, answer("error", false));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing() || a.isFinishing());
		assertEquals(1, done.size());
		// a request that reaches no server
		Petition unreachable = Petition.getServerTimeStamp(app);
		// The request is pointed at port 1 so it fails to connect. run() executes it on this
		// thread, and the listener shows the connection error and finishes the screen.
		unreachable.setUrl("https://dardashaphp.foochat.example:1/");
		unreachable.setListener(new PetitionListener((SettingsActivity) a, true)).run();
		assertEquals(app.getString(R.string.error_connection_message), dialog());
		assertTrue(a.isFinishing());

		Activity b = show(SettingsActivity.class, null);
		// With true, even an error without a message closes the screen. The finish can be posted,
		// hence waitFor.
		new PetitionListener((SettingsActivity) b, true).onRequestDone(null, answer("error", false));
		waitFor(b::isFinishing);
	}
}
