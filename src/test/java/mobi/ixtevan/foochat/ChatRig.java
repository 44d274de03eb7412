package mobi.ixtevan.foochat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import mobi.ixtevan.foochat.comm.XmppManager;
import mobi.ixtevan.foochat.fragments.ChatFragment;
import mobi.ixtevan.foochat.utils.DB;
import mobi.ixtevan.foochat.utils.SoundManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * What the chat tests add to the screen tests' ground: a plain Smack peer on Prosody (started by
 * stubs/prosody/start.sh), the app's chat service as the platform starts it, the device's
 * contacts, and the chat screen's rows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatRig extends StandInTest {

	protected ServiceController<ChatService> service;
	private final List<XMPPTCPConnection> peers = new ArrayList<XMPPTCPConnection>();

	/** A peer: a plain Smack client that answers receipts and subscriptions and keeps the messages it gets. */
	protected static class Peer {
		final String jid, number;
		final XMPPTCPConnection c;
		final LinkedBlockingQueue<Message> got = new LinkedBlockingQueue<Message>();

		Peer(String jid, String number, XMPPTCPConnection c) {
			this.jid = jid;
			this.number = number;
			this.c = c;
		}

		/** Sends a text message in the form the app sends. */
		void send(String to, String text) throws Exception {
			Message m = new Message(to, Message.Type.chat);
			m.setBody(text);
			DefaultPacketExtension p = new DefaultPacketExtension("customparameters", "customnamespace");
			p.setValue("nickname", "Bob");
			p.setValue("messagetype", "0");
			p.setValue("messageid", "1");
			m.addExtension(p);
			m.addExtension(new DeliveryReceiptRequest());
			c.sendPacket(m);
		}
	}

	/** The device's contacts: display name and number pairs a test sets. */
	public static class Contacts extends ContentProvider {
		static String[] people = {};

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			boolean phones = u.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString());
			MatrixCursor c = new MatrixCursor(phones ? new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }
					: new String[] { "_id", "display_name", "has_phone_number", "photo_id" });
			for (int i = 0; i < people.length; i += 2)
				if (!phones)
					c.addRow(new Object[] { i, people[i], 1, null });
				else if (a[0].equals(String.valueOf(i)))
					c.addRow(new Object[] { people[i + 1] });
			return c;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** The app's statics outlive a test's application: each test starts from none. */
	@Before
	public void fresh() throws Exception {
		set(DB.class, "instance", null);
		set(SoundManager.class, "instance", null);
		set(Session.class, "instance", null);
		Session.init(app);
		ChatService.serviceStarted = false;
		ChatService.isInternetAvailable = true;
		XmppManager.connecting = false;
		XmppManager.currentstatus = XmppManager.STATUS_SUCCESS;
		Contacts.people = new String[0];
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	/** After the screens and the services, the peers' connections close. */
	@Override
	public void close() throws Exception {
		super.close();
		for (XMPPTCPConnection c : peers)
			if (c.isConnected())
				c.disconnect();
	}

	/** A private field of the app's, for what only the platform or a library would hand in. */
	protected static <T> T field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	private static void set(Class<?> c, String field, Object value) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The app signed in as a new user; answers its JID. */
	protected String login(String nickname) throws Exception {
		signIn(MT, nickname, "Female", born(30), "11");
		return me;
	}

	protected Peer peer(String nickname) throws Exception {
		String number = number(MT);
		return online(user(number, nickname, "Male", born(30), "11"), number);
	}

	/** A peer for a user's account, logged in. */
	protected Peer online(String[] account, String number) throws Exception {
		XMPPTCPConnection c = new XMPPTCPConnection(new ConnectionConfiguration("xmpp.chat.example", 82, "chat.example"));
		peers.add(c);
		Peer p = new Peer(account[0], number, c);
		c.addPacketListener(packet -> p.got.add((Message) packet), new PacketTypeFilter(Message.class));
		DeliveryReceiptManager.getInstanceFor(c).enableAutoReceipts();
		c.connect();
		c.login(account[0].split("@")[0], account[1]);
		c.getRoster(); // approves subscriptions
		return p;
	}

	/** Starts the app's chat service as the platform does, and lets screens bind it; with network, it connects. */
	protected ChatService startService(Intent intent, boolean network) {
		if (network)
			app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		service = Robolectric.buildService(ChatService.class, intent).create().startCommand(0, 1);
		services.add(service);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatService.class),
				service.get().onBind(null));
		return service.get();
	}

	@Override
	protected ChatService connected() throws Exception {
		ChatService s = startService(null, true);
		await("the service logs in", () -> loggedIn(s));
		return s;
	}

	/** The chat screen with a participant, as the app opens it. */
	protected ChatFragment openChat(String with) {
		ChatActivity a = show(ChatActivity.class, new Intent(app, ChatActivity.class)
				.putExtra("participant", with).putExtra("nickname", "Bob"));
		return (ChatFragment) a.getSupportFragmentManager().findFragmentById(R.id.middleContentFrame);
	}

	protected static ListView list(Fragment f, int id) {
		return (ListView) f.getView().findViewById(id);
	}

	/** A row of a list as it shows it; negative counts from the end. */
	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position < 0 ? list.getCount() + position : position, null, list);
	}

	protected static View lastRow(ChatFragment chat) {
		return row(list(chat, R.id.messageList), -1);
	}

	protected static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.messageicon)).getDrawable()).getCreatedFromResId();
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	protected Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	protected static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
