/*
 * Runs one Smack XMPP client connection for the Android chat service: it builds and logs in the
 * connection, wires chat, acknowledgment, receipt, roster and ping listeners, and turns incoming
 * traffic into stored messages and app-wide broadcasts. startConnection drives the setup path
 * through createNewConnection, addConnectionListeners, tryToConnect and connectAndAuth, then
 * restartChats and onConnectionEstablished, which ends in finalConnectionStep. Failures go through
 * maybeStartReconnect, which tears state down with cleanupConnection and posts the owner's connect
 * callback after a growing delay. The static connecting flag and currentstatus are read by the
 * resend timer, createNewUser and sendMessage to decide whether to retry or defer. Outgoing
 * one-to-one messages are timed through Session, so the timer forces a reconnect when a message
 * stays unsent for more than 20 seconds.
 */
package mobi.ixtevan.foochat.comm;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import mobi.ixtevan.foochat.BuildConfig;
import mobi.ixtevan.foochat.ChatService;
import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.RenewSubscriptionActivity;
import mobi.ixtevan.foochat.Session;
import mobi.ixtevan.foochat.SplashActivity;
import mobi.ixtevan.foochat.objects.FooContact;
import mobi.ixtevan.foochat.objects.FooMessage;
import mobi.ixtevan.foochat.utils.DB;
import mobi.ixtevan.foochat.utils.DeliveryReceiptManager;
import mobi.ixtevan.foochat.utils.ReceiptReceivedListener;
import mobi.ixtevan.foochat.utils.S;
import mobi.ixtevan.foochat.utils.SoundManager;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.privacy.PrivacyList;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jivesoftware.smackx.xevent.MessageEventManager;

public class XmppManager {
	/**
	 * Milliseconds cleanupConnection waits for its disconnect thread before it carries on without
	 * it.
	 */
	private static final int DISCON_TIMEOUT = 10000;
	/**
	 * Static, so it is shared by every instance; changeConnectionStatus sets it to
	 * STATUS_CONNECTING in startConnection, STATUS_SUCCESS after login and STATUS_ERROR in
	 * cleanupConnection.
	 */
	public static int currentstatus = XmppManager.STATUS_SUCCESS;
	public static final int STATUS_CONNECTING = 0;
	public static final int STATUS_SUCCESS = 1;
	public static final int STATUS_ERROR = 2;
	/**
	 * True from startConnection until finalConnectionStep, cleanupConnection or a failed attempt
	 * with no credentials; while it is true the resend timer skips its age check and createNewUser
	 * stores a failed request for replay.
	 */
	public static boolean connecting = false;
	/**
	 * Created on the first initMessageListener call and reused for every later connection, so the
	 * same object can be removed before it is added again.
	 */
	private PacketListener messageListener;
	/**
	 * Both are created by initResendTimer on each successful connect and cancelled and set to null
	 * by cleanupConnection.
	 */
	private TimerTask resendTask;
	private Timer resendTimer;
	/**
	 * Set only by a successful joinGroupChat; sendGroupMessage reads its room, so a group must be
	 * joined before group messages are sent.
	 */
	public MultiUserChat currentGroupChat;
	private GroupChatThread groupChatThread;
	/**
	 * Holds an account request whose creation failed during a connect; tryToConnect replays it
	 * when createUserNow is still set.
	 */
	private Bundle tempUserData;

	/**
	 * Callbacks into the owning service: connect starts a new attempt, resend runs after each
	 * successful login, and stopservice runs when the user is unauthorized.
	 */
	public interface ConnectionInterface {
		public void connect();

		public void resend();

		public void stopservice();

	}

	private static final String NAMESPACE_ACK = "serverack";
	private int port = 82;
	/**
	 * Read by connectAndAuth and tryToConnect, so both must be set before startConnection for a
	 * login to happen; only the part before "@" of username is sent to the server.
	 */
	public String username, password;
	private ConnectionConfiguration connConfig = null;
	private XMPPConnection mConnection = null;
	private Context mContext;
	private ChatManager mChatManager;
	private PingManager mPingManager;
	private MessageEventManager mem;
	private Roster mRoster;
	private FooChatManagerListener mChatManagerListener;
	/**
	 * Keyed by bare JID as returned by fixParticipant; it is created lazily by initChats and keeps
	 * insertion order.
	 */
	private LinkedHashMap<String, Chat> mChats;
	/**
	 * Keyed by bare JID; initContacts puts or overwrites entries from the roster and stays null
	 * until it first runs.
	 */
	private HashMap<String, FooContact> mContacts;
	private FooMessageListener mMessageListener = new FooMessageListener();
	private FooRosterListener mRosterListener = new FooRosterListener();
	private ConnectionListener mConnectionListener;
	private ConnectionInterface mInterface;

	/**
	 * Drives the reconnect backoff in maybeStartReconnect; forceStartReconnect and
	 * finalConnectionStep reset it to 0.
	 */
	private int mCurrentRetryCount = 0;
	/**
	 * Bound to the service looper, so mReconnectRunnable and its connect call run on that thread.
	 */
	private final Handler mReconnectHandler;
	/**
	 * Name of the privacy list that blockUser and unblockUser read, update or create.
	 */
	private static final String listName = "blockedusers";

	/**
	 * SmackAndroid.init runs before any other Smack use here, and the service looper must already
	 * exist for the reconnect handler.
	 */
	public XmppManager(Context context, ConnectionInterface inter) {
		mContext = context;
		SmackAndroid.init(mContext);
		mInterface = inter;
		mReconnectHandler = new Handler(ChatService.getServiceLooper());
	}

	private String getHostUrl() {
		return "xmpp.chat.example";
	}

	private String getServerUser() {
		return "admin@xmpp.chat.example";
	}

	/**
	 * Resetting the count makes the next attempt fire after only 100 ms.
	 */
	public void forceStartReconnect() {
		mCurrentRetryCount = 0;
		maybeStartReconnect();
	}

	/**
	 * Schedules the next connect with a linear backoff: count 0 gives 100 ms, count 3 gives 15100
	 * ms, count 19 gives 95100 ms, and from count 20 on every wait is 120000 ms. cleanupConnection
	 * runs first, so the old connection is torn down even when no internet is reported; in that
	 * case nothing is scheduled and the count does not grow.
	 */
	private void maybeStartReconnect() {
		LOG("maybe start reconnect called");
		cleanupConnection();
		LOG("maybe start internet available: " + ChatService.isInternetAvailable);
		if (ChatService.isInternetAvailable) {
			int timeout;
			if (mCurrentRetryCount < 20) {
				timeout = ((5 * 1000) * mCurrentRetryCount) + 100;
			} else {
				timeout = 2 * 60 * 1000;
			}
			LOG("maybe start timeout: " + timeout);
			// postDelayed returns false when the looper is exiting, so the attempt is made at once
			// instead of being lost.
			if (!mReconnectHandler.postDelayed(mReconnectRunnable, timeout)) {
				LOG("post delayed false so connecting from maybeStartReconnect");
				mInterface.connect();
			}
			mCurrentRetryCount++;
		}
	}

	/**
	 * On a failed ping, every unsent or to-be-sent message is marked unsent so it is sent again
	 * later, then a reconnect starts; the listener removes itself from the old manager, and
	 * onConnectionEstablished registers it on the new one.
	 */
	private PingFailedListener mPingListener = new PingFailedListener() {

		@Override
		public void pingFailed() {
			LOG("PING FAILED");
			// when ping fail, we need to set messagestatus to 0, so that
			// they should be resend when connected again
			Cursor cur = DB.getInstance(mContext).getUnsentAndTobeSentMessages();
			if (cur.moveToFirst()) {
				do {
					LOG("PING FAILED IN DO WHILE");
					String messageid = cur.getString(cur.getColumnIndex("_id"));
					DB.getInstance(mContext).updateMessageStatus(messageid, DB.STATUS_UNSENT);
				} while (cur.moveToNext());
			}
			cur.close();
			maybeStartReconnect();
			// cleanupConnection does not touch mPingManager, so this still refers to the manager
			// of the failed connection.
			mPingManager.unregisterPingFailedListener(mPingListener);
			LOG("PING FAILED END");
		}
	};


	/**
	 * The first pass stamps messages it has not seen yet and flags a reconnect when a stamped one
	 * is older than 20 whole seconds: sent at 0, a check at 20999 ms gives 20 and passes, one at
	 * 21000 ms gives 21 and fires. While connecting, no ages are checked, so no reconnect is
	 * triggered. On a reconnect, the second pass marks every row unsent before maybeStartReconnect
	 * cancels this timer.
	 */
	private void initResendTimer() {
		// every 5 seconds, reconnect if a message has stayed unsent for more than 20 seconds
		resendTask = new TimerTask() {

			@Override
			public void run() {
				boolean shouldreconnect = false;
				Cursor cur = DB.getInstance(mContext).getUnsentAndTobeSentMessages();
				if (cur.moveToFirst()) {
					if (!connecting) {
						do {
							String serverid = cur.getString(cur.getColumnIndex("SERVER_MESSAGE_ID"));
							if (Session.get().sendTimeContains(serverid)) {
								long timestamp;
								timestamp = Session.get().getSendTime(serverid);
								long currentTime = System.currentTimeMillis();
								if ((((currentTime - timestamp) / 1000) > 20)) {
									shouldreconnect = true;
									break;
								}
							} else {
								Session.get().addToSendTimes(serverid, System.currentTimeMillis());
							}
						} while (cur.moveToNext());
					}
					if (shouldreconnect) {
						// The first pass may have stopped early, so the cursor is rewound to mark
						// every row, not just those after the old message.
						cur.moveToFirst();
						do {
							String messageid = cur.getString(cur.getColumnIndex("_id"));
							DB.getInstance(mContext).updateMessageStatus(messageid, DB.STATUS_UNSENT);
						} while (cur.moveToNext());
						maybeStartReconnect();
					}
				}
				cur.close();
			}
		};
		resendTimer = new Timer();
		// The first run starts at once and later runs follow every 5000 ms until cleanupConnection
		// cancels the timer.
		resendTimer.schedule(resendTask, 0, 5000);
	}

	/**
	 * Sends a groupchat message to the joined room and stores its status with
	 * updateGroupMessageStatus. A customparameters extension carries the timestamp, nickname,
	 * avatar URL, type, extras and local messageid, with null extras sent as empty strings. With
	 * no connection object the message is stored as unsent without a send attempt; otherwise the
	 * send result picks sent or unsent. GROUP_MESSAGE_RECEIVED is broadcast in both branches so
	 * views refresh.
	 */
	public void sendGroupMessage(Bundle data) {
		String participant = data.getString("participant");
		participant = fixParticipant(participant);
		String messageBody = data.getString("message");
		String messageid = data.getString("messageid");
		int msgtype = data.getInt("messagetype", 0);
		String extra1 = data.getString("extra1");
		String extra2 = data.getString("extra2");
		Message newMessage = new Message();
		newMessage.setBody(messageBody);
		newMessage.setType(Message.Type.groupchat);
		newMessage.setTo(currentGroupChat.getRoom());
		DefaultPacketExtension PAE = new DefaultPacketExtension("customparameters", "customnamespace");
		PAE.setValue("timestamp", "" + Calendar.getInstance().getTimeInMillis());
		PAE.setValue("nickname", S.prefs.getUsername(mContext));
		PAE.setValue("avatarurl", S.prefs.getAvatarUrl(mContext));
		PAE.setValue("messagetype", "" + msgtype);
		PAE.setValue("extra1", (extra1 != null ? extra1 : ""));
		PAE.setValue("extra2", (extra2 != null ? extra2 : ""));
		FooMessage fooMessage = new FooMessage(newMessage);
		fooMessage.setMessagestatus(DB.STATUS_SENT);
		fooMessage.setFrom(S.prefs.getUsername(mContext));
		fooMessage.setTo(participant);
		fooMessage.setMessagetype(msgtype);
		fooMessage.setExtra1(extra1);
		fooMessage.setExtra2(extra2);
		msgtype = fooMessage.getMessagetype();
		PAE.setValue("messageid", messageid);
		newMessage.addExtension(PAE);
		fooMessage.setMessageid(messageid);
		if (mConnection == null) {
			fooMessage.setMessagestatus(DB.STATUS_UNSENT);
			DB.getInstance(mContext).updateGroupMessageStatus(messageid, fooMessage.getMessagestatus());
			sendNewGroupMessageBroadcast(currentGroupChat.getRoom());
		} else {
			try {
				currentGroupChat.sendMessage(newMessage);

				SoundManager.getInstance(mContext).playSound(SoundManager.SOUNDPOOLSND_SEND);

				fooMessage.setMessagestatus(DB.STATUS_SENT);
			} catch (Exception e) {
				Log.e("messages", "couldn't send message");
				fooMessage.setMessagestatus(DB.STATUS_UNSENT);
				e.printStackTrace();
			}
			DB.getInstance(mContext).updateGroupMessageStatus(messageid, fooMessage.getMessagestatus());
			sendNewGroupMessageBroadcast(currentGroupChat.getRoom());
		}
	}

	/**
	 * The old listening thread is stopped and replaced only after the join succeeds, so a failed
	 * join keeps the previous room and thread. The username from preferences is used as the room
	 * nickname; any exception leads to a GROUP_JOIN_FAILED broadcast with the group id.
	 */
	public void joinGroupChat(Bundle groupData) {
		String groupID = groupData.getString("groupid");
		try {
			MultiUserChat muc = new MultiUserChat(mConnection, groupID);
			muc.join(S.prefs.getUsername(mContext));

			if (groupChatThread != null) {
				groupChatThread.terminate();
				groupChatThread = null;
			}

			this.currentGroupChat = muc;

			groupChatThread = new GroupChatThread(currentGroupChat);
			groupChatThread.start();

			Intent messageIntent = new Intent();
			messageIntent.setAction("mobi.ixtevan.foochat.action.GROUP_JOINED");
			messageIntent.putExtra("groupid", groupID);
			mContext.sendBroadcast(messageIntent);
		} catch (Exception e) {
			Intent messageIntent = new Intent();
			messageIntent.setAction("mobi.ixtevan.foochat.action.GROUP_JOIN_FAILED");
			messageIntent.putExtra("groupid", groupID);
			mContext.sendBroadcast(messageIntent);
		}
	}

	/**
	 * Set when account creation fails during a connect; tryToConnect replays the request, and
	 * cleanupConnection clears it and broadcasts USER_NOT_CREATED.
	 */
	private boolean createUserNow = false;

	/**
	 * Any pending replay is cleared first, so only the latest request can be replayed. With no
	 * connection object USER_NOT_CREATED is broadcast at once. A failure while connecting stores
	 * the request for tryToConnect; any other failure broadcasts USER_NOT_CREATED and forces a
	 * fresh reconnect.
	 */
	public void createNewUser(Bundle userData) {
		createUserNow = false;
		tempUserData = null;
		if (mConnection == null) {
			sendCustomBroadcast("mobi.ixtevan.foochat.action.USER_NOT_CREATED");
		} else {
			String username = userData.getString("username");
			String password = userData.getString("password");

			AccountManager manager = AccountManager.getInstance(mConnection);

			// The caller must put a HashMap of account attributes under "attributes"; another
			// Serializable type makes this cast throw.
			HashMap<String, String> attributes = (HashMap<String, String>) userData.getSerializable("attributes");
			try {
				manager.createAccount(username, password, attributes);
				sendCustomBroadcast("mobi.ixtevan.foochat.action.USER_CREATED");
			} catch (Exception e) {
				if (connecting) {
					tempUserData = userData;
					createUserNow = true;
				} else {
					sendCustomBroadcast("mobi.ixtevan.foochat.action.USER_NOT_CREATED");
					forceStartReconnect();
					e.printStackTrace();
					Log.e("XmppAccount", "Error creating new account");
				}
			}
		}

	}

	/**
	 * Broadcasts an intent that carries only the given action.
	 */
	public void sendCustomBroadcast(String str) {
		Intent chatReceivedIntent = new Intent();
		chatReceivedIntent.setAction(str);
		mContext.sendBroadcast(chatReceivedIntent);
	}

	/**
	 * Only looks up an existing chat and never creates one; returns null when the map is not yet
	 * created or has no entry.
	 */
	public Chat addChat(String participant) {
		if (mChats != null) {
			if (mChats.containsKey(participant)) {
				return mChats.get(participant);
			}
		}
		return null;
	}

	/**
	 * Closes every chat before clearing the map; createNewConnection calls this so a fresh
	 * connection holds no chats bound to the old one.
	 */
	private void emptyChats() {
		if (mChats != null) {
			LOG("before emptying chats " + mChats.size());
			for (String name : mChats.keySet()) {
				mChats.get(name).close();
			}
			mChats.clear();
			LOG("after emptying chats " + mChats.size());
		}
	}

	/**
	 * After a login, each known participant's chat is closed and recreated on the current
	 * ChatManager with mMessageListener, so the keys stay and only the Chat objects change.
	 */
	private void restartChats() {
		LOG("restart chats called ");
		if (mConnection != null) {
			if (mChatManager == null) {
				mChatManager = ChatManager.getInstanceFor(mConnection);
			}
			try {
				if (mChats != null) {
					// iterate over a copy, since the map is modified in the loop
					for (String chatName : new ArrayList<String>(mChats.keySet())) {
						removeChat(chatName);
						LOG("restartChat creating chat: " + chatName);
						Chat chat = mChatManager.createChat(chatName, mMessageListener);
						mChats.put(chatName, chat);
					}
				}
			} catch (Exception ex) {

			}


		}

	}

	/**
	 * Acts only for a participant not yet in mChats. The Smack chat is made only with a connection
	 * object, and the roster entry only when that connection is connected and authenticated. The
	 * addChat call and NEW_CHAT_RECEIVED broadcast happen even offline. A missing "usertype" reads
	 * as 0, as when processMessage calls this.
	 */
	public void addChat(Bundle data) {
		String participant = data.getString("participant");
		String nickname = data.getString("nickname");
		String avatarurl = data.getString("avatarurl");
		int usertype = data.getInt("usertype");
		participant = fixParticipant(participant);
		initChats();
		if (!mChats.containsKey(participant)) {
			if (mConnection != null) {
				if (mChatManager == null) {
					mChatManager = ChatManager.getInstanceFor(mConnection);
				}
				Chat chat = mChatManager.createChat(participant, mMessageListener);
				mChats.put(participant, chat);
				try {
					if (mRoster == null) {
						mRoster = mConnection.getRoster();
					}
					if (mRoster != null && mConnection.isConnected() && mConnection.isAuthenticated()) {
						mRoster.createEntry(participant, "", null);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			DB.getInstance(mContext).addChat(participant, nickname, avatarurl, usertype);

			Intent chatReceivedIntent = new Intent();
			chatReceivedIntent.setAction("mobi.ixtevan.foochat.action.NEW_CHAT_RECEIVED");
			chatReceivedIntent.putExtra("participant", participant);
			mContext.sendBroadcast(chatReceivedIntent);
		}
	}

	/**
	 * Needs mConnection when mRoster is null. Each roster entry is put under its bare JID,
	 * replacing the older contact; entries are never removed from the map.
	 */
	private void initContacts() {
		if (mContacts == null) {
			mContacts = new HashMap<String, FooContact>();
		}
		if (mRoster == null) {
			mRoster = mConnection.getRoster();
		}
		Collection<RosterEntry> entries = mRoster.getEntries();
		for (RosterEntry entry : entries) {
			mContacts.put(fixParticipant(entry.getUser()), getContactFromRoster(entry));
		}
	}

	/**
	 * The "serverextras" presence extension, when present, supplies a millisecond timestamp parsed
	 * as a long; without it the contact timestamp stays unset.
	 */
	private FooContact getContactFromRoster(RosterEntry entry) {
		FooContact fooContact = new FooContact();
		Presence presence = mRoster.getPresence(entry.getUser());
		DefaultPacketExtension PAE = (DefaultPacketExtension) presence.getExtension("serverextras");
		if (PAE != null) {
			String timestamp = PAE.getValue("timestamp");
			fooContact.setTimstamp(Long.parseLong(timestamp));
		}
		fooContact.setUser(fixParticipant(entry.getUser()));
		fooContact.setName(entry.getName());
		fooContact.setStatus(entry.getStatus());
		fooContact.setType(entry.getType());
		fooContact.setOnline(presence.isAvailable());
		fooContact.setOnlineStatus(presence.getMode());
		return fooContact;
	}

	/**
	 * Removing before adding leaves one registration of mRosterListener however often this runs.
	 */
	private void initContactsListener() {
		mRoster.removeRosterListener(mRosterListener);
		mRoster.addRosterListener(mRosterListener);
	}

	/**
	 * Builds a chat message with the same customparameters fields as group messages plus a
	 * language code: "en" when the language preference equals "English", otherwise "ar". The new
	 * packet ID is saved against the local id, and a send time is recorded for the timer. Without
	 * a live, authenticated connection the message is stored unsent; otherwise it goes through the
	 * participant's cached or new Chat, and a failure gets one retry on a fresh chat.
	 */
	public void sendMessage(Bundle data) {
		String participant = data.getString("participant");
		participant = fixParticipant(participant);
		String messageBody = data.getString("message");
		String messageid = data.getString("messageid");
		int msgtype = data.getInt("messagetype", 0);
		String extra1 = data.getString("extra1");
		String extra2 = data.getString("extra2");
		Chat chat;
		initChats();
		Message newMessage = new Message();
		newMessage.setBody(messageBody);
		newMessage.setTo(participant);
		DefaultPacketExtension PAE = new DefaultPacketExtension("customparameters", "customnamespace");
		PAE.setValue("timestamp", "" + Calendar.getInstance().getTimeInMillis());
		PAE.setValue("nickname", S.prefs.getUsername(mContext));
		PAE.setValue("avatarurl", S.prefs.getAvatarThumbUrl(mContext));
		PAE.setValue("messagetype", "" + msgtype);
		PAE.setValue("extra1", (extra1 != null ? extra1 : ""));
		PAE.setValue("extra2", (extra2 != null ? extra2 : ""));
		PAE.setValue("language", S.prefs.getLanguage(mContext).equals("English") ? "en" : "ar");
		FooMessage fooMessage = new FooMessage(newMessage);
		fooMessage.setMessagestatus(DB.STATUS_SENT);
		fooMessage.setFrom(S.prefs.getUserID(mContext));
		fooMessage.setTo(participant);
		fooMessage.setMessagetype(msgtype);
		fooMessage.setExtra1(extra1);
		fooMessage.setExtra2(extra2);
		DB.getInstance(mContext).updateMessageServerID(messageid, newMessage.getPacketID());
		msgtype = fooMessage.getMessagetype();
		PAE.setValue("messageid", messageid);
		newMessage.addExtension(PAE);
		fooMessage.setMessageid(messageid);
		Session.get().addToSendTimes(fooMessage.getPacketid(), System.currentTimeMillis());
		// All three checks are needed because mConnection can be kept after a failed or closed
		// connection.
		if (mConnection == null || !mConnection.isConnected() || !mConnection.isAuthenticated()) {
			fooMessage.setMessagestatus(DB.STATUS_UNSENT);
			DB.getInstance(mContext).updateMessageStatus(messageid, fooMessage.getMessagestatus());
			sendNewMessageBroadcast(participant);
		} else {
			if (mChats.containsKey(participant)) {
				chat = mChats.get(participant);
			} else {
				if (mChatManager == null) {
					mChatManager = ChatManager.getInstanceFor(mConnection);
				}
				chat = mChatManager.createChat(participant, mMessageListener);
				mChats.put(participant, chat);
			}

			try {
				// An unknown participant is added to the roster before the send; a failure here is
				// printed and does not stop the message.
				if (!mRoster.contains(participant)) {
					mRoster.createEntry(participant, "", null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}


			try {

				// The receipt request is attached before sending so that mReceiptListener can
				// later mark the message received.
				DeliveryReceiptManager.addDeliveryReceiptRequest(newMessage);
				chat.sendMessage(newMessage);
				fooMessage.setMessagestatus(DB.STATUS_SENT);
			} catch (Exception e) {
				Log.e("messages", "couldn't send message");
				fooMessage.setMessagestatus(DB.STATUS_UNSENT);
				DB.getInstance(mContext).updateMessageStatus(messageid, fooMessage.getMessagestatus());
				removeChat(participant);
				// The retry needs a connected, authenticated session and reported internet; since
				// the "resent" flag is written into the caller's Bundle, the recursive call cannot
				// retry again.
				if (isConnected() && isAuthenticated() && ChatService.isInternetAvailable && !data.getBoolean("resent")) {
					data.putBoolean("resent", true); // once, on a new chat
					sendMessage(data);
				} else if (connecting && currentstatus == XmppManager.STATUS_CONNECTING) {

				} else if (ChatService.isInternetAvailable) {

				}
				e.printStackTrace();
			}
			// Broadcast after either outcome so the shown status matches the stored one.
			sendNewMessageBroadcast(participant);
		}
	}

	public void sendNewMessageBroadcast(String participant) {
		Intent messageIntent = new Intent();
		messageIntent.setAction("mobi.ixtevan.foochat.action.MESSAGE_RECEIVED");
		messageIntent.putExtra("participant", participant);
		mContext.sendBroadcast(messageIntent);
	}

	public void sendNewGroupMessageBroadcast(String groupID) {
		Intent messageIntent = new Intent();
		messageIntent.setAction("mobi.ixtevan.foochat.action.GROUP_MESSAGE_RECEIVED");
		messageIntent.putExtra("groupid", groupID);
		mContext.sendBroadcast(messageIntent);
	}

	/**
	 * The filter passes packets that carry a "serverack" extension or any error. An ack gives the
	 * acknowledged messageid and recipient: the message is marked sent, its send time dropped so
	 * the timer stops tracking it, and a sound plays when that chat is open. An error with
	 * condition "no-credit" while logged in unauthorizes the user.
	 */
	private void initMessageListener(XMPPConnection connection) {
		PacketFilter filter = new PacketFilter() {

			@Override
			public boolean accept(Packet packet) {
				DefaultPacketExtension msg_ext = ((DefaultPacketExtension) packet.getExtension("serverack"));
				if (msg_ext != null) {
					return true;
				} else if (packet.getError() != null) {
					return true;
				} else
					return false;
			}
		};

		// On later calls the existing listener is removed from the given connection first, so it
		// is registered only once.
		if (messageListener != null)
			connection.removePacketListener(messageListener);
		else {
			messageListener = new PacketListener() {
				@Override
				public void processPacket(Packet msgstatus) {
					DefaultPacketExtension msg_ext = ((DefaultPacketExtension) msgstatus.getExtension("serverack"));
					if (msg_ext != null) {
						String serverid = msg_ext.getValue("messageid");
						String participant = fixParticipant(msg_ext.getValue("to"));
						if (Session.get() != null) {
							if (Session.get().getCurrentParticipant().equals(participant)) {
								SoundManager.getInstance(mContext).playSound(SoundManager.SOUNDPOOLSND_SEND);
							}
						}
						DB.getInstance(mContext).updateMessageSent(participant, serverid);
						Session.get().removeFromSendTimes(serverid);
						sendNewMessageBroadcast(participant);
					} else if (msgstatus.getError() != null
							&& msgstatus.getError().getCondition().equals("no-credit")
							&& S.prefs.isLoggedIn(mContext)) {
						unauthorizeUser();
					}
				}
			};
		}
		connection.addPacketListener(messageListener, filter);
	}

	/**
	 * Binds mChatManager to the given connection and registers one FooChatManagerListener, created
	 * on the first call and reused, then broadcasts CHAT_LISTENER_INITIALIZED.
	 */
	public void initChatListener(XMPPConnection connection) {
		LOG("initChatListener called");
		if (mChatManagerListener == null) {
			LOG("mChatManagerListener == null");
			mChatManagerListener = new FooChatManagerListener();
		}
		initChats();
		mChatManager = ChatManager.getInstanceFor(connection);
		mChatManager.removeChatListener(mChatManagerListener);
		mChatManager.addChatListener(mChatManagerListener);
		LOG("initChatListener listeners size: " + mChatManager.getChatListeners().size());
		sendCustomBroadcast("mobi.ixtevan.foochat.action.CHAT_LISTENER_INITIALIZED");
	}

	/**
	 * Handles only chats opened by the remote side; local chats are already put in mChats by
	 * addChat, sendMessage and restartChats. An existing chat for the participant is closed and
	 * replaced. Unless the participant is the server user, a chat row is ensured and
	 * NEW_CHAT_RECEIVED is broadcast.
	 */
	private class FooChatManagerListener implements ChatManagerListener {

		@Override
		public void chatCreated(Chat chat, boolean createdLocally) {

			if (!createdLocally) {
				String participant = fixParticipant(chat.getParticipant());
				if (mChats.containsKey(participant)) {
					removeChat(participant);
				}
				// Either branch leaves exactly one copy of mMessageListener on the chat; other
				// listeners stay.
				if (chat.getListeners().size() < 1) {
					chat.addMessageListener(mMessageListener);
				} else {
					chat.removeMessageListener(mMessageListener);
					chat.addMessageListener(mMessageListener);
				}

				mChats.put(participant, chat);
				try {
					if (mRoster == null) {
						mRoster = mConnection.getRoster();
					}
					mRoster.createEntry(participant, "", null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!participant.equals(getServerUser())) {
					if (!DB.getInstance(mContext).chatExists(participant)) {
						DB.getInstance(mContext).addChat(participant, "", "");
					}
					mContext.sendBroadcast(new Intent("mobi.ixtevan.foochat.action.NEW_CHAT_RECEIVED").putExtra("participant", participant));
				}
			}
		}

	}

	private class FooMessageListener implements MessageListener {

		@Override
		public void processMessage(Chat chat, Message message) {
			String participant = XmppManager.this.fixParticipant(chat.getParticipant());
			FooMessage fooMessage = new FooMessage(message);

			fooMessage.setMessagestatus(DB.STATUS_DELIVERED);

			PacketExtension extension = message.getExtension("urn:xmpp:receipts");
			if (extension != null) {
				try {
					if (message.getType() == Message.Type.error) {
						// nothing to do
					}
				} catch (Exception e) {

				}
			}

			extension = message.getExtension("http://jabber.org/protocol/chatstates");
			if (extension != null && !extension.getElementName().equals("active")) {
				if (extension.getElementName().equals("composing")) {

					Intent chatReceivedIntent = new Intent();
					chatReceivedIntent.setAction("mobi.ixtevan.foochat.action.COMPOSING");
					chatReceivedIntent.putExtra("participant", participant);
					mContext.sendBroadcast(chatReceivedIntent);
				} else {

					Intent chatReceivedIntent = new Intent();
					chatReceivedIntent.setAction("mobi.ixtevan.foochat.action.PAUSED");
					chatReceivedIntent.putExtra("participant", participant);
					mContext.sendBroadcast(chatReceivedIntent);
				}

			} else {
				if (message.getType() == Message.Type.error) {
					DB.getInstance(mContext).updateMessageStatus(fooMessage.getMessageid(), DB.STATUS_UNSENT);
				} else if (fooMessage.getMessagetype() == 6) {
					// server commands are handled here and not stored
					handleServerCommand(fooMessage);
				} else if (message.getType() == Message.Type.chat) {
					Log.v("XmppDebug", "message exists: " + DB.getInstance(mContext).messageExists(message.getPacketID()) + " and from: " + fixParticipant(message.getFrom()) + " and userJID is: " + S.prefs.getUserID(mContext));
					// A packet ID already stored is dropped, unless the sender's bare JID equals
					// the user's own ID; those are still processed.
					if (DB.getInstance(mContext).messageExists(message.getPacketID())
							&& !fixParticipant(message.getFrom()).equals(S.prefs.getUserID(mContext)))
						return;
					// An unknown sender first gets a chat built from the message's nickname and
					// avatar, so the chat exists before the message is added.
					if (!DB.getInstance(mContext).chatExists(participant)) {
						Bundle data = new Bundle();
						data.putString("participant", participant);
						data.putString("nickname", fooMessage.getNickname());
						data.putString("avatarurl", fooMessage.getAvatarurl());
						addChat(data);
					}
					boolean iscurrentParticipant = Session.get().getCurrentParticipant().equals(participant);

					Log.v("FRUST", "processMessage:2) foo message is: " + fooMessage.getBody() + " is being added to database now ");
					// Read is 1 only when the sender's chat is open.
					fooMessage.setRead(iscurrentParticipant ? 1 : 0);
					DB.getInstance(mContext).addMessage(participant, fooMessage);
					if (Session.get() != null) {
						if (!iscurrentParticipant) {
							if (!participant.equals(getServerUser())) {
								String msgString;
								switch (fooMessage.getMessagetype()) {
								case FooMessage.TYPE_IMAGE:
									msgString = mContext.getResources().getString(R.string.msg_image);
									break;
								case FooMessage.TYPE_VIDEO:
									msgString = mContext.getResources().getString(R.string.msg_video);
									break;
								case FooMessage.TYPE_LOCATION:
									msgString = mContext.getResources().getString(R.string.msg_location);
									break;
								default:
									msgString = fooMessage.getBody();
								}
								// Messages for chats that are not open, except those from the
								// server user, update the local notification.
								S.utils
										.updateLocalNotification(mContext, true);
							}
						} else {
							// For the open chat, the history index is moved on and the receive
							// sound plays instead of a notification.
							Session.get().incrementChatHistoryIndex(participant);
							SoundManager.getInstance(mContext).playSound(SoundManager.SOUNDPOOLSND_RECEIVE);
						}
					}
					sendNewMessageBroadcast(participant);
				}
			}
		}

	}

	private void handleChatCollision() {
	}

	/**
	 * Every roster change rebuilds mContacts from the roster; entry changes broadcast
	 * PRESENCE_INITIALIZED, and presence changes broadcast PRESENCE_CHANGED with the sender's bare
	 * JID.
	 */
	private class FooRosterListener implements RosterListener {
		@Override
		public void entriesAdded(Collection<String> addresses) {
			initContacts();
			Intent intent = new Intent("mobi.ixtevan.foochat.action.PRESENCE_INITIALIZED");
			mContext.sendBroadcast(intent);
		}

		@Override
		public void entriesDeleted(Collection<String> addresses) {
			initContacts();
			Intent intent = new Intent("mobi.ixtevan.foochat.action.PRESENCE_INITIALIZED");
			mContext.sendBroadcast(intent);
		}

		@Override
		public void entriesUpdated(Collection<String> addresses) {
			initContacts();
			Intent intent = new Intent("mobi.ixtevan.foochat.action.PRESENCE_INITIALIZED");
			mContext.sendBroadcast(intent);
		}

		@Override
		public void presenceChanged(Presence presence) {
			initContacts();
			String participant = fixParticipant(presence.getFrom());
			Intent intent = new Intent("mobi.ixtevan.foochat.action.PRESENCE_CHANGED");
			intent.putExtra("participant", participant);
			mContext.sendBroadcast(intent);
		}
	}

	// strips the resource part of a JID
	private String fixParticipant(String participant) {
		// Example: "user@host/phone" becomes "user@host"; a JID with no slash is returned
		// unchanged, and null throws on contains.
		if (participant.contains("/")) {
			participant = participant.split("/")[0];
		}
		return participant;
	}

	/**
	 * User status 1 makes tryToConnect stop retrying, so no reconnect is scheduled after this. The
	 * connection is cleaned up before the service is asked to stop, and the notification opens
	 * RenewSubscriptionActivity.
	 */
	private void unauthorizeUser() {
		S.utils.sendLocalNotification(mContext,
				mContext.getResources().getString(R.string.app_name), mContext.getResources()
						.getString(R.string.errornotauthorized), new Intent(mContext,
						RenewSubscriptionActivity.class), true);
		cleanupConnection();
		S.prefs.setUserStatus(mContext, 1L);
		sendCustomBroadcast("mobi.ixtevan.foochat.action.UNAUTHORIZED");
		mInterface.stopservice();
	}

	/**
	 * Only the "subscribedata" command is acted on; any other command type is ignored. Status 0
	 * undoes the 1 that unauthorizeUser sets.
	 */
	private void handleServerCommand(FooMessage message) {
		if (message.getCommandType().equals("subscribedata")) {
			if (message.deauthorize()) {
				// drop the connection and stop the service
				unauthorizeUser();
			} else {
				S.prefs.setUserStatus(mContext, 0L);
				sendCustomBroadcast("mobi.ixtevan.foochat.action.AUTHORIZED");
			}
		}
	}

	/**
	 * Returns true only when the connection is both connected and authenticated. A connect failure
	 * is checked for SASL problems, broadcasts NOT_CONNECTED and returns false. CONNECTED is
	 * broadcast before login. Missing credentials or a logged-out preference return false with no
	 * broadcast. A login failure broadcasts NOT_LOGGED_IN.
	 */
	private boolean connectAndAuth(XMPPConnection connection) {
		LOG("connect and authenticate called");
		try {
			// try to connect
			connection.connect();
		} catch (Exception e) {
			LOG("connect and authenticate connect fail");
			e.printStackTrace();
			checkConnectionProblem(e);
			sendCustomBroadcast("mobi.ixtevan.foochat.action.NOT_CONNECTED");
			return false;
		}
		LOG("connect and authenticate connect success");
		sendCustomBroadcast("mobi.ixtevan.foochat.action.CONNECTED");
		if (connection.isAuthenticated()) {
			LOG("connect and authenticate is already authenticated");
			return true;// already authenticated
		} else {
			if (username == null || username.length() < 1 || password == null
					|| password.length() < 1 || !S.prefs.isLoggedIn(mContext)) {
				return false;// no credentials or not logged in
			}
			try {
				// Login sends only the local part: "user@host" becomes "user".
				String partialUsername = username.split("@")[0];
				connection.login(partialUsername, password);
			} catch (Exception e) {
				Log.e("XmppAccount", username + " failed to login");
				e.printStackTrace();
				LOG("connect and authenticate logging in failed");
				checkConnectionProblem(e);
				sendCustomBroadcast("mobi.ixtevan.foochat.action.NOT_LOGGED_IN");
				return false;
			}
			LOG("connect and authenticate is logging in success");
			return true;// authentication succeeded
		}
	}

	/**
	 * Registers the chat listener, the ack listener and delivery receipts with auto replies,
	 * removing the receipt listener first so it is added only once. A new ConnectionListener is
	 * made each call; cleanupConnection removes the previous one. Smack's own reconnection is
	 * turned off in createNewConnection, so only the two close callbacks here trigger reconnects.
	 */
	private void addConnectionListeners(XMPPConnection connection) {
		LOG("add connection listeners");
		initChatListener(connection);
		initMessageListener(connection);
		DeliveryReceiptManager.getInstanceFor(connection).enableAutoReceipts();
		DeliveryReceiptManager.getInstanceFor(connection).removeReceiptReceivedListener(mReceiptListener);
		DeliveryReceiptManager.getInstanceFor(connection).addReceiptReceivedListener(mReceiptListener);

		mConnectionListener = new ConnectionListener() {

			@Override
			public void reconnectionSuccessful() {
			}

			@Override
			public void reconnectionFailed(Exception e) {
			}

			@Override
			public void reconnectingIn(int seconds) {
			}

			@Override
			public void connectionClosedOnError(Exception e) {
				e.printStackTrace();
				// don't reconnect if the user has been already
				// logged in elsewhere on the network
				if (e instanceof XMPPException.StreamErrorException) {
					XMPPException.StreamErrorException xmppEx = (XMPPException.StreamErrorException) e;
					StreamError error = xmppEx.getStreamError();
					if (error != null) {
						String reason = error.getCode();

						Log.e("reconnection", "connectionClosedOnError because of this: " + reason);

						if ("conflict".equals(reason)) {
							// stop connecting
							return;
						}
					}
				}
				// Any error other than a "conflict" stream error, including non-stream errors,
				// schedules a reconnect.
				maybeStartReconnect();
			}

			@Override
			public void connectionClosed() {
				// A normal close reconnects only while internet is reported available.
				if (ChatService.isInternetAvailable) {
					maybeStartReconnect();
				}
			}

			@Override
			public void connected(XMPPConnection connection) {
			}

			@Override
			public void authenticated(XMPPConnection connection) {
			}
		};
		connection.addConnectionListener(mConnectionListener);
	}

	/**
	 * Only SASL failures are acted on: "no-credit" unauthorizes the user, while "banned" and
	 * "unsubscribed" post a notification that opens SplashActivity and broadcast LOGGED_OUT. Other
	 * SASL errors and all other exceptions are only logged or ignored.
	 */
	private void checkConnectionProblem(Exception e) {
		if (e instanceof SASLErrorException) {
			SASLErrorException ex = (SASLErrorException) e;
			String error = ex.getSASLFailure().getSASLErrorString();
			if (error.equals("no-credit")) {
				unauthorizeUser();
			} else if (error.equals("banned") || error.equals("unsubscribed")) {
				String errormessage;
				if (error.equals("banned")) {
					errormessage = mContext.getResources().getString(R.string.erroruserbanned);
				} else {
					errormessage = mContext.getResources().getString(R.string.errorunsubscribed);
				}
				S.utils.sendLocalNotification(mContext,
						mContext.getResources().getString(R.string.app_name), errormessage,
						new Intent(mContext, SplashActivity.class), true);
				logoutUser();
			}
			Log.e("XmppDebug", "saslerrorexception occured: " + ex.getSASLFailure().getSASLErrorString());
		}
	}

	/**
	 * Only broadcasts LOGGED_OUT; no connection state is changed here.
	 */
	private void logoutUser() {

		sendCustomBroadcast("mobi.ixtevan.foochat.action.LOGGED_OUT");
	}

	private void changeConnectionStatus(int newstatus) {
		currentstatus = newstatus;
	}

	/**
	 * Takes the domain after the first "@" of the stored user ID, so "user@domain" gives "domain";
	 * an empty, missing or "@"-less ID keeps the built-in default.
	 */
	private String getServiceName() {
		String serviceName = "chat.example";
		if (S.prefs.getUserID(mContext) != null && S.prefs.getUserID(mContext).length() > 0
				&& S.prefs.getUserID(mContext).contains("@")) {
			serviceName = S.prefs.getUserID(mContext).split("@")[1];
		}
		return serviceName;
	}

	/**
	 * Builds a fresh TCP connection with Smack's automatic reconnection off, so reconnects go only
	 * through this class. The keystore depends on the API level, and the debugger follows the
	 * build type. An unknown value in the security-mode property makes valueOf throw. emptyChats
	 * closes chats of the previous connection, so each new connection starts with no chats.
	 */
	private XMPPConnection createNewConnection() throws XMPPException {
		LOG("creating new connection");
		connConfig = new ConnectionConfiguration(getHostUrl(), port, getServiceName());
		connConfig.setReconnectionAllowed(false);
		connConfig.setDebuggerEnabled(BuildConfig.DEBUG);
		// newer devices expose the system certificates as AndroidCAStore,
		// older ones need the BKS truststore file
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			connConfig.setKeystoreType("AndroidCAStore");
			connConfig.setKeystorePath(null);
		} else {
			connConfig.setKeystoreType("BKS");
			String path = System.getProperty("javax.net.ssl.trustStore");
			if (path == null)
				path = System.getProperty("java.home") + File.separator + "etc" + File.separator
						+ "security" + File.separator + "cacerts.bks";
			connConfig.setKeystorePath(path);
		}

		// TLS is required, unless this system property says otherwise (the tests' server offers none)
		connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.valueOf(System.getProperty("foochat.xmpp.security", "required")));
		XMPPConnection connection = new XMPPTCPConnection(connConfig);
		connection.getRoster(); // made before login, so it answers the subscription requests the server hands on at login
		mem = new MessageEventManager(connection);
		emptyChats();
		return connection;
	}

	/**
	 * Writes a verbose log line under the "XmppLog" tag.
	 */
	void LOG(String log) {
		Log.v("XmppLog", log);
	}

    /**
     * Marks the attempt as connecting and broadcasts CONNECTING. A new connection is built when
     * there is none or the current one is still connected; a kept, disconnected connection is
     * reused. On success, chats are rebuilt before the status changes and LOGGED_IN is broadcast,
     * then the session state is set up. Failures are left to tryToConnect.
     */
    public void startConnection() {
		LOG("entered start connection");
        connecting = true;
		changeConnectionStatus(STATUS_CONNECTING);
		XMPPConnection connection;
		sendCustomBroadcast("mobi.ixtevan.foochat.action.CONNECTING");
		if (mConnection == null || mConnection.isConnected()) {
			try {
				connection = createNewConnection();
			} catch (XMPPException e1) {
				e1.printStackTrace();
				// A failed build schedules another attempt through the backoff.
				maybeStartReconnect();
				return;
			}
		} else {
			LOG("startConnection reusing connection");
			connection = mConnection;
		}
        addConnectionListeners(connection);
		if (tryToConnect(connection)) {
			restartChats();
			changeConnectionStatus(STATUS_SUCCESS);
			sendCustomBroadcast("mobi.ixtevan.foochat.action.LOGGED_IN");
			onConnectionEstablished(connection);
		}

    }

	/**
	 * On failure the connection is kept in mConnection so a later startConnection can reuse it. A
	 * retry is scheduled only with non-empty credentials, a logged-in preference and a user status
	 * other than 1; otherwise connecting is cleared and any stored account creation is replayed on
	 * this connection.
	 */
	private boolean tryToConnect(XMPPConnection conn) {
		boolean connected = false;
		boolean isLoggedIn = S.prefs.isLoggedIn(mContext);
		if (!connectAndAuth(conn)) {
			LOG("startConnection connection failure");
			mConnection = conn;
			if (username != null && password != null && username.length() > 0
					&& password.length() > 0 && isLoggedIn
					&& S.prefs.getUserStatus(mContext) != 1L) {
				maybeStartReconnect();
			} else {
				connecting = false;
				if (createUserNow && tempUserData != null) {
					createNewUser(tempUserData);
				}
			}
		} else
			connected = true;
		return connected;
	}

	/**
	 * The ping interval is 20 seconds; mPingListener is registered again because it removes itself
	 * after each failure.
	 */
	private void onConnectionEstablished(XMPPConnection connection) {
		LOG("onConnectionEstablished called");
		mConnection = connection;
		mRoster = mConnection.getRoster();

		mPingManager = PingManager.getInstanceFor(mConnection);
		mPingManager.setPingInterval(20);
		mPingManager.registerPingFailedListener(mPingListener);

		finalConnectionStep();
	}

	/**
	 * The roster is loaded before its listener is added. Then the owner resends, the
	 * unsent-message timer starts, any queued reconnect is cancelled so it cannot tear down this
	 * session, and the retry count and connecting flag reset.
	 */
	private void finalConnectionStep() {
		LOG("finalConnectionStep called");
		initContacts();
		initContactsListener();
		initChats();
		mInterface.resend();
		initResendTimer();
		mReconnectHandler.removeCallbacks(mReconnectRunnable);
		mCurrentRetryCount = 0;
        connecting =false;
	}

	/**
	 * Posted by maybeStartReconnect and removed by cleanupConnection and finalConnectionStep; it
	 * only asks the owner to connect.
	 */
	private final Runnable mReconnectRunnable = new Runnable() {

		@Override
		public void run() {
			LOG("mReconnectRunnable reconnecting");
			mInterface.connect();
		}
	};

	/**
	 * Same lookup as addChat(String): returns the cached chat or null.
	 */
	public Chat getChat(String participant) {
		if (mChats != null) {
			if (mChats.containsKey(participant)) {
				return mChats.get(participant);
			}
		}
		return null;
	}

	private void initChats() {
		if (mChats == null) {
			mChats = new LinkedHashMap<String, Chat>();
		}
	}

	/**
	 * Clears the connecting state, cancels a pending account creation and any queued reconnect,
	 * stops the resend timer, drops chat listeners and the roster reference, and removes the
	 * connection listener. Removing it before disconnecting keeps this close from calling
	 * connectionClosed and scheduling another reconnect.
	 */
	private void cleanupConnection() {
		LOG("cleanup connection called");
		connecting = false;
		changeConnectionStatus(STATUS_ERROR);
		sendCustomBroadcast("mobi.ixtevan.foochat.action.ERROR_CONNECTING");
		if (createUserNow) {
			createUserNow = false;
			sendCustomBroadcast("mobi.ixtevan.foochat.action.USER_NOT_CREATED");
		}
		mReconnectHandler.removeCallbacks(mReconnectRunnable);
		if (resendTimer != null) {
			resendTimer.cancel();
			resendTimer = null;
			resendTask = null;
		}
		initChats();
		if (resendTimer != null) {
			resendTimer.cancel();
			resendTask.cancel();
			resendTimer = null;
			resendTask = null;
		}
		if (mChatManager != null) {
			for (ChatManagerListener listener : mChatManager.getChatListeners()) {
				mChatManager.removeChatListener(listener);
			}
			mChatManager = null;
		}
		if (mRoster != null) {
			mRoster = null;
		}
		if (mConnection != null) {
			if (mConnectionListener != null) {
				mConnection.removeConnectionListener(mConnectionListener);
			}
			if (mConnection.isConnected()) {
				LOG("cleanup connection is connected");
				// The disconnect runs on a daemon thread and is waited for at most DISCON_TIMEOUT,
				// so a stuck disconnect cannot block the caller longer than that; mConnection is
				// dropped only when the wait is interrupted.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							disconnect();
						} catch (Exception e) {
						}
					}
				}, "xmpp-disconnector");
				t.setDaemon(true);
				t.start();
				try {
					t.join(DISCON_TIMEOUT);
				} catch (InterruptedException e) {
					mConnection = null;
				}
			} else {
				LOG("cleanup connection is not connected");
			}
		}
		mConnectionListener = null;

	}

	/**
	 * Needs mConnection to be set; a NotConnectedException is only printed.
	 */
	public void disconnect() {
		try {
			LOG("disconnect connection called");
			mConnection.disconnect();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the live map, which is null until initChats first runs.
	 */
	public LinkedHashMap<String, Chat> getChats() {
		return mChats;
	}

	/**
	 * Returns the live map, which is null until initContacts first runs.
	 */
	public HashMap<String, FooContact> getContacts() {
		return mContacts;
	}

	public XMPPConnection getConnection() {
		return mConnection;
	}

	/**
	 * With no connection object, both this and isAuthenticated return false.
	 */
	public boolean isConnected() {
		return (mConnection == null) ? false : mConnection.isConnected();
	}

	public boolean isAuthenticated() {
		return (mConnection == null) ? false : mConnection.isAuthenticated();
	}

	/**
	 * A normal receipt marks the message received for the sender's bare JID; an error receipt
	 * marks the message named in it unsent. Both broadcast MESSAGE_RECEIVED so the status updates.
	 */
	private ReceiptReceivedListener mReceiptListener = new ReceiptReceivedListener() {

		@Override
		public void onReceiptReceived(Packet packet, String receiptid) {
			String participant = fixParticipant(packet.getFrom());
			Message message = (Message) packet;
			if (message.getType() != Message.Type.error) {
				DB.getInstance(mContext).updateMessageReceived(participant, receiptid);
			} else {
				FooMessage fooMessage = new FooMessage(message);
				DB.getInstance(mContext).updateMessageStatus(fooMessage.getMessageid(), DB.STATUS_UNSENT);
			}
			sendNewMessageBroadcast(participant);
		}
	};

	/**
	 * Blocks the calling thread, polling once a second until the transfer is done; the outcome is
	 * only printed. A SmackException from sendFile returns at once.
	 */
	public void fileShare(String filenameWithPath, String participant) {
		FileTransferManager manager = new FileTransferManager(mConnection);
		// Create the outgoing file transfer

		OutgoingFileTransfer transfer = manager.createOutgoingFileTransfer(participant);
		// Send the file
		File file = new File(filenameWithPath);
		try {
			transfer.sendFile(file, "test_file");
		} catch (SmackException e1) {
			e1.printStackTrace();
			return;
		}
		while (!transfer.isDone()) {
			if (transfer.getStatus().equals(FileTransfer.Status.error)) {
				System.out.println("ERROR!!!" + transfer.getError());
			} else if (transfer.getStatus().equals(FileTransfer.Status.cancelled)
					|| transfer.getStatus().equals(FileTransfer.Status.refused)) {
				System.out.println("Cancelled!!! " + transfer.getError());
			}
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (transfer.getStatus().equals(FileTransfer.Status.refused)
				|| transfer.getStatus().equals(FileTransfer.Status.error)
				|| transfer.getStatus().equals(FileTransfer.Status.cancelled)) {
			System.out.println("refused cancelled error " + transfer.getError());
		} else {
			System.out.println("Success");
		}

	}

	/**
	 * Registers a listener on a new FileTransferManager that accepts every offer on its own
	 * thread. Each file is saved under DCIM/Camera on external storage, and the wait polls once a
	 * second, logging errors.
	 */
	public void fileRecieve() {
		FileTransferManager manager = new FileTransferManager(mConnection);

		// Create the listener
		manager.addFileTransferListener(new FileTransferListener() {

			@Override
			public void fileTransferRequest(FileTransferRequest request) {

				// accept the offer and store the file on a background thread
				new Thread() {
					@Override
					public void run() {
						IncomingFileTransfer transfer = request.accept();
						File mf = Environment.getExternalStorageDirectory();
						File dir = new File(mf.getAbsoluteFile() + "/DCIM/Camera/");

						try {
							// Only the last path element of the offered name is kept, and a name
							// that resolves outside the target directory cancels the transfer.
							File file = new File(dir, new File(transfer.getFileName()).getName());
							if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
								transfer.cancel();
								return;
							}
							transfer.recieveFile(file);
							while (!transfer.isDone()) {
								try {
									Thread.sleep(1000L);
								} catch (Exception e) {
									Log.e("", e.getMessage());
								}
								if (transfer.getStatus().equals(FileTransfer.Status.error)) {
									Log.e("ERROR!!! ", "" + transfer.getError());
								}
								if (transfer.getException() != null) {
									transfer.getException().printStackTrace();
								}
							}
						} catch (Exception e) {
							Log.e("", e.getMessage());
						}
					}
				}.start();
			}
		});
	}

	/**
	 * Sends only with a connected, authenticated connection: available presence, empty status,
	 * priority 0, mode away.
	 */
	public void sendAwayStatus() {
		if (mConnection != null && mConnection.isAuthenticated() && mConnection.isConnected()) {
			try {
				mConnection.sendPacket(new Presence(Presence.Type.available, "", 0,
						Presence.Mode.away));
			} catch (SmackException.NotConnectedException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Same checks as sendAwayStatus, but with mode available.
	 */
	public void sendOnlineStatus() {
		if (mConnection != null && mConnection.isAuthenticated() && mConnection.isConnected()) {

			try {
				mConnection.sendPacket(new Presence(Presence.Type.available, "", 0,
						Presence.Mode.available));
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * index stays -1 when no item matches; allowed is the matched item's allow flag.
	 */
	private class ExistsResult {
		public boolean allowed = false;
		public int index = -1;
	}

	/**
	 * Returns the first item whose value equals the participant.
	 */
	private ExistsResult existsInList(List<PrivacyItem> privacyItems, String participant) {
		ExistsResult result = new ExistsResult();
		for (int i = 0; i < privacyItems.size(); i++) {
			PrivacyItem item = privacyItems.get(i);
			if (item.getValue().equals(participant)) {
				result.index = i;
				result.allowed = item.isAllow();
				break;
			}
		}
		return result;
	}

	/**
	 * Removes the item at index and appends an allow item for the participant, ordered one past
	 * the last remaining item (last order 4 gives 5, an empty list gives 1). The whole list is
	 * then pushed and the unBlockUser call is made. Any failure returns false.
	 */
	public boolean unblockUser(String participant, int index) {
		PrivacyListManager privacyManager = PrivacyListManager.getInstanceFor(mConnection);
		List<PrivacyItem> privacyItems;
		boolean success = false;
		try {
			PrivacyList list = privacyManager.getPrivacyList(listName);
			privacyItems = list.getItems();
			privacyItems.remove(index);
			int order;
			if (privacyItems.size() > 0) {
				order = privacyItems.get(privacyItems.size() - 1).getOrder() + 1;
			} else {
				order = 1;
			}
			PrivacyItem newitem = new PrivacyItem(PrivacyItem.Type.jid, participant, true, order);
			privacyItems.add(newitem);
			privacyManager.updatePrivacyList(listName, privacyItems);
			DB.getInstance(mContext).unBlockUser(participant);
			success = true;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return success;
	}

	/**
	 * Needs a connected, authenticated connection. A participant already denied is unblocked
	 * instead, so repeated calls toggle the block. An allow item is replaced by a deny item
	 * appended one past the last order. If loading or updating the list throws, the list is
	 * created with the new item and made active and default. The participant's chat is closed and
	 * removed on success.
	 */
	public boolean blockUser(String participant) {
		boolean success;
		if (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated()) {
			int order = 1;
			PrivacyListManager privacyManager = PrivacyListManager.getInstanceFor(mConnection);
			List<PrivacyItem> privacyItems;
			PrivacyItem item = new PrivacyItem(PrivacyItem.Type.jid, participant, false, order);
			privacyItems = new Vector<PrivacyItem>();
			try {
				PrivacyList list = privacyManager.getPrivacyList(listName);
				privacyItems = list.getItems();
				// check if it's not existing, or it was unblocked and we
				// need to remove it
				ExistsResult result = existsInList(privacyItems, participant);
				if (result.index != -1) {
					if (!result.allowed) {
						return unblockUser(participant, result.index);
					} else {
						// user is not blocked, need to remember to remove
						// it from list
						privacyItems.remove(result.index);
					}
				}
				// add user to block list
				if (privacyItems.size() > 0) {
					order = privacyItems.get(privacyItems.size() - 1).getOrder() + 1;
				} else {
					order = 1;
				}
				item = new PrivacyItem(PrivacyItem.Type.jid, participant, false, order);
				privacyItems.add(item);
				privacyManager.updatePrivacyList(listName, privacyItems);
				if (mChats.containsKey(participant)) {
					removeChat(participant);
				}
				DB.getInstance(mContext).blockUser(participant);
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
				try {
					// the privacy list could not be loaded, so create it
					privacyItems.add(item);
					privacyManager.createPrivacyList(listName, privacyItems);
					privacyManager.setActiveListName(listName);
					privacyManager.setDefaultListName(listName);
					if (mChats.containsKey(participant)) {
						removeChat(participant);
					}
					DB.getInstance(mContext).blockUser(participant);
					success = true;
				} catch (Exception e1) {
					e1.printStackTrace();
					success = false;
				}
			}
		} else {
			success = false;
		}
		return success;
	}

	/**
	 * The participant must be in mChats, since the result of get is closed directly.
	 */
	private void removeChat(String participant) {
		LOG("removeChat participant: " + participant);
		mChats.get(participant).close();
		mChats.remove(participant);
	}

	/**
	 * Polls the room one second at a time until terminate clears the volatile flag. Each message's
	 * nickname is taken after "room/" in its sender JID. Own messages already stored are skipped,
	 * and new own messages are stored as sent. Every stored message plays the receive sound and
	 * broadcasts GROUP_MESSAGE_RECEIVED with the room id.
	 */
	private class GroupChatThread extends Thread {
		private volatile boolean isRunning = true;
		private MultiUserChat muc;

		public GroupChatThread(MultiUserChat muc) {
			this.muc = muc;
		}

		public void terminate() {
			isRunning = false;
		}

		@Override
		public void run() {
			super.run();

			String roomID = muc.getRoom();
			while (isRunning) {
				// waits a second at a time, so a terminated thread ends without a message of its room
				Message m = muc.nextMessage(1000);
				if (m == null)
					continue;
				String participant;
				try {
					// Example: room "r@conf" and sender "r@conf/bob" give "bob"; a sender shorter
					// than the room prefix throws and the message is skipped.
					participant = m.getFrom().substring(roomID.length() + 1);
				} catch (IndexOutOfBoundsException ex) {
					continue;
				}
				FooMessage fooMessage = new FooMessage(m);
				// skip own messages that are already stored
				if (DB.getInstance(mContext).groupMessageExists(fooMessage.getMessageid()) && participant.equalsIgnoreCase(S.prefs.getUsername(mContext)))
					continue;
				if (participant.equalsIgnoreCase(S.prefs.getUsername(mContext)))
					fooMessage.setMessagestatus(DB.STATUS_SENT);
				fooMessage.setFrom(participant);
				fooMessage.setNickname(participant);
				DB.getInstance(mContext).addGroupMessage(roomID, participant, fooMessage);
				// Notify user of a message sent to group
				SoundManager.getInstance(mContext).playSound(SoundManager.SOUNDPOOLSND_RECEIVE);
				sendNewGroupMessageBroadcast(roomID);
			}
		}
	}

}
