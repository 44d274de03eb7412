/*
 * Holds the app's login session as a single shared instance that is written to the cache under the
 * key "session" and read back from it by init. init must run before get, which otherwise returns
 * null. It must also run before calculateTimeDiff, which reads and saves through get. Only some
 * setters save straight away: setOperator, setRegisterTimes and the send-time methods do, while
 * setSecret, setUserId, setSessionid and setTimediff wait for a later save. The transient fields
 * are not written to the cache, so the chat-history index and the current participant start empty
 * after a reload.
 */
package mobi.ixtevan.foochat;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Queue;

import mobi.ixtevan.foochat.comm.Petition;
import mobi.ixtevan.foochat.comm.json.objects.OperatorInfo;
import mobi.ixtevan.foochat.utils.S;

import org.apache.http.message.BasicNameValuePair;

public class Session implements Serializable {
	private static final long serialVersionUID = -6308678386875344593L;
	private static Session instance;
	private static Context mApp;
	
	private String sessionid;
	private String secret;
	private String userid;
	/**
	 * Transient, so it is null after deserialization; getCurrentParticipant turns that null into
	 * "".
	 */
	private transient String currentParticipant = "";
	private Queue<String> mQueue;
	private long timediff = 0l;
	
	public static final int CHAT_DEFAULT_INDEX = 20;
	
	public static final int CHAT_DEFAULT_LOAD_MORE = 20;
	
	
	/**
	 * Per-participant count of chat history to show; transient, so every method that uses it
	 * creates it first if it is null.
	 */
	private transient HashMap<String, Integer> chatHistoryIndex;
	private HashMap<String, Long> sendTimes = new HashMap<String, Long>();
	
	/**
	 * A participant with no entry gets CHAT_DEFAULT_INDEX (20) without an entry being stored.
	 */
	public int getChatHistoryIndex(String participant){
		if(chatHistoryIndex==null)
			chatHistoryIndex = new HashMap<String, Integer>();
		return chatHistoryIndex.containsKey(participant) ? chatHistoryIndex.get(participant) : CHAT_DEFAULT_INDEX;
	}
	
	public void resetChatHistoryIndex(String participant){
		if(chatHistoryIndex==null)
			chatHistoryIndex = new HashMap<String, Integer>();
		chatHistoryIndex.put(participant, CHAT_DEFAULT_INDEX);
	}
	
	public void setQueue(Queue<String> mQueue) {
		this.mQueue = mQueue;
	}
	
	/**
	 * Each of the send-time methods recreates the map if it is null, which can happen when an
	 * older serialized session had no such field.
	 */
	public void removeFromSendTimes (String serverid) {
		if (sendTimes == null) sendTimes = new HashMap<String, Long> ();
		sendTimes.remove(serverid);
		save();
	}
	
	public void addToSendTimes (String serverid, long now) {
		if (sendTimes == null) sendTimes = new HashMap<String, Long> ();
		sendTimes.put(serverid, now);
		save();
	}
	
	public boolean sendTimeContains (String serverid) {
		if (sendTimes == null) sendTimes = new HashMap<String, Long> ();
		return sendTimes.containsKey(serverid);
	}
	
	public long getSendTime (String serverid) {
		if (sendTimes == null) sendTimes = new HashMap<String, Long> ();
		// -1 marks a server id that has no recorded send time.
		return sendTimes.containsKey(serverid) ? sendTimes.get(serverid) : -1;
	}
	
	private OperatorInfo operator;
	
	private HashMap<String, Long> registerTimes = new HashMap<String, Long> ();
	
	
	
	public OperatorInfo getOperator() {
		return operator;
	}

	public void setOperator(OperatorInfo operator) {
		this.operator = operator;
		save();
	}

	public Queue<String> getQueue() {
		return mQueue;
	}

	public void incrementChatHistoryIndex(String participant){
		addtoChatHistoryIndex(participant, 1);
	}
	
	/**
	 * Adds CHAT_DEFAULT_INDEX, so a participant at the default of 20 goes to 40.
	 */
	public void loadMoreChatHistoryIndex(String participant){
		addtoChatHistoryIndex(participant, CHAT_DEFAULT_INDEX);
	}
	
	/**
	 * An absent participant starts from CHAT_DEFAULT_INDEX before the addition, so adding 1 to a
	 * new participant stores 21.
	 */
	public void addtoChatHistoryIndex(String participant, int addition){
		if(chatHistoryIndex==null)
			chatHistoryIndex = new HashMap<String, Integer>();
		int current = CHAT_DEFAULT_INDEX;
		if(chatHistoryIndex.containsKey(participant))
			current = chatHistoryIndex.get(participant);	
		current+=addition;
		
		chatHistoryIndex.put(participant, current);
	}
	
	public String getSessionid() {
		return sessionid;
	}

	public String getUserid() {
		return userid;
	}
	
	public String getCurrentParticipant() {
		return currentParticipant!=null ? currentParticipant : "";
	}

	public void setCurrentParticipant(String currentParticipant) {
		this.currentParticipant = currentParticipant;
	}

	public String getSecret(){
		return secret;
	}
	
	public void setSecret(String secret) {
		this.secret = secret;
	}

	public void setUserId(String userid){
		this.userid = userid;
	}
	
	public void setSessionid(String sessionid){
		this.sessionid = sessionid;
	}
	
	/**
	 * Only the secret counts here, so a session with a user id but no secret is not valid.
	 */
	public boolean isValid(){
		return secret!=null;
	}
	
	public boolean save(){
		return S.cache.save(mApp, "session", this);
	}
	
	/**
	 * Clears only the credentials; the operator, the send and register times and the time
	 * difference stay and are saved with them.
	 */
	public boolean logout(){
		userid = null;
		sessionid = null;
		secret = null;
		return save();
	}
	
	private Session(){
		
	}
	
	/**
	 * A session that has no id adds nothing to the request.
	 */
	public void prepare(Petition mPetition){
		if(sessionid!=null)
			mPetition.addParam(new BasicNameValuePair("session", sessionid));
	}
	
	/**
	 * Only the first call loads from the cache and sets mApp; later calls reuse the instance but
	 * still recompute the time difference.
	 */
	public static Session init(Context mContext){
		if(instance==null){
			mApp = mContext.getApplicationContext();
			instance = (Session) S.cache.load(mApp, "session");
		}
		
		// A cache miss or a failed load leaves the instance null, so a fresh empty session is
		// created.
		if(instance==null)
			instance = new Session();
		calculateTimeDiff(mContext);
		return instance;
	}
	
	public static void calculateTimeDiff (Context mContext) {
		// -1 is the value that means "not stored", so the difference is updated only when both
		// timestamps are known.
		if (S.prefs.getServerTimestamp(mContext) > -1
				&& S.prefs.getPhoneTimestamp(mContext) > -1) {
			// Server minus phone time: a server stamp of 1000 and a phone stamp of 900 give 100,
			// added to local times to approximate server time.
			Session.get().setTimediff(
					S.prefs
							.getServerTimestamp(mContext)
							- S.prefs.getPhoneTimestamp(mContext));
			Log.v("chatsession", "timestamp difference now is: "
					+ Session.get().getTimediff());
			Session.get().save();
		}
	}

	public long getTimediff() {
		return timediff;
	}

	public void setTimediff(long timediff) {
		this.timediff = timediff;
	}

	public static Session get(){
		return instance;
	}

	public HashMap<String, Long> getRegisterTimes() {
		// Created on demand so callers never receive null.
		if (registerTimes == null) registerTimes = new HashMap<String, Long> ();
		return registerTimes;
	}

	public void setRegisterTimes(HashMap<String, Long> registerTimes) {
		this.registerTimes = registerTimes;
		save();
	}



}
