/*
 * Drives one chat's messages through the app with ChatRig's helpers, polling with await until
 * database rows or the icon of the chat's last row reach the expected state. The first test sends
 * while unconnected, broadcasts a connectivity change and follows the icon from pending to sent to
 * delivered. The other two check that a message the server held while Alice was away becomes a
 * notification, and that a row inserted with status 8 is sent again after the connection manager's
 * ping listener reports a failure.
 */
package mobi.ixtevan.foochat;

import static org.junit.Assert.*;

import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import mobi.ixtevan.foochat.fragments.ChatFragment;
import mobi.ixtevan.foochat.objects.FooMessage;
import mobi.ixtevan.foochat.utils.DB;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.junit.Test;

/** A sent message's marks: pending while offline, resent on connecting, sent on the server's ack, delivered on the receipt. */
public class MessageLifecycleTest extends ChatRig {

	@Test
	public void pendingOfflineResentOnConnectThenSentThenDelivered() throws Exception {
		login("Alice");
		String bobNumber = number(MT);
		String[] bob = user(bobNumber, "Bob", "Male", born(30), "11");
		startService(null, false);
		ChatFragment chat = openChat(bob[0]);
		((EditText) chat.getView().findViewById(R.id.messageEdit)).append("hello");
		chat.getView().findViewById(R.id.sendMessage).performClick();
		// The send must leave exactly one unsent row, with the pending icon, before any
		// connectivity broadcast.
		await("unsent", () -> DB.getInstance(app).getUnsentMessages().getCount() == 1);
		assertEquals(R.drawable.pending_status, icon(lastRow(chat)));
		// the conversation is listed, pending
		assertEquals(1, DB.getInstance(app).getChatList().getCount());

		// The sticky connectivity broadcast is what lets the service connect and resend. Bob comes
		// online only after the sent icon shows, so the delivered icon can only follow his
		// receipt.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await("sent", () -> icon(lastRow(chat)) == R.drawable.sent_icon);
		Peer b = online(bob, bobNumber);
		await("delivered", () -> icon(lastRow(chat)) == R.drawable.delivered_icon);
		// Bob's queue is drained until a one-second poll returns null, so every copy is counted. A
		// message resent twice would count 2 and fail.
		int copies = 0;
		for (Message m; (m = b.got.poll(1, TimeUnit.SECONDS)) != null;)
			if (m.getBody() != null && m.getBody().contains("hello"))
				copies++;
		assertEquals(1, copies);
	}

	@Test
	public void messagesSentWhileOfflineArriveOnConnecting() throws Exception {
		login("Alice");
		Peer bob = peer("Bob");
		bob.send(me, "while you were away");
		// The ping's answer comes back after the server has handled Bob's earlier stanza on the
		// same stream, so the message is held before Alice connects.
		PingManager.getInstanceFor(bob.c).pingMyServer(); // the server has stored it
		connected();
		await("the notification", () -> notification(1) != null);
		assertEquals("while you were away", text(notification(1)));
	}

	@Test
	public void aFailedPingMakesUnackedMessagesResendAfterReconnecting() throws Exception {
		login("Alice");
		Peer bob = peer("Bob");
		ChatService s = connected();
		FooMessage lost = new FooMessage(me, bob.jid, 0); // handed to a connection that died unseen
		lost.setBody("lost?");
		lost.setMessagestatus(8);
		DB.getInstance(app).addMessage(bob.jid, lost);
		((PingFailedListener) field(s.getConnectionManager(), "mPingListener")).pingFailed();
		// Polls the first row of Bob's chat query until its STATUS column reads 2.
		await("delivered", () -> {
			Cursor c = DB.getInstance(app).getChatMessages(bob.jid, 1);
			c.moveToFirst();
			return c.getInt(c.getColumnIndex("STATUS")) == 2;
		});
		// poll gives null after a second with nothing queued, which would fail here.
		assertEquals("lost?", bob.got.poll(1, TimeUnit.SECONDS).getBody());
	}
}
