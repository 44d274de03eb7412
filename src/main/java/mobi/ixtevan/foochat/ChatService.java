/*
 * Runs the chat connection in an Android service, sending all network work through one background
 * handler thread. Most public methods put their arguments in a Bundle and post a Message whose
 * arg2 names the operation. ServiceHandler then calls the matching XmppManager method, in posting
 * order. Outgoing messages are written to DB and announced to the UI before their send is queued.
 * A connectivity receiver starts the first connect or a reconnect. A local receiver turns upload
 * and download results and presence requests into DB updates, sends and status changes.
 */
package mobi.ixtevan.foochat;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.LinkedHashMap;

import mobi.ixtevan.foochat.comm.XmppManager;
import mobi.ixtevan.foochat.comm.json.ImageUploadHandler;
import mobi.ixtevan.foochat.objects.FooContact;
import mobi.ixtevan.foochat.objects.FooMessage;
import mobi.ixtevan.foochat.utils.DB;
import mobi.ixtevan.foochat.utils.S;
import mobi.jalviza.imageuploader.ImageUploadEngine;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPConnection;

public class ChatService extends Service implements XmppManager.ConnectionInterface {

	public static final String INTENT_PICTURE_UPLOADED = "mobi.ixtevan.android.mistatus.PICTURE_UPLOAD_ENDED";
	public static final int SERVICE_ID = -1869574000;

	/**
	 * Operation codes carried in Message.arg2 and switched on in ServiceHandler; arg1 carries
	 * startId, but the handler never reads it.
	 */
	private static final int CONNECT = 0;
	private static final int INIT_CHAT_LISTENER = 1;
	private static final int SEND_MESSAGE = 2;
	private static final int INIT_CONTACTS_LISTENER = 3;
	private static final int ADD_CHAT = 4;
	private static final int CREATE_NEW_USER = 5;
	private static final int JOIN_GROUP_CHAT = 6;
	private static final int SEND_GROUP_MESSAGE = 7;
	/**
	 * Starts true, so it reads as available until the first connectivity broadcast sets it from
	 * the active network.
	 */
	public static boolean isInternetAvailable = true;

	/**
	 * Set in onCreate and cleared in onDestroy; sendGroupMessage also uses it as the Context for
	 * reading the username.
	 */
	private static ChatService instance = null;

	/**
	 * Static and replaced on every onCreate, so getServiceLooper returns the looper of the most
	 * recently created service thread.
	 */
	private static Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	private XmppManager mConnectionManager;

	public static boolean serviceStarted = false;
	/**
	 * Latest id from onStartCommand, copied into each posted Message; it stays 0 if the service
	 * was only bound, never started.
	 */
	private int startId;

	/**
	 * Makes the first broadcast that reports a network do a full connect with stored credentials;
	 * later ones only try a reconnect.
	 */
	private boolean firstLaunch = true;

	BroadcastReceiver mInternetReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// need to manually check if the connection is available now
			Log.v("server", "Broadcast event received in chat service: "
					+ intent.getAction());

			if (intent.getAction().equalsIgnoreCase(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				// A null active network counts as offline, and so does one that is neither
				// connected nor connecting.
				isInternetAvailable = activeNetwork != null
						&& activeNetwork.isConnectedOrConnecting();

				if (isInternetAvailable) {
					// The return skips the reconnect check, since connect() has just queued a
					// fresh connection.
					if (firstLaunch) {
						firstLaunch = false;
						connect();
						return;
					}
					Log.v("reconnection",
							"-ChatService: CONNECTIVITY_ACTION called + isConnected true -> mConnectionManager.forceStartReconnect()");
					// Reconnects only when the manager is neither connected nor authenticated, so
					// a live session is left alone.
					if (!mConnectionManager.isConnected()
							&& !mConnectionManager.isAuthenticated())
						mConnectionManager.forceStartReconnect();
				}
			}
		}
	};

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Registered through LocalBroadcastManager, so only broadcasts sent inside this app
			// process reach it.
			String action = intent.getAction();
			// Profile photos are uploaded with no message id; only chat uploads are its business.
			if (action.equalsIgnoreCase("mobi.ixtevan.foochat.action.UPLOAD_RESULT")
					&& !TextUtils.isEmpty(intent.getStringExtra("messageid"))) {

				// A parse exception is only printed; isSuccessfull then decides the outcome, so a
				// bad reply falls into the failure branch.
				ImageUploadHandler hand = new ImageUploadHandler(
						getApplicationContext());
				String result = intent
						.getStringExtra("reply");
				String messageid = intent
						.getStringExtra("messageid");
				String participant = intent
						.getStringExtra("participant");
				boolean isGroupChat = intent.getBooleanExtra(
						"groupchat", false);
				// Without a mediatype extra the upload is treated as an image.
				int mediatype = intent.getIntExtra(
						"mediatype",
						ImageUploadEngine.TYPE_IMAGE);
				try {
					Log.v("messages", result);
					hand.parse(result);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Both the activity result and the parsed reply must report success; otherwise the
				// row is marked upload-failed and the UI is refreshed.
				if (intent.getIntExtra("result", 0) == Activity.RESULT_OK
						&& hand.isSuccessfull()) {

					// A successful reply with no image sends nothing and leaves the message status
					// unchanged.
					if (hand.image != null) {
						// Only one-to-one rows get the thumbnail and full link stored here; group
						// rows are not updated.
						if (!isGroupChat)
							DB.getInstance(getApplicationContext()).updateMessageExtras(messageid,
									hand.image.getThumblink(), hand.image.getLink());
						// send the uploaded media's links to the participant
						if (mediatype == ImageUploadEngine.TYPE_IMAGE) {
							Log.v("messages",
									"sending image with message id: "
											+ messageid + " and link "
											+ hand.image.getLink());
							if (isGroupChat)
								sendGroupImage(participant, "", messageid,
										hand.image.getThumblink(),
										hand.image.getLink());
							else
								sendImage(participant, "", messageid,
										hand.image.getThumblink(),
										hand.image.getLink());
						} else if (mediatype == ImageUploadEngine.TYPE_VIDEO) {
							Log.v("messages",
									"sending video with thumbnaillink: "
											+ hand.image.getThumblink());
							if (isGroupChat)
								sendGroupVideo(participant, "", messageid,
										hand.image.getThumblink(),
										hand.image.getLink());
							else
								sendVideo(participant, "", messageid,
										hand.image.getThumblink(),
										hand.image.getLink());
						}
					}
				} else {
					Toast.makeText(getApplicationContext(), "upload failed",
							Toast.LENGTH_SHORT).show();
					if (isGroupChat)
						DB.getInstance(getApplicationContext())
								.updateGroupMessageStatus(
										messageid,
										DB.STATUS_UPLOAD_FAILED);
					else
						DB.getInstance(getApplicationContext())
								.updateMessageStatus(
										messageid,
										DB.STATUS_UPLOAD_FAILED);

					// update the ui
					if (isGroupChat)
						mConnectionManager
								.sendNewGroupMessageBroadcast(participant);
					else
						mConnectionManager.sendNewMessageBroadcast(participant);
				}
			} else if (action
					.equalsIgnoreCase("mobi.ixtevan.foochat.action.DOWNLOAD_RESULT")) {
				boolean failed = intent.getBooleanExtra(
						"failed", false);
				String messageid = intent
						.getStringExtra("messageid");
				String localpath = intent
						.getStringExtra("path");
				String participant = intent
						.getStringExtra("participant");

				// Updates the row by message id, setting the download-failed status or recording
				// the local file path; the refresh broadcast goes out either way.
				if (failed)
					DB.getInstance(getApplicationContext())
							.updateMessageStatus(messageid,
									DB.STATUS_DOWNLOAD_FAILED);
				else
					DB.getInstance(getApplicationContext())
							.updateImageDownloaded(messageid, localpath);

				// tell the ui to update
				mConnectionManager.sendNewMessageBroadcast(participant);
			} else if (action.equalsIgnoreCase("mobi.ixtevan.foochat.action.SET_STATUS_AWAY")) {
				// Checked because onDestroy sets the manager to null.
				if (mConnectionManager != null)
					mConnectionManager.sendAwayStatus();
			} else if (action.equalsIgnoreCase("mobi.ixtevan.foochat.action.SET_STATUS_ONLINE")) {
				if (mConnectionManager != null)
					mConnectionManager.sendOnlineStatus();
			}

		}
	};

	private IBinder mBinder = new ChatBinder();
	/**
	 * Returned from onUnbind; true asks the system to call onRebind when clients bind again.
	 */
	private boolean mAllowRebind = true;

	public class ChatBinder extends Binder {
		public ChatService getService() {
			return ChatService.this;
		}
	}

	public static boolean isInstanceCreated() {
		return instance != null;
	}

	public static Looper getServiceLooper() {
		return mServiceLooper;
	}

	@Override
	public ComponentName startService(Intent service) {
		Log.v("chatservice", "start service inside service has been called");
		return super.startService(service);
	}

	@Override
	public void onCreate() {
		Log.v("chatservice", "created service");
		serviceStarted = true;
		Log.v("chatservice", "service started : " + serviceStarted);
		// stopSelf only asks for the stop; setup below still runs, and onDestroy follows later.
		if (S.prefs.isLoggedIn(getApplicationContext())
				&& S.prefs.getUserStatus(getApplicationContext()) == 1L)
			stopSelf();

		instance = this;

		// Background thread whose looper handles queued operations one at a time, keeping network
		// calls off the main thread.
		HandlerThread thread = new HandlerThread("ServiceStartArguments",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		// The service is passed as ConnectionInterface, so the manager can call back connect,
		// resend and stopservice.
		mConnectionManager = new XmppManager(getApplicationContext(), this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("mobi.ixtevan.foochat.action.UPLOAD_RESULT");
		filter.addAction("mobi.ixtevan.foochat.action.DOWNLOAD_RESULT");
		filter.addAction("mobi.ixtevan.foochat.action.SET_STATUS_AWAY");
		filter.addAction("mobi.ixtevan.foochat.action.SET_STATUS_ONLINE");

		IntentFilter connectionfilter = new IntentFilter();
		connectionfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Connectivity is a system broadcast, so it is registered on the context; the app's own
		// actions use the local manager. Both are unregistered in onDestroy.
		registerReceiver(mInternetReceiver, connectionfilter);

		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(mReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v("chatservice",
				"onStartCommand inside service has been called");
		this.startId = startId;
		Log.v("chatservice", "Service started " + startId + ":" + flags
				+ " username: " + mConnectionManager.username);

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Credentials are set on the caller's thread before CONNECT is posted; startConnection reads
	 * them later on the handler thread.
	 */
	public void connect(String username, String password) {
		mConnectionManager.username = username;
		mConnectionManager.password = password;

		Log.v("chatdev", "I'm trying to log in right now.");

		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		msg.arg2 = CONNECT;
		mServiceHandler.sendMessage(msg);

	}

	/**
	 * At run time the handler skips this unless a connection object exists, so posting it before
	 * connecting does nothing.
	 */
	public void initChatListener() {
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		msg.arg2 = INIT_CHAT_LISTENER;
		mServiceHandler.sendMessage(msg);
	}

	public void addChat(String participant, int usertype) {
		addChat(participant, "", "", usertype);
	}

	public void addChat(String participant) {
		addChat(participant, DB.USER_NORMAL);
	}

	/**
	 * Unlike the addChat overloads, this calls the manager directly on the caller's thread and
	 * returns its Chat.
	 */
	public Chat getChat(String participant) {
		// init a new chat instance with participant
		return mConnectionManager.addChat(participant);
	}

	/**
	 * The handler hands this Bundle unchanged to the manager's addChat; the Bundle keys must match
	 * what it reads.
	 */
	public void addChat(String participant, String nickname, String avatarurl,
			int usertype) {
		Log.v("chatdev", "1 - chat with participant " + participant);
		Log.v("chatdev", "     . nickname is " + nickname);
		Log.v("chatdev", "     . avatarurl is " + avatarurl);
		Message msg = mServiceHandler.obtainMessage();
		Bundle args = new Bundle();
		args.putString("participant", participant);
		args.putString("nickname", nickname);
		args.putString("avatarurl", avatarurl);
		args.putInt("usertype", usertype);
		msg.arg1 = startId;
		msg.arg2 = ADD_CHAT;
		msg.setData(args);
		Log.v("chatdev", "there is a new chat here man");
		mServiceHandler.sendMessage(msg);
	}

	public void joinGroupChat(String groupID) {
		Message msg = mServiceHandler.obtainMessage();
		Bundle args = new Bundle();
		args.putString("groupid", groupID);
		msg.arg1 = startId;
		msg.arg2 = JOIN_GROUP_CHAT;
		msg.setData(args);
		mServiceHandler.sendMessage(msg);
	}

	public void createNewUser(String username, String password,
			HashMap<String, String> attributes) {
		Message msg = mServiceHandler.obtainMessage();
		Bundle args = new Bundle();
		args.putString("username", username);
		args.putString("password", password);
		args.putSerializable("attributes", attributes);
		msg.arg1 = startId;
		msg.arg2 = CREATE_NEW_USER;
		msg.setData(args);
		mServiceHandler.sendMessage(msg);
	}

	/**
	 * With no current group chat nothing happens: no row, no broadcast, no send. A stored row
	 * starts as STATUS_UNSENT, and the sender is the username, not the user ID used for one-to-one
	 * messages.
	 */
	public void sendGroupMessage(String roomid, String message, boolean dbstore,
			String messageid, int messagetype, String extra1, String extra2) {
		if (mConnectionManager.currentGroupChat != null) {
			org.jivesoftware.smack.packet.Message newMessage = new org.jivesoftware.smack.packet.Message();
			newMessage.setBody(message);
			newMessage.setTo(roomid);

			FooMessage fooMessage = new FooMessage(newMessage);
			fooMessage.setFrom(S.prefs.getUsername(instance));
			fooMessage.setTo(roomid);
			fooMessage.setMessagetype(messagetype);
			fooMessage.setMessagestatus(DB.STATUS_UNSENT);
			fooMessage.setExtra1(extra1);
			fooMessage.setExtra2(extra2);

			// With dbstore the caller's messageid is replaced by the new row id; otherwise the
			// given id, such as an upload's, is sent.
			if (dbstore) {
				String tempmssageid = String.valueOf(DB
						.getInstance(getApplicationContext())
						.addGroupMessage(
								roomid,
								S.prefs.getUsername(instance),
								fooMessage));
				messageid = tempmssageid;

				Log.v("messages",
						"3 - added a new message and its id is: "
								+ tempmssageid);
			}

			// broadcast to ui
			mConnectionManager.sendNewGroupMessageBroadcast(roomid);
			Log.v("messages", "5 - sending broacast of message " + message
					+ " of type " + messagetype);

			Message msg = mServiceHandler.obtainMessage();
			Bundle args = new Bundle();
			args.putString("participant", roomid);
			args.putString("message", message);
			args.putBoolean("store", dbstore);
			args.putString("messageid", messageid);
			args.putInt("messagetype", messagetype);
			args.putString("extra1", extra1);
			args.putString("extra2", extra2);
			msg.arg1 = startId;
			msg.arg2 = SEND_GROUP_MESSAGE;
			msg.setData(args);
			mServiceHandler.sendMessage(msg);
		}
	}

	/**
	 * Stores the message as to-be-sent and read, refreshes the UI, then queues the network send.
	 * Example: sendMessage(p, "hi") stores a row, say id 42, and the queued Bundle carries
	 * messageid "42".
	 */
	public void sendMessage(String participant, String message, boolean dbstore,
			String messageid, int messagetype, String extra1, String extra2) {
		org.jivesoftware.smack.packet.Message newMessage = new org.jivesoftware.smack.packet.Message();
		newMessage.setBody(message);
		newMessage.setTo(participant);

		FooMessage fooMessage = new FooMessage(newMessage);
		fooMessage.setFrom(S.prefs
				.getUserID(getApplicationContext()));
		fooMessage.setTo(participant);
		fooMessage.setMessagetype(messagetype);
		fooMessage.setMessagestatus(DB.STATUS_TOBESENT);
		fooMessage.setExtra1(extra1);
		fooMessage.setExtra2(extra2);
		fooMessage.setRead(1);

		if (dbstore) {
			// The participant's history index is raised only when a new row is added.
			Session.get().incrementChatHistoryIndex(participant);
			String tempmssageid = String.valueOf(DB
					.getInstance(getApplicationContext()).addMessage(
							participant, fooMessage));
			messageid = tempmssageid;

			Log.v("messages", "3 - added a new message and its id is: "
					+ tempmssageid);
		}

		// broadcast to ui
		mConnectionManager.sendNewMessageBroadcast(participant);
		Log.v("messages", "5 - sending broacast of message " + message
				+ " of type " + messagetype);

		Message msg = mServiceHandler.obtainMessage();
		Bundle args = new Bundle();
		args.putString("participant", participant);
		args.putString("message", message);
		args.putBoolean("store", dbstore);
		args.putString("messageid", messageid);
		args.putInt("messagetype", messagetype);
		args.putString("extra1", extra1);
		args.putString("extra2", extra2);
		msg.arg1 = startId;
		msg.arg2 = SEND_MESSAGE;
		msg.setData(args);
		mServiceHandler.sendMessage(msg);
	}

	public void sendMessage(String participant, String message) {
		Log.v("messages", "2 - trying to send broadcast " + message);
		sendMessage(participant, message, true, "", FooMessage.TYPE_TEXT,
				"", "");
	}

	/**
	 * Media sends reuse the upload's row (dbstore false); extra1 holds the thumbnail link and
	 * extra2 the full link.
	 */
	public void sendImage(String participant, String localurl,
			String messageid, String thumbnail, String url) {
		sendMessage(participant, localurl, false, messageid,
				FooMessage.TYPE_IMAGE, thumbnail, url);
	}

	public void sendGroupImage(String participant, String localurl,
			String messageid, String thumbnail, String url) {
		sendGroupMessage(participant, localurl, false, messageid,
				FooMessage.TYPE_IMAGE, thumbnail, url);
	}

	public void sendGroupVideo(String participant, String localurl,
			String messageid, String thumbnail, String url) {
		sendGroupMessage(participant, localurl, false, messageid,
				FooMessage.TYPE_VIDEO, thumbnail, url);
	}

	public void sendVideo(String participant, String localurl,
			String messageid, String thumbnail, String url) {
		sendMessage(participant, localurl, false, messageid,
				FooMessage.TYPE_VIDEO, thumbnail, url);
	}

	/**
	 * Stored as a new row with an empty body; latitude goes in extra1 and longitude in extra2.
	 */
	public void sendLocation(String participant, String lat, String lng) {
		sendMessage(participant, "", true, "", FooMessage.TYPE_LOCATION,
				lat, lng);
	}

	/**
	 * Runs on the caller's thread. Each unsent row is sent again with dbstore false and its own
	 * _id, so no duplicate row is created.
	 */
	public void resendOfflineMessages() {
		Cursor cur = DB.getInstance(getApplicationContext())
				.getUnsentMessages();
		if (cur.moveToFirst()) {
			Log.v("messages",
					"resendOfflineMessages called " + cur.getCount());
			do {
				String serverid = cur.getString(cur
						.getColumnIndex("SERVER_MESSAGE_ID"));

				// keep updating the send time
				Session.get().addToSendTimes(serverid,
						System.currentTimeMillis());

				// resend message; a photo or video goes by its links, as on its first send
				int type = cur.getInt(cur.getColumnIndex("MESSAGE_TYPE"));
				sendMessage(
						cur.getString(cur.getColumnIndex("PARTICIPANT")),
						type == FooMessage.TYPE_IMAGE || type == FooMessage.TYPE_VIDEO ? "" : cur.getString(cur.getColumnIndex("MESSAGE")),
						false,
						cur.getString(cur.getColumnIndex("_id")),
						type,
						cur.getString(cur.getColumnIndex("EXTRA1")),
						cur.getString(cur.getColumnIndex("EXTRA2")));
				Log.v("messages",
						"resending message: " + cur.getString(2));
			} while (cur.moveToNext());
		}

		// Reached on an empty result too, so the cursor is always closed.
		cur.close();
	}

	public void checkIfAppInForeground() {
		// Sends away presence only when the App reports it is in the background; otherwise nothing
		// is sent.
		if (((App) getApplication()).isInBackground && mConnectionManager != null)
			mConnectionManager.sendAwayStatus();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return mAllowRebind;
	}

	@Override
	public void onDestroy() {

		instance = null;
		Log.v("chatservice", "Service destroyed!!! " + startId);

		unregisterReceiver(mInternetReceiver);

		LocalBroadcastManager.getInstance(getApplicationContext())
				.unregisterReceiver(mReceiver);
		// Disconnects only when a connection object exists.
		if (mConnectionManager.getConnection() != null)
			mConnectionManager.disconnect();
		// After this, only code that checks for null can use the manager, such as the presence
		// branches and connect().
		mConnectionManager = null;
		// work still queued for the manager is dropped, and the thread ends
		mServiceHandler.getLooper().quit();

		serviceStarted = false;
		Log.v("chatservice", "service started : " + serviceStarted);
		super.onDestroy();
	}

	public boolean isConnected() {
		// Connected alone is not enough; the session must also be authenticated.
		return mConnectionManager.isConnected()
				&& mConnectionManager.isAuthenticated();
	}

	public XMPPConnection getConnection() {
		return mConnectionManager.getConnection();
	}

	public XmppManager getConnectionManager() {
		return mConnectionManager;
	}

	public HashMap<String, FooContact> getContacts() {
		return mConnectionManager.getContacts();
	}

	public LinkedHashMap<String, Chat> getChats() {
		return mConnectionManager.getChats();
	}

	/**
	 * Runs on the background looper; arg2 values that match no case are ignored.
	 */
	private final class ServiceHandler extends Handler {

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			int operationType = msg.arg2;

			switch (operationType) {
			case INIT_CHAT_LISTENER:
				if (mConnectionManager.getConnection() != null)
					mConnectionManager.initChatListener(mConnectionManager.getConnection());
				break;
			case CONNECT:
				Log.v("reconnection",
						"-ChatService: CONNECT called -> mConnectionManager.startConnection()");
				mConnectionManager.startConnection();
				break;
			case SEND_MESSAGE:
				Log.v("chatservice", "send message called");
				mConnectionManager.sendMessage(msg.getData());
				break;
			case ADD_CHAT:
				mConnectionManager.addChat(msg.getData());
				break;
			case CREATE_NEW_USER:
				mConnectionManager.createNewUser(msg.getData());
				break;
			case JOIN_GROUP_CHAT:
				mConnectionManager.joinGroupChat(msg.getData());
				break;
			case SEND_GROUP_MESSAGE:
				mConnectionManager.sendGroupMessage(msg.getData());
				break;
			}
		}
	}

	@Override
	public void resend() {
		checkIfAppInForeground();
		resendOfflineMessages();
	}

	@Override
	public void connect() {
		// Skipped when the stored user status is 1 or after onDestroy has cleared the manager.
		// Example: an empty username falls back to the stored user ID and password.
		if (S.prefs.getUserStatus(getApplicationContext()) != 1L
				&& mConnectionManager != null) {

			// fall back to the stored credentials when none were set
			if (mConnectionManager.username == null
					|| mConnectionManager.username.length() < 1) {
				mConnectionManager.username = S.prefs
						.getUserID(getApplicationContext());
				mConnectionManager.password = S.prefs
						.getPassword(getApplicationContext());
			}

			connect(mConnectionManager.username, mConnectionManager.password);

		}
	}

	@Override
	public void stopservice() {
		Log.v("chatservice", "stop service has been called");
		stopSelf();
	}
}
