/*
 * Each test signs Alice in, brings up Smack peers where needed, starts the chat service and drives
 * the app's real screens, reading rows back through the list adapters as the user would see them.
 * Work done by the service and by the XMPP server lands on other threads, so most checks poll with
 * await rather than asserting at once. Small helpers find a chats row by name, read the next body
 * or chat state a peer got, block a looper on a latch, open the main screen and find one of its
 * tab fragments by class.
 */
package mobi.ixtevan.foochat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mobi.ixtevan.foochat.comm.XmppManager;
import mobi.ixtevan.foochat.fragments.ChatFragment;
import mobi.ixtevan.foochat.fragments.ChatsListFragment;
import mobi.ixtevan.foochat.fragments.ContactsListFragment;
import mobi.ixtevan.foochat.objects.FooMessage;
import mobi.ixtevan.foochat.utils.DB;
import mobi.ixtevan.foochat.utils.SoundManager;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.ping.PingManager;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The chat jobs, each through the app's own service and screens, against Prosody and the backend stand-in. */
public class ChatTest extends ChatRig {

	/** The position in a chats list of the row with this name. */
	private static int at(ListView list, String name) {
		// Rows are rendered one by one through the adapter and compared on their participant name.
		for (int i = 0; i < list.getCount(); i++)
			if (text(row(list, i), R.id.participantName).equals(name))
				return i;
		// When no row matches, the result is negative, -count-1, e.g. -3 for two rows, so it can
		// never be taken for a valid position.
		return -list.getCount() - 1;
	}

	/** The next message the peer got with a body, or else with a chat state: its body or state. */
	private static String next(Peer p, boolean body) throws Exception {
		// Waits up to 10 seconds for each message and skips those not of the wanted kind; null
		// once 10 seconds pass with nothing.
		for (Message m; (m = p.got.poll(10, TimeUnit.SECONDS)) != null;)
			if (body && m.getBody() != null)
				return m.getBody();
			else if (!body && m.getExtension("http://jabber.org/protocol/chatstates") != null)
				return m.getExtension("http://jabber.org/protocol/chatstates").getElementName();
		return null;
	}

	/**
	 * An interrupt simply ends the wait.
	 */
	private static void hold(CountDownLatch latch) {
		try {
			latch.await();
		} catch (InterruptedException e) {
		}
	}

	private MainActivity main(boolean firstLaunch) {
		return show(MainActivity.class, new Intent(app, MainActivity.class).putExtra("firstlaunch", firstLaunch));
	}

	private static <T extends Fragment> T tab(MainActivity main, Class<T> c) {
		// Searches the fragments the activity's support manager holds; null when none is of the
		// class.
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (c.isInstance(f))
				return c.cast(f);
		return null;
	}

	@Test
	public void mainScreenConnectsAndLoadsChatsAndContacts() throws Exception {
		login("Alice");
		// Seeds the database with a chat and one message before the service starts, so the chats
		// tab has a row to load.
		FooMessage hello = new FooMessage("carol@chat.example", me, 0);
		hello.setBody("hello");
		hello.setMessagestatus(2);
		DB.getInstance(app).addChat("carol@chat.example", "Carol", "");
		DB.getInstance(app).addMessage("carol@chat.example", hello);
		// Contacts are name and number pairs; Dana is the only contact.
		Contacts.people = new String[] { "Dana", "07501234567" };
		startService(null, false);
		// the service's first database call after login waits for this, so it stays "connecting"
		SQLiteDatabase db = DB.getInstance(app).getWritableDatabase();
		db.beginTransaction();
		CountDownLatch shown = new CountDownLatch(1);
		// Blocks the service looper until the main screen and its banner exist, so the service
		// cannot report its status before the screen is there to show it.
		new Handler(ChatService.getServiceLooper()).post(() -> hold(shown));
		MainActivity main = main(true);
		View banner = main.findViewById(R.id.connectionstatus);
		TextView status = (TextView) main.findViewById(R.id.connectiontv);
		shown.countDown();
		// one task at a time: the banner as each broadcast leaves it
		for (int i = 0; i < 1000 && !(banner.getVisibility() == View.VISIBLE && status.getText().toString().equals("Connecting…")); i++)
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(20);
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("Connecting…", status.getText().toString());
		assertEquals(View.VISIBLE, banner.getVisibility());
		// Ending the transaction releases the service's waiting database call, so it goes on to
		// connect.
		db.endTransaction();
		await("connected", () -> !XmppManager.connecting && service.get().isConnected());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the banner slides away
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals("Carol", text(row(list(tab(main, ChatsListFragment.class), R.id.chatsList), 0), R.id.participantName));
		assertEquals("Dana", text(row(list(tab(main, ContactsListFragment.class), R.id.contactsList), 0), R.id.participantName));
	}

	@Test
	public void oneToOneChat() throws Exception {
		login("Alice");
		Peer bob = peer("Bob");
		connected();
		// a message while its chat is not open: stored and notified
		bob.send(me, "hi <b>Alice</b>");
		await("the notification", () -> notification(1) != null);
		// The HTML in "hi <b>Alice</b>" is stripped in the notification text, leaving "hi Alice".
		assertEquals("hi Alice", text(notification(1)));
		assertEquals("Bob", notification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		ChatFragment chat = openChat(bob.jid);
		View screen = chat.getView();
		// Opening the chat is expected to clear its notification.
		assertNull(notification(1));
		assertEquals("hi Alice", text(lastRow(chat), R.id.messageBody));
		await("Bob online", () -> text(screen, R.id.lastseen).equals("online"));

		// The emoticon goes into the field as markup and " hello" follows it; typing sends Bob a
		// composing state before anything is sent.
		chat.onEmoticonClicked("emoji1/emoji1--01.png");
		((EditText) screen.findViewById(R.id.messageEdit)).append(" hello");
		assertEquals("composing", next(bob, false));
		screen.findViewById(R.id.sendMessage).performClick();
		await("delivered", () -> icon(lastRow(chat)) == R.drawable.delivered_icon);
		String sent = next(bob, true);
		// The sent body carries the emoticon as an img tag ahead of the typed text.
		assertTrue(sent, sent.contains("<img src=\"emoji1/emoji1--01.png\"> hello"));
		// spaces alone are not sent and stay in the field
		int rows = list(chat, R.id.messageList).getCount();
		((EditText) screen.findViewById(R.id.messageEdit)).setText("    ");
		screen.findViewById(R.id.sendMessage).performClick();
		// The field still holds the four spaces and no row was added.
		assertEquals("    ", text(screen, R.id.messageEdit));
		assertEquals(rows, list(chat, R.id.messageList).getCount());
		((EditText) screen.findViewById(R.id.messageEdit)).setText("");

		// Bob types, then writes while the chat is open: shown with the sound, not notified
		Message typing = new Message(me, Message.Type.chat);
		// A message with only a chat state and no body, which the screen shows as "typing…".
		typing.addExtension(new ChatStateExtension(ChatState.composing));
		bob.c.sendPacket(typing);
		await("typing", () -> text(screen, R.id.lastseen).equals("typing…"));
		bob.send(me, "again");
		await("shown", () -> text(lastRow(chat), R.id.messageBody).equals("again"));
		// The SoundPool is a private field of SoundManager, read by reflection, so the shadow can
		// tell whether the receive sound was played.
		assertTrue(shadowOf((SoundPool) field(SoundManager.getInstance(app), "pool")).wasResourcePlayed(R.raw.receive));
		assertNull(notification(1));

		bob.c.disconnect();
		// Bob's disconnect reaches Alice as presence, and the screen shows him offline.
		await("Bob offline", () -> text(screen, R.id.lastseen).equals("offline"));

		// closed, the chat's typing timer stops with it
		Timer timer = field(chat, "typingTimer");
		shownOf(chat.getActivity()).pause().stop().destroy();
		// A cancelled java.util.Timer throws IllegalStateException on schedule, so this proves
		// destroying the screen cancelled the typing timer.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() { }
		}, 0));
	}

	@Test
	public void loadMoreOlderMessagesAndCopyOne() throws Exception {
		login("Alice");
		// Twenty-five stored messages, "m0" to "m24", more than the first page shows.
		for (int i = 0; i < 25; i++) {
			FooMessage m = new FooMessage("bob@chat.example", me, 0);
			m.setBody("m" + i);
			m.setMessagestatus(2);
			DB.getInstance(app).addMessage("bob@chat.example", m);
		}
		startService(null, false);
		ListView list = list(openChat("bob@chat.example"), R.id.messageList);
		View more = list.findViewById(R.id.loadmore);
		// One load-more row plus the first page of 20 messages.
		assertEquals(1 + 20, list.getCount());
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		// Loading more brings in the remaining 5 and hides the load-more view, as none are left.
		assertEquals(1 + 25, list.getCount());
		assertEquals(View.GONE, more.getVisibility());
		// Row 0 is the load-more row, so row 1 holds the oldest message.
		assertEquals("m0", text(row(list, 1), R.id.messageBody));

		// A long press on the last row, "m24", copies its body and shows a toast.
		list.getOnItemLongClickListener().onItemLongClick(list, null, list.getCount() - 1, 0);
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("m24", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Text copied", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chatsListShowsOpensAndDeletesConversations() throws Exception {
		login("Alice");
		Peer bob = peer("Bob"), carol = peer("Carol");
		ChatService s = connected();
		bob.send(me, "one");
		bob.send(me, "two");
		// Alice opens a chat with Carol from the service and sends one message; Bob's two messages
		// come in unread.
		s.addChat(carol.jid, "Carol", "", 0);
		await("Carol's chat", () -> DB.getInstance(app).chatExists(carol.jid));
		s.sendMessage(carol.jid, "to carol");
		ListView chats = list(tab(main(false), ChatsListFragment.class), R.id.chatsList);
		// Waits until both rows exist, Carol's row shows the delivered icon for Alice's message
		// and Bob's row counts 2 unread.
		await("both chats", () -> chats.getCount() == 2 && icon(row(chats, at(chats, "Carol"))) == R.drawable.delivered_icon
				&& text(row(chats, at(chats, "Bob")), R.id.unread).equals("2"));
		int at = at(chats, "Bob");
		View bobs = row(chats, at);
		assertEquals("to carol", text(row(chats, at(chats, "Carol")), R.id.latestmessage));
		assertEquals("two", text(bobs, R.id.latestmessage));
		// The time of the latest message is shown as hours and minutes.
		assertTrue(text(bobs, R.id.messagetime).matches("\\d\\d:\\d\\d"));
		assertEquals(R.drawable.audio_icon, icon(bobs));

		// A click on Bob's row opens ChatActivity for his JID.
		chats.performItemClick(bobs, at, 0);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(bob.jid, open.getStringExtra("participant"));

		chats.getOnItemLongClickListener().onItemLongClick(chats, bobs, at, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this conversation?", shadowOf(confirm).getMessage().toString());
		// Confirming the dialog deletes the conversation from the list and from the database.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, chats.getCount());
		assertFalse(DB.getInstance(app).chatExists(bob.jid));
	}

	@Test
	public void contactsOnTheServerOpenAChatOthersAreNotSubscribed() throws Exception {
		login("Alice");
		Peer bob = peer("Bob");
		// Bob's number is listed in local form, a 0 in place of its first three characters, so the
		// app has to match it to his account; Zed's number has no account.
		Contacts.people = new String[] { "Bob", "0" + bob.number.substring(3), "Zed", "07000000001" };
		connected();
		MainActivity main = main(false);
		ListView contacts = list(tab(main, ContactsListFragment.class), R.id.contactsList);
		// Bob is row 0 and has an account, so a click opens his chat with his nickname.
		contacts.performItemClick(row(contacts, 0), 0, 0);
		await("the chat", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(bob.jid, chat.getStringExtra("participant"));
		assertEquals("Bob", chat.getStringExtra("nickname"));

		// Zed is row 1 and has no account, so a click only shows a dialog.
		contacts.performItemClick(row(contacts, 1), 1, 0);
		await("the dialog", () -> "This contact does not use the app yet.".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void blockedUsersMessagesDoNotArriveUntilUnblocked() throws Exception {
		login("Alice");
		Peer bob = peer("Bob");
		ChatService s = connected();
		ChatFragment chat = openChat(bob.jid);
		await("the chat", () -> s.getChats().containsKey(bob.jid));
		// The popup menu is a private field of the fragment, read by reflection; item 1 is the
		// block toggle, and its title shows the state.
		Menu menu = ((PopupMenu) field(chat, "mPopupMenu")).getMenu();
		assertEquals("Block user", menu.getItem(1).getTitle());
		menu.performIdentifierAction(R.id.action_block, 0);
		assertEquals("Unblock user", menu.getItem(1).getTitle());
		assertTrue(DB.getInstance(app).isUserBlocked(bob.jid));
		// Blocking also drops the chat from the service's open chats.
		assertFalse(s.getChats().containsKey(bob.jid));
		bob.send(me, "while blocked");
		PingManager.getInstanceFor(bob.c).pingMyServer(); // the server has had the message

		menu.performIdentifierAction(R.id.action_block, 0);
		assertEquals("Block user", menu.getItem(1).getTitle());
		bob.send(me, "after");
		ListView messages = list(chat, R.id.messageList);
		await("after", () -> messages.getCount() > 1);
		// One load-more row and "after" only: the message sent while Bob was blocked never shows,
		// even after unblocking.
		assertEquals(1 + 1, messages.getCount());
		assertEquals("after", text(lastRow(chat), R.id.messageBody));
	}
}
