/*
 * Exercises the rooms tab of the main screen with StandInTest's helpers. Most tests sign a user
 * in, open the main screen on its second page with no contacts, and wait for the three rooms to
 * load. Helpers tap a room row by name, accept the subscribe question into
 * RenewSubscriptionActivity, and read GROUP_SUBSCRIBED for a room id from the groups list. The
 * tests check headers and their colours, PIN and SMS subscription after a refused then a paid
 * charge, the admin chat and group chat against a second Smack client, the room row update, and
 * renewal for an unauthorized user or one with no profile yet.
 */
package mobi.ixtevan.foochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import backend.Backend;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mobi.ixtevan.foochat.adapters.GroupChatListFragmentAdapter;
import mobi.ixtevan.foochat.comm.Petition;
import mobi.ixtevan.foochat.comm.json.OperatorInfoHandler;
import mobi.ixtevan.foochat.comm.json.objects.Group;
import mobi.ixtevan.foochat.objects.FooMessage;
import mobi.ixtevan.foochat.utils.DB;
import mobi.ixtevan.foochat.utils.S;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The rooms tab: categories, locks, subscribing by PIN or SMS behind billing, the admin's chat and the group chat. */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest extends StandInTest {

	/**
	 * Set by main(); read later to wait for the connection and to reach the connection manager's
	 * current group chat.
	 */
	private ChatService service;

	/** The main screen as on a first launch, on its rooms tab, once the rooms are in. */
	private MainActivity main() throws Exception {
		// StartTest.NoContacts is registered under the contacts authority before the main screen
		// starts.
		Robolectric.setupContentProvider(StartTest.NoContacts.class, ContactsContract.AUTHORITY);
		service = chatService();
		MainActivity main = show(MainActivity.class, new Intent(app, MainActivity.class).putExtra("firstlaunch", true));
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
		// Pager item 1 is the rooms tab. The wait holds until the list's adapter exists and counts
		// 3.
		await("the rooms", () -> rooms(main).getAdapter() != null && rooms(main).getAdapter().getCount() == 3);
		return main;
	}

	static StickyListHeadersListView rooms(MainActivity main) {
		return (StickyListHeadersListView) main.findViewById(R.id.groupsList);
	}

	/** Taps the room of the given name; answers its row. */
	static View tap(MainActivity main, String name) {
		// Scans the adapter's cursor rows by GROUP_NAME, builds that row's view and clicks it on
		// the wrapped ListView so the item listener runs. The row is built fresh, so its lock
		// reflects the current data. An unknown name fails the test.
		StickyListHeadersListView list = rooms(main);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Cursor room = (Cursor) list.getAdapter().getItem(i);
			if (room.getString(room.getColumnIndex("GROUP_NAME")).equals(name)) {
				View row = list.getAdapter().getView(i, null, list.getWrappedList());
				list.getWrappedList().performItemClick(row, i, i);
				return row;
			}
		}
		throw new AssertionError("no room " + name);
	}

	/** Says yes to "subscribe?" and answers the screen that follows. */
	private RenewSubscriptionActivity subscribe(MainActivity main) throws Exception {
		await("the question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.subscribe_msg), shadowOf(question).getMessage().toString());
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A one-element array lets the lambda keep the intent it polled, since
		// getNextStartedActivity removes it from the queue.
		Intent[] next = new Intent[1];
		await("the PIN screen", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
		return show(RenewSubscriptionActivity.class, next[0]);
	}

	static int subscribed(String room) {
		// Walks the groups list for the matching GROUP_ID and answers its GROUP_SUBSCRIBED value,
		// or -1 when no row has that id. The cursor is closed either way.
		Cursor c = DB.getInstance(RuntimeEnvironment.getApplication()).getGroupsList();
		try {
			while (c.moveToNext())
				if (c.getString(c.getColumnIndex("GROUP_ID")).equals(room))
					return c.getInt(c.getColumnIndex("GROUP_SUBSCRIBED"));
			return -1;
		} finally {
			c.close();
		}
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void aLockedRoomIsSubscribedByTheSentPinOnceTheChargeIsPaid() throws Exception {
		signIn(MT, "Nadim", "Male", born(28), "11");
		MainActivity main = main();
		StickyListHeadersListView list = rooms(main);
		GroupChatListFragmentAdapter rooms = (GroupChatListFragmentAdapter) list.getAdapter();
		// Categories in their colours, the music room first.
		TextView music = (TextView) rooms.getHeaderView(0, null, list).findViewById(R.id.text);
		TextView sports = (TextView) rooms.getHeaderView(2, null, list).findViewById(R.id.text);
		assertEquals("Music", music.getText().toString());
		assertEquals(Color.parseColor("#CC6633"), ((ColorDrawable) music.getBackground()).getColor());
		assertEquals("Sports", sports.getText().toString());
		assertEquals(Color.parseColor("#3399CC"), ((ColorDrawable) sports.getBackground()).getColor());
		assertEquals(rooms.getHeaderId(1), rooms.getHeaderId(2));

		// An unsubscribed room shows its lock, and tapping it raises the subscribe question.
		assertEquals(View.VISIBLE, tap(main, "Football").findViewById(R.id.lock).getVisibility());
		RenewSubscriptionActivity renew = subscribe(main);
		String room = "football@conference.chat.example";
		assertEquals(room, renew.getIntent().getStringExtra("roomidextra"));
		((EditText) renew.findViewById(R.id.validationcode)).setText(Backend.control("sms", "number", number));
		click(renew, R.id.submitbutton);
		await("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null && message().contains("could not charge"));
		assertEquals(0, subscribed(room));

		Backend.control("pay", "number", number);
		click(renew, R.id.submitbutton);
		await("the subscription", renew::isFinishing);
		assertEquals(1, subscribed(room));
		// Pausing and resuming the main screen is expected to reload the rooms, after which a
		// freshly built row shows no lock.
		shownOf(main).pause().resume();
		await("the room unlocked", () -> tap(main, "Football").findViewById(R.id.lock).getVisibility() == View.GONE);
	}

	@Test
	public void aRoomBilledBySmsTakesThePinTheShortCodeAnswers() throws Exception {
		signIn(MOMT, "Hadi", "Male", born(33), "12");
		MainActivity main = main();
		tap(main, "Oud lovers");
		// A message arriving meanwhile refreshes the list under the question.
		app.sendBroadcast(new Intent("mobi.ixtevan.foochat.action.MESSAGE_RECEIVED"));
		// requestLayout forces the list to lay out again while the question is open, and the
		// question must survive it.
		rooms(main).getWrappedList().requestLayout();
		RenewSubscriptionActivity renew = subscribe(main);
		TextView getPin = (TextView) renew.findViewById(R.id.description1);
		SpannableString text = (SpannableString) getPin.getText();
		// The span click sends the room's keyword to its short code, and the shadow keeps the last
		// SMS for the checks below.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(getPin);
		assertEquals("4201", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("OUD", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		// The operator answers the SMS with a PIN and charges the room, paid here.
		String pin = Backend.control("mo", "number", number, "shortcode", "4201");
		Backend.control("pay", "number", number);
		((EditText) renew.findViewById(R.id.validationcode)).setText(pin);
		click(renew, R.id.submitbutton);
		await("the subscription", renew::isFinishing);
		assertEquals(1, subscribed("oud@conference.chat.example"));
	}

	@Test
	public void aSubscribedRoomOpensItsAdminsChatAndTheGroupChatBothWays() throws Exception {
		signIn(MT, "Nadim", "Male", born(28), "11");
		String room = "basketball@conference.chat.example";
		// Subscribed before: the charge for the room, its PIN and its payment.
		assertTrue(run(Petition.userRenewSubscriptionRoom(app, "964", number, room)).isSuccessfull());
		Backend.control("pay", "number", number);
		assertTrue(run(Petition.validateRoomMT(app, Backend.control("sms", "number", number), room)).isSuccessfull());
		// Another member is in the room.
		String[] lina = user(number(MT), "Lina", "Female", born(25), "12");
		ConnectionConfiguration config = new ConnectionConfiguration("xmpp.chat.example", 82, "chat.example");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPTCPConnection peer = new XMPPTCPConnection(config);
		peer.connect();
		peer.login(lina[0].split("@")[0], lina[1]);
		BlockingQueue<Packet> heard = new LinkedBlockingQueue<Packet>();
		peer.addPacketListener(heard::add, new AndFilter(new MessageTypeFilter(Message.Type.groupchat), p -> p.getFrom().endsWith("/Nadim")));
		MultiUserChat muc = new MultiUserChat(peer, room);
		muc.join("Lina");
		muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
		// The peer is disconnected in finally so a failed assertion does not leave it logged in.
		try {
			MainActivity main = main();
			await("the connection", service::isConnected);
			assertEquals(View.GONE, tap(main, "Basketball").findViewById(R.id.lock).getVisibility());
			// Tapping a subscribed room starts ChatActivity with the admin as participant and
			// isspecial set. That chat shows no message footer until the group button is used.
			Intent admin = started(main, ChatActivity.class);
			assertTrue(admin.getBooleanExtra("isspecial", false));
			assertEquals("basketadmin@chat.example", admin.getStringExtra("participant"));
			ChatActivity chat = show(ChatActivity.class, admin);
			assertEquals(View.GONE, chat.findViewById(R.id.messagefooter).getVisibility());
			click(chat, R.id.opengroupbutton);
			// currentGroupChat is set once the app's connection manager has a room, and isJoined
			// confirms it entered.
			await("the app in the room", () -> service.getConnectionManager().currentGroupChat != null
					&& service.getConnectionManager().currentGroupChat.isJoined());

			((EditText) chat.findViewById(R.id.messageEdit)).setText("hello room");
			click(chat, R.id.sendMessage);
			// poll returns null after 10 s of silence. The message must come from the room with
			// the nickname Nadim.
			Message sent = (Message) heard.poll(10, TimeUnit.SECONDS);
			assertEquals(room + "/Nadim", sent.getFrom());
			assertTrue(sent.getBody().contains("hello room"));
			muc.sendMessage("welcome");
			ListView messages = (ListView) chat.findViewById(R.id.messageList);
			// Each row's view is rebuilt, and a visible username starting with Lina: marks the
			// member's message.
			await("the member's message", () -> {
				for (int i = 0; i < messages.getAdapter().getCount(); i++) {
					View row = messages.getAdapter().getView(i, null, messages);
					TextView from = (TextView) row.findViewById(R.id.username);
					if (from != null && from.getVisibility() == View.VISIBLE && from.getText().toString().startsWith("Lina:"))
						return true;
				}
				return false;
			});
		} finally {
			peer.disconnect();
		}
	}

	@Test
	public void aRoomsRowTakesTheLastMessageOfItsGroupChat() throws Exception {
		DB db = DB.getInstance(app);
		String room = "oud@conference.chat.example";
		// Adds a subscribed room and one group message from Lina. updateGroupChat must then report
		// exactly one row updated for that room.
		db.addGroup(new Group(new JSONObject().put("roomid", room).put("subscribed", "1").put("room_name", "Oud lovers").put("user_id", "oudadmin@chat.example")));
		FooMessage heard = new FooMessage("Lina", room, 0);
		heard.setNickname("Lina");
		db.addGroupMessage(room, "Lina", heard);
		assertEquals(1, db.updateGroupChat(room, heard));
	}

	@Test
	public void anUnauthorizedUserRenewsByTheSentPinAndIsBackInChatOnceTheChargeIsPaid() throws Exception {
		signIn(MT, "Sami", "Male", born(35), "11");
		// With user status 1 the splash screen must lead to RenewSubscriptionActivity. A refused
		// charge keeps it at 1, and a paid one sets it to 0.
		S.prefs.setUserStatus(app, 1L);
		RenewSubscriptionActivity renew = next(show(SplashActivity.class), RenewSubscriptionActivity.class);
		click(renew, R.id.renewsubscription);
		await("the PIN screen", () -> renew.findViewById(R.id.validationcode) != null);
		((EditText) renew.findViewById(R.id.validationcode)).setText(Backend.control("sms", "number", number));
		click(renew, R.id.submitbutton);
		await("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null && message().contains("could not charge"));
		assertEquals(1L, S.prefs.getUserStatus(app));

		Backend.control("pay", "number", number);
		click(renew, R.id.submitbutton);
		await("the renewal", renew::isFinishing);
		assertTrue(started(renew, MainActivity.class).getBooleanExtra("firstlaunch", false));
		assertEquals(0L, S.prefs.getUserStatus(app));
		assertTrue(S.prefs.isLoggedIn(app));
	}

	@Test
	public void aNumberRenewingBySmsBeforeItHasAProfileGoesOnToCreateIt() throws Exception {
		// Only the number, operator and country are set, with no sign-in, so once the PIN is
		// accepted the screen turns into the profile form.
		number = number(MOMT);
		S.prefs.setMobileNumber(app, number);
		OperatorInfoHandler operator = run(Petition.operatorInfo(app, MOMT));
		Session.get().setOperator(operator.operator);
		S.prefs.setCountryCode(app, operator.operator.getCountrycode());
		S.prefs.setCountryIso(app, operator.operator.getCountryiso());
		chatService();
		RenewSubscriptionActivity renew = show(RenewSubscriptionActivity.class);
		click(renew, R.id.renewsubscription);
		await("the PIN screen", () -> renew.findViewById(R.id.validationcode) != null);
		// For this operator, renewal sends the SMS itself: short code 4002 with text 1, the same
		// values the PIN is then requested for.
		assertEquals("4002", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("1", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		String pin = Backend.control("mo", "number", number, "shortcode", "4002");
		Backend.control("pay", "number", number);
		((EditText) renew.findViewById(R.id.validationcode)).setText(pin);
		click(renew, R.id.submitbutton);
		await("the profile form", () -> renew.findViewById(R.id.registerButton) != null);
		await("its regions", () -> ((Spinner) renew.findViewById(R.id.regionSpinner)).getCount() > 0); // not left to the next test
		assertTrue(S.prefs.isValidated(app));
		assertEquals(number, S.prefs.getMobileNumber(app));
	}
}
