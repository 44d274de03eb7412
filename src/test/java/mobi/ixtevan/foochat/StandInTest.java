package mobi.ixtevan.foochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import backend.Backend;

import com.fendatra.http.Inquiry;
import com.fendatra.http.InquiryListener;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;

import mobi.ixtevan.foochat.comm.Petition;
import mobi.ixtevan.foochat.comm.XmppManager;
import mobi.ixtevan.foochat.comm.json.BaseHandler;
import mobi.ixtevan.foochat.comm.json.OperatorInfoHandler;
import mobi.ixtevan.foochat.utils.DB;
import mobi.ixtevan.foochat.utils.S;

import org.apache.http.client.ResponseHandler;
import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * What the screen tests share: the backend stand-in, a user signed in as the app keeps one, the
 * screens shown, and bounded waits that run the main looper.
 */
public abstract class StandInTest {
	/** Operators of the stand-in's data by their SIM's MCC+MNC: room and renewal billing by PIN, or by SMS. */
	static final String MT = "41820", MOMT = "41840";

	protected final App app = (App) RuntimeEnvironment.getApplication();
	private final List<ActivityController<?>> shown = new ArrayList<ActivityController<?>>();
	/** The chat services a test made. */
	protected final List<ServiceController<ChatService>> services = new ArrayList<ServiceController<ChatService>>();
	protected String me, password, number;

	/** Before the app starts, which asks the stand-in for the device id. */
	@BeforeClass
	public static void standIn() throws Exception {
		Backend.start();
	}

	/** Leaves nothing running; the app's singletons, which a process keeps for its life, start afresh in the next test. */
	@After
	public void close() throws Exception {
		leave(shown, services);
		DB.getInstance(app).close();
		for (Class<?> c : new Class<?>[] { Session.class, DB.class }) {
			Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	/**
	 * What a test started stops, or it would act in later ones, as the main looper and the app's
	 * statics outlive it: the screens are finished, as a user leaving them would, so answers still
	 * on their way are dropped, then destroyed; the chat services go next, and with them their
	 * connections.
	 */
	static void leave(Iterable<? extends ActivityController<?>> screens, Iterable<ServiceController<ChatService>> services) throws Exception {
		for (ActivityController<?> c : screens)
			if (!c.get().isDestroyed()) {
				if (!c.get().isFinishing())
					c.get().finish();
				c.pause().stop().destroy();
			}
		for (ServiceController<ChatService> s : services)
			if (s.get().getConnectionManager() != null) { // null once destroyed
				settle(s.get());
				s.destroy();
			}
	}

	/** Lets the service's thread end what it is at, a connection being made among it, so that destroying the service closes that too. */
	private static void settle(ChatService service) throws Exception {
		Field handler = ChatService.class.getDeclaredField("mServiceHandler");
		handler.setAccessible(true);
		CountDownLatch reached = new CountDownLatch(1);
		((Handler) handler.get(service)).post(reached::countDown);
		await("the chat service's work at hand", () -> reached.getCount() == 0);
	}

	/** A new number on the operator's range: 96478… (MT) or 96477… (MOMT). */
	static String number(String mccmnc) {
		return (mccmnc.equals(MT) ? "96478" : "96477") + (1000000 + ThreadLocalRandom.current().nextInt(9000000));
	}

	/** A "yyyy-M-d" birth date that makes the given age. */
	static String born(int age) {
		LocalDate d = LocalDate.now().minusYears(age).minusDays(10);
		return d.getYear() + "-" + d.getMonthValue() + "-" + d.getDayOfMonth();
	}

	/** A registered user on the stand-in; answers its JID and XMPP password. */
	static String[] user(String number, String nickname, String gender, String birthdate, String region) throws Exception {
		JsonObject u = JsonParser.parseString(Backend.control("adduser", "number", number, "nickname", nickname,
				"gender", gender, "birthdate", birthdate, "region", region)).getAsJsonObject();
		return new String[] { u.get("user_id").getAsString(), u.get("user_pw").getAsString() };
	}

	/** Signs in as a new registered user of the operator, in English, as registration leaves the app. */
	protected void signIn(String mccmnc, String nickname, String gender, String birthdate, String region) throws Exception {
		number = number(mccmnc);
		String[] u = user(number, nickname, gender, birthdate, region);
		me = u[0];
		password = u[1];
		S.prefs.setLanguage(app, "English");
		S.prefs.setLoggedIn(app, true);
		S.prefs.setValidated(app, true);
		S.prefs.setUserID(app, me);
		S.prefs.setPassword(app, password);
		S.prefs.setMobileNumber(app, number);
		S.prefs.setUsername(app, nickname);
		S.prefs.setGender(app, gender);
		S.prefs.setBirthdate(app, birthdate);
		S.prefs.setRegion(app, region);
		OperatorInfoHandler operator = run(Petition.operatorInfo(app, mccmnc));
		Session.get().setOperator(operator.operator);
		S.prefs.setCountryCode(app, operator.operator.getCountrycode());
		S.prefs.setCountryIso(app, operator.operator.getCountryiso());
		assertEquals(true, run(Petition.getUserLogin(app, me, password)).isSuccessfull());
	}

	/** Runs a request to its end and answers its handler. */
	@SuppressWarnings("unchecked")
	static <T extends BaseHandler> T run(Petition p) throws Exception {
		final Object[] done = new Object[1];
		p.setListener(new InquiryListener<String>() {
			public void onRequestStart(Inquiry<String> i) { }
			public void onRequestDone(Inquiry<String> i, ResponseHandler<String> h) { done[0] = h; }
			public void onRequestError(Inquiry<String> i) { done[0] = "error"; }
		}).run();
		await("the request", () -> done[0] != null);
		if (!(done[0] instanceof BaseHandler))
			fail("the request failed");
		return (T) done[0];
	}

	/** Runs the main looper until the condition holds, for 20 s at most. */
	static void await(String what, Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call())
				return;
		}
		fail("waited in vain for " + what);
	}

	protected <T extends Activity> T show(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		shown.add(c);
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	protected ActivityController<?> shownOf(Activity a) {
		for (ActivityController<?> c : shown)
			if (c.get() == a)
				return c;
		throw new AssertionError(a + " not shown");
	}

	protected <T extends Activity> T show(Class<T> type) {
		return show(type, new Intent(app, type));
	}

	/** Shows the activity the given one started last, which must be of the given type. */
	protected <T extends Activity> T next(Activity from, Class<T> type) {
		return show(type, started(from, type));
	}

	/** The intent of the activity the given one started last, which must be of the given type. */
	static Intent started(Activity from, Class<?> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return next;
	}

	/** The chat service, connected as the signed-in user. */
	protected ChatService connected() throws Exception {
		ChatService service = chatService();
		service.connect(me, password);
		await("the connection", () -> loggedIn(service));
		return service;
	}

	/** Logged in, and done setting up on the service's thread what a login brings (contacts, chats, resends). */
	static boolean loggedIn(ChatService service) {
		return service.isConnected() && !XmppManager.connecting;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Makes the chat service the screens bind to, created (not connected). */
	protected ChatService chatService() {
		ServiceController<ChatService> made = Robolectric.buildService(ChatService.class).create();
		services.add(made);
		ChatService service = made.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatService.class),
				service.onBind(new Intent(app, ChatService.class)));
		return service;
	}

	static void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
