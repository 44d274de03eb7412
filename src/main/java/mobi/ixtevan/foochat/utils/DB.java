/*
 * Keeps the app's local SQLite store of one-to-one chats, chat messages, groups, group messages
 * and a media table, all reached through one shared helper from getInstance. Each CHATS row is a
 * summary for one participant, and addChat creates it. addMessage inserts a CHAT_MESSAGES row,
 * fills in the message's id from the new _id when the message has none, then calls updateChat,
 * which raises the unread count and rewrites that summary. updateChat and the status methods only
 * update existing rows, so a chat needs its CHATS row before these calls show any effect.
 * Cursor-returning methods leave closing to the caller, while the boolean checks close the cursors
 * they open.
 */
package mobi.ixtevan.foochat.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Calendar;

import mobi.ixtevan.foochat.R;
import mobi.ixtevan.foochat.comm.json.objects.Group;
import mobi.ixtevan.foochat.objects.FooMessage;

/**
 * Handles all database functions
 */
public class DB extends SQLiteOpenHelper {

	/**
	 * Created on the first getInstance call and reused afterwards, so the Context passed on that
	 * first call is the one kept in mContext.
	 */
	private static DB instance = null;
	/**
	 * Supplies the resources for the localized last-message labels in updateChat and the argument
	 * to S.prefs.getUserID in incrementUnreadMessages and updateChat.
	 */
	private Context mContext;
	/**
	 * Table names
	 */
	private static final String TABLE_CHAT_MESSAGES = "CHAT_MESSAGES";
	private static final String TABLE_CHATS = "CHATS";
	private static final String TABLE_MEDIA = "MEDIA";
	private static final String TABLE_GROUP_MESSAGES = "GROUP_MESSAGES";
	private static final String TABLE_GROUPS = "GROUPS";

	/**
	 * All columns
	 */
	public static final String COLUMN_ID = "_id";
	/**
	 * addChat stores PARTICIPANT cut at the first '/', while addMessage stores whatever string it
	 * is given, and most updates match this column exactly.
	 */
	public static final String COLUMN_PARTICIPANT = "PARTICIPANT";
	public static final String COLUMN_FROM = "FROM_USER";
	public static final String COLUMN_TO = "TO_USER";
	public static final String COLUMN_TIME_CREATED = "TIME_CREATED";
	public static final String COLUMN_MESSAGE = "MESSAGE";
	public static final String COLUMN_MESSAGE_TYPE = "MESSAGE_TYPE";
	public static final String COLUMN_GROUP_ID = "GROUP_ID";
	/**
	 * 0 means unread and 1 means read: getUnreadChatMessages selects READ = 0 and
	 * emptyUnreadMessages sets those rows to 1.
	 */
	public static final String COLUMN_READ = "READ";
	public static final String COLUMN_EXTRA1 = "EXTRA1"; // Could be anything
	public static final String COLUMN_EXTRA2 = "EXTRA2"; // Could be anything
	public static final String COLUMN_LAST_MESSAGE = "LAST_MESSAGE";
	public static final String COLUMN_LAST_MESSAGE_TIME = "LAST_MESSAGE_TIME";
	public static final String COLUMN_IMAGE = "IMAGE";
	public static final String COLUMN_NICKNAME = "NICKNAME";
	/**
	 * In CHATS and GROUPS this holds the id of the latest message, written by updateChat and
	 * updateGroupChat; updateMessageStatus and updateMessageServerID match the summary row through
	 * it.
	 */
	public static final String COLUMN_MESSAGE_ID = "MESSAGE_ID";	
	/**
	 * Filled from FooMessage.getPacketid; messageExists, updateMessageSent and both
	 * updateMessageReceived overloads look rows up by it.
	 */
	public static final String COLUMN_SERVER_MESSAGE_ID = "SERVER_MESSAGE_ID";
	/**
	 * Per-chat counter that incrementUnreadMessages raises by one and emptyUnreadMessages resets
	 * to 0.
	 */
	public static final String COLUMN_UNREAD = "UNREAD";
	public static final String COLUMN_MEDIA_TYPE = "MEDIA_TYPE";
	public static final String COLUMN_MEDIA_TIME = "MEDIA_TIME";
	public static final String COLUMN_MESSAGE_STATUS = "STATUS";
	public static final String COLUMN_MEDIA_PATH = "MEDIA_PATH";
	public static final String COLUMN_USER_TYPE = "USER_TYPE";
	public static final String COLUMN_GROUP_NAME = "GROUP_NAME";
	public static final String COLUMN_GROUP_SUBSCRIBED = "GROUP_SUBSCRIBED";
	public static final String COLUMN_CATEGORY_ID = "CATEGORY_ID";
	public static final String COLUMN_CATEGORY_NAME = "CATEGORY_NAME";
	public static final String COLUMN_COLOR = "COLOR";
	public static final String COLUMN_SHORTCODE = "SHORTCODE";	
	public static final String COLUMN_UPLOADED = "UPLOADED";
	/**
	 * Stored as 0 or 1; isUserBlocked treats only 1 as blocked, and getChatList keeps only rows
	 * equal to 0, so a NULL value also hides the chat.
	 */
	public static final String COLUMN_BLOCKED = "BLOCKED";

	/**
	 * Constants for processing
	 */
	public static final int MEDIA_IMAGE = 0;
	/**
	 * Values meant for the MEDIA_TYPE column of the MEDIA table.
	 */
	public static final int MEDIA_VIDEO = 1;

	/**
	 * Constants for message status (unsent, sent, delivered)
	 */
	public static final int STATUS_UNSENT = 0;
	/**
	 * These numbers are stored in the STATUS columns, so changing one changes the meaning of rows
	 * already saved; they don't follow the order of the steps, for example DOWNLOADING is 4 and
	 * UPLOAD_FAILED is 5.
	 */
	public static final int STATUS_SENT = 1;
	public static final int STATUS_DELIVERED = 2;
	public static final int STATUS_UPLOADING = 3;
	public static final int STATUS_UPLOAD_FAILED = 5;
	public static final int STATUS_DOWNLOADING = 4;
	public static final int STATUS_DOWNLOAD_FAILED = 6;
	public static final int STATUS_DOWNLOADED = 7;
	/**
	 * getUnsentAndTobeSentMessages collects rows with this status together with STATUS_UNSENT.
	 */
	public static final int STATUS_TOBESENT = 8;

	/**
	 * User types 
	 */
	public static final int USER_NORMAL = 0;
	/**
	 * Only chats whose USER_TYPE equals USER_NORMAL appear in getChatList.
	 */
	public static final int USER_SPECIAL = 1;

	/**
	 * Create table statements
	 */
	private String CREATE_TABLE_CHAT_MESSAGES = "CREATE TABLE " + TABLE_CHAT_MESSAGES + "(" 
			+ COLUMN_ID + " integer primary key autoincrement, " 
			+ COLUMN_PARTICIPANT + " TEXT, " 				// SORTING PARAMATER
			+ COLUMN_FROM + " TEXT, " 
			+ COLUMN_TO + " TEXT, " 
			+ COLUMN_TIME_CREATED + " INTEGER, " 	// SORTING PARAMETER
			+ COLUMN_MESSAGE + " TEXT, "					// MESSAGE BODY OR LOCAL PATH
			+ COLUMN_READ + " INTEGER, " 
			+ COLUMN_NICKNAME + " TEXT, " 
			+ COLUMN_MESSAGE_TYPE + " integer, " 
			+ COLUMN_EXTRA1 + " TEXT, " 
			+ COLUMN_EXTRA2 + " TEXT, " 
			+ COLUMN_MESSAGE_STATUS + " integer, " 
			+ COLUMN_SERVER_MESSAGE_ID + " TEXT, " 
			+ COLUMN_USER_TYPE + " integer" 
			+ ")";

	/**
	 * No unique constraint on PARTICIPANT, so the existence check in addChat is the only thing
	 * that keeps one summary row per participant.
	 */
	private String CREATE_TABLE_CHATS = "CREATE TABLE " + TABLE_CHATS + "(" 
			+ COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_PARTICIPANT + " TEXT, " 													// FRIEND'S JID
			+ COLUMN_LAST_MESSAGE + " TEXT, " 												// LAST_MESSAGE BODY OR LOCAL PATH
			+ COLUMN_LAST_MESSAGE_TIME + " INTEGER, " 								// SORTING PARAMETER
			+ COLUMN_UNREAD + " INTEGER, " 								
			+ COLUMN_NICKNAME + " TEXT, " 
			+ COLUMN_IMAGE + " TEXT, " 
			+ COLUMN_FROM + " TEXT, " 
			+ COLUMN_TO + " TEXT, " 
			+ COLUMN_MESSAGE_ID + " TEXT, " 
			+ COLUMN_MESSAGE_STATUS + " integer, " 
			+ COLUMN_SERVER_MESSAGE_ID + " TEXT, " 
			+ COLUMN_USER_TYPE + " integer, " 
			+ COLUMN_BLOCKED + " integer" 
			+ ")";	

	private String CREATE_TABLE_MEDIA = "CREATE TABLE " + TABLE_MEDIA + "(" 
			+ COLUMN_ID + " integer primary key autoincrement, " 
			+ COLUMN_PARTICIPANT + " TEXT, " 
			+ COLUMN_MEDIA_TIME + " INTEGER, " 
			+ COLUMN_MEDIA_TYPE + " INTEGER, " 
			+ COLUMN_MEDIA_PATH + " TEXT, " 
			+ COLUMN_MESSAGE_ID + " TEXT" 
			+ ")";	

	/**
	 * Only _id is unique here, so repeated addGroup calls for the same GROUP_ID add separate rows;
	 * clearGroups resets the whole list.
	 */
	private String CREATE_TABLE_GROUPS = "CREATE TABLE " + TABLE_GROUPS + "(" 
			+ COLUMN_ID + " integer primary key autoincrement, " 
			+ COLUMN_GROUP_ID + " TEXT, " 
			+ COLUMN_GROUP_NAME + " TEXT, " 
			+ COLUMN_GROUP_SUBSCRIBED + " INTEGER, " 
			+ COLUMN_PARTICIPANT + " TEXT, " 
			+ COLUMN_CATEGORY_ID + " TEXT, " 
			+ COLUMN_CATEGORY_NAME + " TEXT, " 
			+ COLUMN_COLOR + " TEXT, " 
			+ COLUMN_MESSAGE + " TEXT, " 
			+ COLUMN_SHORTCODE + " TEXT, " 
			+ COLUMN_IMAGE + " TEXT, " 
			+ COLUMN_LAST_MESSAGE_TIME + " INTEGER, " 
			+ COLUMN_MESSAGE_ID + " TEXT, " 
			+ COLUMN_MESSAGE_STATUS + " integer, " 
			+ COLUMN_NICKNAME + " TEXT" 
			+ ")";	
	
	/**
	 * Group messages have no READ or PARTICIPANT column, so the unread and read methods do not
	 * apply to them.
	 */
	private String CREATE_TABLE_GROUP_MESSAGES = "CREATE TABLE " + TABLE_GROUP_MESSAGES + "(" 
			+ COLUMN_ID + " integer primary key autoincrement, " 
			+ COLUMN_FROM + " TEXT, " 
			+ COLUMN_TO + " TEXT, " 
			+ COLUMN_TIME_CREATED + " INTEGER, " 
			+ COLUMN_MESSAGE + " TEXT, " 
			+ COLUMN_MESSAGE_TYPE + " integer, " 
			+ COLUMN_GROUP_ID + " TEXT, " 
			+ COLUMN_EXTRA1 + " TEXT, " 
			+ COLUMN_EXTRA2 + " TEXT, " 
			+ COLUMN_MESSAGE_STATUS + " integer" 
			+ ")";	
	

	/**
	 * Database properties
	 */
	private static final String NAME = "omnitor-android-db";
	/**
	 * Raising VERSION makes onUpgrade drop and recreate every table, which loses all stored chats
	 * and messages.
	 */
	private static final int VERSION = 2;

	private DB(Context context) {
		// No cursor factory is given; the database file is opened on the first getWritableDatabase
		// call.
		super(context, NAME, null, VERSION);
		mContext = context;
	}

	/**
	 * Get a database instance
	 * 
	 * @param context
	 * @return
	 */
	public static DB getInstance(Context context) {
		// Later calls return the existing helper and ignore their context argument.
		if (instance == null)
			instance = new DB(context);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		/**
		 * The actual database table creation
		 */

		db.execSQL(CREATE_TABLE_CHAT_MESSAGES);
		db.execSQL(CREATE_TABLE_CHATS);
		db.execSQL(CREATE_TABLE_MEDIA);
		db.execSQL(CREATE_TABLE_GROUPS);
		db.execSQL(CREATE_TABLE_GROUP_MESSAGES);
	}

	public void clearGroupMessages() {
		// Empties the table by dropping it and recreating it from CREATE_TABLE_GROUP_MESSAGES, so
		// that string must match the schema onCreate builds.
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP_MESSAGES);
		db.execSQL(CREATE_TABLE_GROUP_MESSAGES);
	}

	public void clearGroups() {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);
		db.execSQL(CREATE_TABLE_GROUPS);
	}

	public boolean isUserBlocked(String participant){
		SQLiteDatabase db = getWritableDatabase();
		boolean blocked = false;
		// If several rows share the participant, the one with the newest LAST_MESSAGE_TIME
		// decides; with no row the result stays false.
		Cursor c = db.query(TABLE_CHATS, new String[] { COLUMN_ID, COLUMN_PARTICIPANT, COLUMN_BLOCKED },
				COLUMN_PARTICIPANT + " = ?", new String[] { String.valueOf(participant) }, null, null, COLUMN_LAST_MESSAGE_TIME + " DESC");	
		if(c.moveToFirst()){
			// Only the value 1 counts as blocked; any other value leaves the result false.
			int blockint = c.getInt(c.getColumnIndex(COLUMN_BLOCKED));
			if(blockint == 1) {
				blocked = true;
			}
		}
		c.close();
		return blocked;
	}
	
	public int blockUser(String participant){
		SQLiteDatabase db = getWritableDatabase();	
		ContentValues newRow = new ContentValues();
		String where = COLUMN_PARTICIPANT + " = ?";
		// Updates every CHATS row for the participant and returns how many changed; 0 means no
		// chat row exists, so nothing is recorded as blocked.
		newRow.put(COLUMN_BLOCKED, 1);
		return db.update(TABLE_CHATS, newRow, where, new String[] { String.valueOf(participant) });
	}
	
	public int unBlockUser(String participant){
		SQLiteDatabase db = getWritableDatabase();	
		ContentValues newRow = new ContentValues();
		String where = COLUMN_PARTICIPANT + " = ?";
		newRow.put(COLUMN_BLOCKED, 0);
		return db.update(TABLE_CHATS, newRow, where, new String[] { String.valueOf(participant) });
	}

	public Cursor getChatMessages(String participant, int limit) {
		SQLiteDatabase db = getWritableDatabase();
		// Returns the newest rows first, by _id; with limit 20 the cursor holds the 20 latest
		// messages in reverse order, and a negative limit means no limit in SQLite.
		String query = "SELECT * FROM " + TABLE_CHAT_MESSAGES + " WHERE  PARTICIPANT = ?"
				+" ORDER BY _id DESC LIMIT " + limit;
		return db.rawQuery(query, new String[] { String.valueOf(participant) });
	}

	public Cursor getUnreadChatMessages(int limit) {
		SQLiteDatabase db = getWritableDatabase();
		// Covers all participants and returns the oldest unread rows first, up to limit.
		String query = "SELECT * FROM " + TABLE_CHAT_MESSAGES + " WHERE READ = 0 "
				+" ORDER BY _id ASC LIMIT " + limit;
		return db.rawQuery(query, null);
	}

	public boolean groupMessageExists(String messageid) {
		SQLiteDatabase db = getWritableDatabase();

		boolean exists = false;

		try{
			// Matches the given string against _id, and any exception from the query counts as not
			// existing.
			Cursor c = db.query(TABLE_GROUP_MESSAGES, new String[] { COLUMN_ID},
					COLUMN_ID + " = ?", new String[] { String.valueOf(messageid) }, null, null, null);	
			exists = c.moveToFirst();
			c.close();
		}catch (Exception e) {
		}
		return exists;
	}

	/**
	 * 
	 * @param groupID
	 * @return Cursor of all chat messages.
	 */
	public Cursor getGroupChatMessages(String groupID) {
		SQLiteDatabase db = getWritableDatabase();
		// Every message of the group, newest _id first, with no limit.
		String query = "SELECT * FROM " + TABLE_GROUP_MESSAGES + " WHERE GROUP_ID = ? ORDER BY _id DESC;";

		return db.rawQuery(query, new String[] { groupID });
	}

	/**
	 * 
	 * @return Cursor of all chats available
	 */
	public Cursor getChatList() {
		SQLiteDatabase db = getWritableDatabase();
		// A chat is listed only with a non-empty nickname, a non-empty last message, USER_NORMAL
		// type and BLOCKED = 0; a fresh addChat row has LAST_MESSAGE "" and stays hidden until
		// updateChat writes a body.
		return db.query(TABLE_CHATS, new String[] { COLUMN_ID, COLUMN_PARTICIPANT,
				COLUMN_LAST_MESSAGE, COLUMN_LAST_MESSAGE_TIME, COLUMN_UNREAD, COLUMN_NICKNAME, COLUMN_FROM,
				COLUMN_MESSAGE_STATUS, COLUMN_IMAGE, COLUMN_USER_TYPE, COLUMN_BLOCKED },
				COLUMN_NICKNAME + " IS NOT NULL AND LENGTH(" + COLUMN_NICKNAME + ") > 0 AND LENGTH(" + COLUMN_LAST_MESSAGE + ") > 0 AND " + COLUMN_USER_TYPE + " = " + USER_NORMAL + " AND " + COLUMN_BLOCKED + " = 0"
				, null, null, null, COLUMN_LAST_MESSAGE_TIME + " DESC");
	}

	/**
	 * 
	 * @return Cursor of all groups available
	 */
	public Cursor getGroupsList() {
		SQLiteDatabase db = getWritableDatabase();

		// CATEGORY_ID is a TEXT column, so it sorts as text: "9" comes before "10" in this
		// descending order.
		return db.query(TABLE_GROUPS, new String[] { COLUMN_ID, COLUMN_GROUP_ID,
				COLUMN_GROUP_NAME, COLUMN_GROUP_SUBSCRIBED, COLUMN_PARTICIPANT,
				COLUMN_CATEGORY_ID, COLUMN_CATEGORY_NAME, COLUMN_COLOR,
				COLUMN_MESSAGE, COLUMN_SHORTCODE, COLUMN_IMAGE },  null, null, null, 
				null, COLUMN_CATEGORY_ID + " DESC");

	}

	public boolean groupsExist() {
		SQLiteDatabase db = getWritableDatabase();

		// True as soon as any group row exists, whatever its contents.
		Cursor c = db.query(TABLE_GROUPS, new String[] { COLUMN_ID }, null, null, null, 
				null, null);

		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}

	/**
	 * Add group to database
	 * @param group
	 */
	public void addGroup(Group group){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues newRow = new ContentValues();
		Log.v("chatdb","adding this group to database: " + group.getId() + " and subscribed: " + group.getSubscribed());

		newRow.put(COLUMN_GROUP_ID, group.getId());
		newRow.put(COLUMN_GROUP_NAME, group.getName());
		newRow.put(COLUMN_GROUP_SUBSCRIBED, group.getSubscribed());
		newRow.put(COLUMN_PARTICIPANT, group.getParticipant());
		newRow.put(COLUMN_CATEGORY_ID, group.getCategoryid());
		newRow.put(COLUMN_CATEGORY_NAME, group.getCategoryname());
		newRow.put(COLUMN_COLOR, group.getColor());
		newRow.put(COLUMN_SHORTCODE, group.getShortcode());
		newRow.put(COLUMN_MESSAGE, group.getMessage());
		newRow.put(COLUMN_IMAGE, group.getAvatarurl());

		// With no unique column set in newRow, replace has nothing to conflict with and inserts a
		// new row.
		db.replace(TABLE_GROUPS, null, newRow);
	}


	/**
	 * 
	 * @param participant
	 * @param nickname
	 * @param avatarurl
	 * @param usertype
	 */
	public void addChat(String participant, String nickname, String avatarurl, int usertype){
		SQLiteDatabase db = getWritableDatabase();
		// When a row already exists nothing is written, so the nickname, avatar and user type of
		// an existing chat are not refreshed here.
		Cursor c = db.query(TABLE_CHATS, new String[] { COLUMN_ID, COLUMN_PARTICIPANT },
				COLUMN_PARTICIPANT + " = ?", new String[] { String.valueOf(participant).split("/")[0] }, null, null, null);	
		if(!c.moveToFirst()){
			ContentValues newRow = new ContentValues();
			String addparticipant = participant;

			// Only the text before the first '/' is stored, e.g. "user@host/res" becomes
			// "user@host". The existence check above looks for that same text.
			if(participant.contains("/")){
				String[] stok = participant.split("/");
				addparticipant = stok[0];
			}
			Log.v("chatdb","adding this user to database: " + nickname + " and url: " + avatarurl);
			newRow.put(COLUMN_IMAGE, avatarurl);
			newRow.put(COLUMN_NICKNAME, nickname);	
			newRow.put(COLUMN_PARTICIPANT, addparticipant);
			// Default
			newRow.put(COLUMN_LAST_MESSAGE, "");
			// The current time in milliseconds puts a new chat at the top of the time ordering,
			// and the empty LAST_MESSAGE keeps it out of getChatList for now.
			newRow.put(COLUMN_LAST_MESSAGE_TIME, Calendar.getInstance().getTimeInMillis() + "");
			newRow.put(COLUMN_UNREAD, 0);
			newRow.put(COLUMN_MESSAGE_STATUS, STATUS_UNSENT);
			newRow.put(COLUMN_USER_TYPE, usertype);
			newRow.put(COLUMN_BLOCKED, 0);
			db.insert(TABLE_CHATS, null, newRow);
		}
		c.close();
	}

	/**
	 * 
	 * @param participant
	 * @param nickname
	 * @param avatarurl
	 */
	public void addChat(String participant, String nickname, String avatarurl){
		// Creates the chat as USER_NORMAL so it can appear in getChatList.
		addChat(participant, nickname, avatarurl, USER_NORMAL);
	}

	/**
	 * Deletes a chat and messages for that chat
	 * @param participant
	 */
	public void deleteChat(String participant){
		SQLiteDatabase db = getWritableDatabase();
		// Both deletes need the exact stored string; CHATS holds the part before '/', so a full
		// "user@host/res" matches no CHATS row.
		db.delete(TABLE_CHATS, COLUMN_PARTICIPANT + " = ?", new String[] { String.valueOf(participant) });
		db.delete(TABLE_CHAT_MESSAGES, COLUMN_PARTICIPANT + " = ?", new String[] { String.valueOf(participant) });
	}

	/**
	 * Add message to group message database
	 * @param groupID 
	 * @param from
	 * @param message
	 * @return
	 */
	public long addGroupMessage(String groupID, String from ,FooMessage message) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues newRow = new ContentValues();
		// Unlike addMessage, this leaves the GROUPS summary alone; updateGroupChat writes that.
		newRow.put(COLUMN_GROUP_ID, groupID);
		newRow.put(COLUMN_TIME_CREATED, message.getTimestamp() != null ? message.getTimestamp()
				: Calendar.getInstance().getTimeInMillis() + "");	
		newRow.put(COLUMN_MESSAGE, message.getBody());
		newRow.put(COLUMN_FROM, from);
		newRow.put(COLUMN_MESSAGE_STATUS, message.getMessagestatus());
		newRow.put(COLUMN_MESSAGE_TYPE, message.getMessagetype());
		newRow.put(COLUMN_EXTRA1, message.getExtra1());
		newRow.put(COLUMN_EXTRA2, message.getExtra2());

		long id = db.insert(TABLE_GROUP_MESSAGES, null, newRow);
		
		/**
		 * If _id isn't provided, make _id the message id (truly unique)
		 */
		try{
			// An id that parses as an int is kept. Null, empty, non-numeric or out-of-range ids
			// fail and are replaced by the new row id, so "abc" with insert id 57 becomes "57",
			// and a failed insert (-1) gives "-1".
			int curid = Integer.parseInt(message.getMessageid());
			Log.v("messages", "5 - already has a message id " + curid);
		}catch(Exception e){
			Log.v("messages", "5 - doesnt have a message id ");
			message.setMessageid(id+"");
			Log.v("messages", "isimage: " + (message.getMessagetype() == FooMessage.TYPE_IMAGE) + " _id: " + message.getMessageid());
		}

		return id;
	}
	
	
	/**
	 * Add message to chat message database
	 * @param participant
	 * @param message
	 * @return
	 */
	public long addMessage(String participant, FooMessage message){
		// Delegates with fromparticipant set to false.
		return addMessage(participant, message, false);
	}

	/**
	 * Add message to chat message database
	 * @param participant
	 * @param message
	 * @return
	 */
	public long addMessage(String participant, FooMessage message, boolean fromparticipant) {	
		SQLiteDatabase db = getWritableDatabase();

		ContentValues newRow = new ContentValues();
		newRow.put(COLUMN_PARTICIPANT, participant);
		newRow.put(COLUMN_TIME_CREATED, message.getTimestamp() != null ? message.getTimestamp()
				: Calendar.getInstance().getTimeInMillis() + "");	
		newRow.put(COLUMN_MESSAGE, message.getBody());
		newRow.put(COLUMN_FROM, message.getFrom());
		newRow.put(COLUMN_TO, message.getTo());
		newRow.put(COLUMN_READ, message.getRead());
		newRow.put(COLUMN_SERVER_MESSAGE_ID, message.getPacketid());
		newRow.put(COLUMN_MESSAGE_STATUS, message.getMessagestatus());
		newRow.put(COLUMN_MESSAGE_TYPE, message.getMessagetype());
		newRow.put(COLUMN_EXTRA1, message.getExtra1());
		newRow.put(COLUMN_EXTRA2, message.getExtra2());
		newRow.put(COLUMN_USER_TYPE, message.getUsertype());

		// TIME_CREATED has INTEGER affinity, so a timestamp string of digits is stored as a number
		// and sorts numerically.
		long id = db.insert(TABLE_CHAT_MESSAGES, null, newRow);
		
		/**
		 * If _id isn't provided, make _id the message id (truly unique)
		 */
		try{
			// Same id fill as in addGroupMessage; it has to run before updateChat so the CHATS row
			// receives the row's _id as MESSAGE_ID.
			int curid = Integer.parseInt(message.getMessageid());
			Log.v("messages", "5 - already has a message id " + curid);
		}catch(Exception e){
			Log.v("messages", "5 - doesnt have a message id ");
			message.setMessageid(id+"");
			Log.v("messages", "isimage: " + (message.getMessagetype() == FooMessage.TYPE_IMAGE) + " _id: " + message.getMessageid());
		}

		// The summary update also raises the unread count, and it returns 0 without inserting
		// anything when no CHATS row matches participant.
		updateChat(participant, message);

		return id;
	}

	public int updateGroupSubscription(String groupid, int subscription){
		// Changes every group row with this GROUP_ID and returns the count.
		SQLiteDatabase db = getWritableDatabase();	
		ContentValues newRow = new ContentValues();
		String where = COLUMN_GROUP_ID + " = ?";
		newRow.put(COLUMN_GROUP_SUBSCRIBED, subscription);
		return db.update(TABLE_GROUPS, newRow, where, new String[] { String.valueOf(groupid) });
	}

	public int updateImageDownloaded(String messageid, String localpath){
		// MESSAGE now holds the local file path instead of the body, and the row is found by _id.
		SQLiteDatabase db = getWritableDatabase();	
		ContentValues newRow = new ContentValues();
		String where = COLUMN_ID + " = ?";
		newRow.put(COLUMN_MESSAGE, localpath);
		newRow.put(COLUMN_MESSAGE_STATUS, DB.STATUS_DOWNLOADED);
		return db.update(TABLE_CHAT_MESSAGES, newRow, where, new String[] { String.valueOf(messageid) });
	}

	/** The uploaded media's thumbnail and link, which a resend of the row sends again. */
	public int updateMessageExtras(String messageid, String extra1, String extra2){
		// messageid must be the row's _id as text; returns the number of rows changed.
		ContentValues newRow = new ContentValues();
		newRow.put(COLUMN_EXTRA1, extra1);
		newRow.put(COLUMN_EXTRA2, extra2);
		return getWritableDatabase().update(TABLE_CHAT_MESSAGES, newRow, COLUMN_ID + " = ?", new String[] { messageid });
	}

	public int updateGroupMessageStatus(String messageid, int status){
		// Matches group messages by _id and returns how many rows changed, 0 if none.
		SQLiteDatabase db = getWritableDatabase();	
		ContentValues newRow = new ContentValues();
		String where = COLUMN_ID + " = ?";
		newRow.put(COLUMN_MESSAGE_STATUS, status);		
		Log.v("messages", "updating message " + messageid + " status to " + status);
		int ret = db.update(TABLE_GROUP_MESSAGES, newRow, where, new String[] { String.valueOf(messageid) });
		Log.v("messages", "this many rows were updated: " + ret);
		return ret;
	}
	
	public int updateMessageStatus(String messageid, int status){
		// The CHATS row changes only when this id is its latest MESSAGE_ID. The message row is
		// then matched by _id, and only that second count is returned.
		SQLiteDatabase db = getWritableDatabase();	
		ContentValues newRow = new ContentValues();
		String where = COLUMN_MESSAGE_ID + " = ?";
		newRow.put(COLUMN_MESSAGE_STATUS, status);	
		db.update(TABLE_CHATS, newRow, where, new String[] { String.valueOf(messageid) });
		newRow = new ContentValues();
		where = COLUMN_ID + " = ?";
		newRow.put(COLUMN_MESSAGE_STATUS, status);		
		Log.v("messages", "updating message " + messageid + " status to " + status);
		int ret = db.update(TABLE_CHAT_MESSAGES, newRow, where, new String[] { String.valueOf(messageid) });
		Log.v("messages", "this many rows were updated: " + ret);
		return ret;
	}

	public int updateMessageServerID(String messageid, String serverid) {
		// Same two-step pattern as updateMessageStatus: the chat summary follows only if this is
		// its latest message.
		SQLiteDatabase db = getWritableDatabase();	
		ContentValues newRow = new ContentValues();
		String where = COLUMN_MESSAGE_ID + " = ?";
		newRow.put(COLUMN_SERVER_MESSAGE_ID, serverid);	
		db.update(TABLE_CHATS, newRow, where, new String[] { String.valueOf(messageid) });
		newRow = new ContentValues();
		where = COLUMN_ID + " = ?";
		newRow.put(COLUMN_SERVER_MESSAGE_ID, serverid);		
		return db.update(TABLE_CHAT_MESSAGES, newRow, where, new String[] { String.valueOf(messageid) });
	}

	/**
	 * Update chat and message with status delivered (user has received used image/text/video)
	 * @param participant
	 * @param message
	 * @return
	 */
	public int updateMessageReceived(String participant, FooMessage message) {
		// updateChat runs first, so the unread count rises and the summary takes the status held
		// by message; only the message row is then forced to STATUS_DELIVERED.
		updateChat(participant, message);

		SQLiteDatabase db = getWritableDatabase();	

		ContentValues newRow = new ContentValues();
		String where = COLUMN_ID + " = ?";
		newRow.put(COLUMN_MESSAGE_STATUS, STATUS_DELIVERED);
		return db.update(TABLE_CHAT_MESSAGES, newRow, where, new String[] { String.valueOf(message.getMessageid()) });
	}
	
	public int updateMessageReceived(String participant, String serverid) {
		// The CHATS row is marked only when its SERVER_MESSAGE_ID equals serverid, that is when
		// this is the latest message.
		updateChat(participant, serverid, DB.STATUS_DELIVERED);

		SQLiteDatabase db = getWritableDatabase();	

		ContentValues newRow = new ContentValues();
		String where = COLUMN_PARTICIPANT + " = ? AND " + COLUMN_SERVER_MESSAGE_ID + " = ?";
		newRow.put(COLUMN_MESSAGE_STATUS, STATUS_DELIVERED);
		// Server ids are matched together with the participant, so the same id under another chat
		// is left alone.
		return db.update(TABLE_CHAT_MESSAGES, newRow, where,
				new String[] { String.valueOf(participant), String.valueOf(serverid) });
	}
	
	public int updateMessageSent(String participant, String serverid) {
		// Same flow as the server-id updateMessageReceived, with STATUS_SENT instead.
		updateChat(participant, serverid, DB.STATUS_SENT);

		SQLiteDatabase db = getWritableDatabase();	

		ContentValues newRow = new ContentValues();
		String where = COLUMN_PARTICIPANT + " = ? AND " + COLUMN_SERVER_MESSAGE_ID + " = ?";
		newRow.put(COLUMN_MESSAGE_STATUS, DB.STATUS_SENT);
		return db.update(TABLE_CHAT_MESSAGES, newRow, where,
				new String[] { String.valueOf(participant), String.valueOf(serverid) });
	}
	
	public int updateChat(String participant, String serverid, int status) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues newRow = new ContentValues();
		String where = COLUMN_PARTICIPANT + " = ? AND " + COLUMN_SERVER_MESSAGE_ID + " = ?";
		newRow.put(COLUMN_MESSAGE_STATUS, status);
		// Returns 0 when the chat's latest message has a different server id.
		return db.update(TABLE_CHATS, newRow, where,
				new String[] { String.valueOf(participant), String.valueOf(serverid) });
	}

	public Cursor getUnsentAndTobeSentMessages() {

		SQLiteDatabase db = getWritableDatabase();

		// Oldest first by TIME_CREATED, so a resend keeps the original order: 1000 goes out before
		// 2000.
		return db.query(TABLE_CHAT_MESSAGES, new String[] { COLUMN_ID, COLUMN_PARTICIPANT, COLUMN_MESSAGE
				, COLUMN_TIME_CREATED, COLUMN_MESSAGE_TYPE, COLUMN_EXTRA1, COLUMN_EXTRA2, COLUMN_MESSAGE_STATUS, COLUMN_SERVER_MESSAGE_ID },
				COLUMN_MESSAGE_STATUS + " = " + STATUS_UNSENT + " OR " + COLUMN_MESSAGE_STATUS + " = " + STATUS_TOBESENT, 
				null, null, null, COLUMN_TIME_CREATED + " ASC");	
	}

	public Cursor getNickNameFromJID(String participant) {
		SQLiteDatabase db = getWritableDatabase();
		// The caller closes the cursor, and participant must be in its stored form, cut at '/'.
		return db.query(TABLE_CHATS, new String[] { COLUMN_PARTICIPANT
				, COLUMN_NICKNAME, COLUMN_IMAGE },
				COLUMN_PARTICIPANT + " = ?", new String[] { String.valueOf(participant) }, null, null, null);	
	}

	public Cursor getUnsentMessages() {

		SQLiteDatabase db = getWritableDatabase();

		// Like getUnsentAndTobeSentMessages but without STATUS_TOBESENT rows.
		return db.query(TABLE_CHAT_MESSAGES, new String[] { COLUMN_ID, COLUMN_PARTICIPANT, COLUMN_MESSAGE
				, COLUMN_TIME_CREATED, COLUMN_MESSAGE_TYPE, COLUMN_EXTRA1, COLUMN_EXTRA2, COLUMN_MESSAGE_STATUS, COLUMN_SERVER_MESSAGE_ID },
				COLUMN_MESSAGE_STATUS + " = " + STATUS_UNSENT, null, null, null, COLUMN_TIME_CREATED + " ASC");	
	}


	public boolean chatExists(String participant) {
		SQLiteDatabase db = getWritableDatabase();
		// Exact match on the stored participant string.
		Cursor c = db.query(TABLE_CHATS, new String[] { COLUMN_ID, COLUMN_PARTICIPANT,
				COLUMN_MESSAGE_ID},
				COLUMN_PARTICIPANT + " = ?", new String[] { String.valueOf(participant) }, null, null, null);	
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}

	public boolean messageExists(String serverid) {
		SQLiteDatabase db = getWritableDatabase();
		// True when any chat message already carries this server id.
		Cursor c = db.query(TABLE_CHAT_MESSAGES, new String[] { COLUMN_ID, COLUMN_SERVER_MESSAGE_ID},
				COLUMN_SERVER_MESSAGE_ID + " = ?", new String[] { String.valueOf(serverid) }, null, null, null);	
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}


	public void incrementUnreadMessages(String participant, FooMessage message) {
		SQLiteDatabase db = getWritableDatabase();
		
		// Messages whose sender equals S.prefs.getUserID(mContext) leave the counter unchanged.
		if(!message.getFrom().equals(S.prefs.getUserID(mContext))){
			Log.v("messages","updating number of unread messages");
			
			Cursor c = db.query(TABLE_CHATS, new String[] { COLUMN_PARTICIPANT, COLUMN_UNREAD },
					COLUMN_PARTICIPANT + " = ?", new String[] { String.valueOf(participant) }, null, null, null);
			
			if(c.moveToFirst()){
				// Column 1 is UNREAD per the projection; it reads the first row and then writes
				// the value plus one to every matching row, so 3 becomes 4.
				int oldnumber = c.getInt(1);
				Log.v("messages","number was: " + oldnumber);
				++oldnumber;
				ContentValues newRow = new ContentValues();
				String where = COLUMN_PARTICIPANT + " = ?";
				newRow.put(COLUMN_UNREAD, oldnumber);
				db.update(TABLE_CHATS, newRow, where, new String[] { String.valueOf(participant) });
			}
			c.close();
		}
	}

	public int emptyUnreadMessages(String participant) {
		SQLiteDatabase db = getWritableDatabase();	
		ContentValues newRow = new ContentValues();
		String where = COLUMN_PARTICIPANT + " = ?";
		newRow.put(COLUMN_UNREAD, 0);

		// Push unread messages to read messages (marked as read)
		ContentValues newRow2 = new ContentValues();
		// Messages are marked read first; the returned count comes only from clearing UNREAD in
		// CHATS.
		String where2 = COLUMN_PARTICIPANT + " = ? AND " + DB.COLUMN_READ + " = 0 ";
		newRow2.put(COLUMN_READ, 1);
		db.update(TABLE_CHAT_MESSAGES, newRow2, where2, new String[] { String.valueOf(participant) });


		return db.update(TABLE_CHATS, newRow, where, new String[] { String.valueOf(participant) });
	}

	/**
	 * Updates chat and returns update value
	 * @param groupID
	 * @param message
	 * @return
	 */
	public int updateGroupChat(String groupID, FooMessage message) {
		SQLiteDatabase db = getWritableDatabase();
		// Falls back to the current time when the message has none.
		String timestamp = "";

		if(message.getTimestamp() != null)
			timestamp = message.getTimestamp();
		else
			timestamp = Calendar.getInstance().getTimeInMillis() + "";

		Log.v("messages", "message timestamp: " + timestamp);

		// Update chat list
		ContentValues newRow = new ContentValues();
		String where = COLUMN_GROUP_ID + " = ?";

		// Groups keep no last-message text, only time, id and status.
		newRow.put(COLUMN_LAST_MESSAGE_TIME, timestamp);	

		newRow.put(COLUMN_MESSAGE_ID, message.getMessageid());
		newRow.put(COLUMN_MESSAGE_STATUS, message.getMessagestatus());

		Log.v("messages","message id in chatlist table is: " + message.getMessageid());

		// An empty or null nickname leaves the stored one unchanged.
		if(message.getNickname() != null && message.getNickname().length() > 0)
			newRow.put(COLUMN_NICKNAME, message.getNickname());
		
		return db.update(TABLE_GROUPS, newRow, where, new String[] { String.valueOf(groupID) });
	}
	
	/**
	 * Updates chat and returns update value
	 * @param participant
	 * @param message
	 * @return
	 */
	public int updateChat(String participant, FooMessage message) {
		SQLiteDatabase db = getWritableDatabase();
		String timestamp = "";

		// Increment number of unread messages
		incrementUnreadMessages(participant, message);

		if(message.getTimestamp() != null)
			timestamp = message.getTimestamp();
		else
			timestamp = Calendar.getInstance().getTimeInMillis() + "";

		Log.v("messages", "message timestamp: " + timestamp);

		// Update chat list
		ContentValues newRow = new ContentValues();
		String where = COLUMN_PARTICIPANT + " = ?";
		
		int messagetype = message.getMessagetype();

		// Other message types leave LAST_MESSAGE as it was; media types store a localized label
		// rather than the body or path.
		switch(messagetype) {
		case FooMessage.TYPE_TEXT:
			newRow.put(COLUMN_LAST_MESSAGE, message.getBody());
			break;
		case FooMessage.TYPE_IMAGE:
			newRow.put(COLUMN_LAST_MESSAGE, mContext.getResources().getString(R.string.msg_image));
			break;
		case FooMessage.TYPE_VIDEO:
			newRow.put(COLUMN_LAST_MESSAGE, mContext.getResources().getString(R.string.msg_video));
			break;
		case FooMessage.TYPE_LOCATION:
			Log.v("messages", "message of type location: " + mContext.getResources().getString(R.string.msg_location));
			newRow.put(COLUMN_LAST_MESSAGE, mContext.getResources().getString(R.string.msg_location));
			break;
		default:
			break;
		}
		
		// Stored as a number through INTEGER affinity, which getChatList sorts on.
		newRow.put(COLUMN_LAST_MESSAGE_TIME, timestamp);
		newRow.put(COLUMN_FROM, message.getFrom());
		newRow.put(COLUMN_TO, message.getTo());
		newRow.put(COLUMN_MESSAGE_ID, message.getMessageid());
		newRow.put(COLUMN_USER_TYPE, message.getUsertype());
		newRow.put(COLUMN_MESSAGE_STATUS, message.getMessagestatus());
		newRow.put(COLUMN_SERVER_MESSAGE_ID, message.getPacketid());
		
		Log.v("messages","message id in chatlist table is: " + message.getMessageid());

		if(message.getNickname() != null && message.getNickname().length() > 0)
			newRow.put(COLUMN_NICKNAME, message.getNickname());

		// The avatar is taken only from messages not sent by S.prefs.getUserID(mContext) and
		// longer than 10 characters, so a short or empty URL does not overwrite the stored image.
		if(message.getAvatarurl() != null && message.getAvatarurl().length() > 10 && !message.getFrom().equals(S.prefs.getUserID(mContext))){
			newRow.put(COLUMN_IMAGE, message.getAvatarurl());
		}

		// Update only: with no CHATS row for participant this returns 0 and nothing is created.
		return db.update(TABLE_CHATS, newRow, where, new String[] { String.valueOf(participant) });
	}

	public void clearTables(){
		// Deletes every row but keeps the tables, unlike clearGroups and clearGroupMessages, which
		// recreate theirs.
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_CHAT_MESSAGES, null, null);
		db.delete(TABLE_CHATS, null, null);
		db.delete(TABLE_GROUP_MESSAGES, null, null);
		db.delete(TABLE_GROUPS, null, null);
		db.delete(TABLE_MEDIA, null, null);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops every table whatever the old and new versions are, then rebuilds them empty
		// through onCreate.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_MESSAGES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHATS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP_MESSAGES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEDIA);
		onCreate(db);
	}
}
