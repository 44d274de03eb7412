/*
 * Defines the string constants that name the app's action events: connection progress,
 * authorization and login state, user creation, presence, incoming messages and chats, typing
 * state, listener setup, group joins and messages, and upload and download results. Each value is
 * the prefix "mobi.ixtevan.foochat.action." followed by the constant's own name, so every value in
 * the class is distinct.
 */
package mobi.ixtevan.foochat;

public class Action {

	// Connection
	public static final String ERROR_CONNECTING = "mobi.ixtevan.foochat.action.ERROR_CONNECTING";
	/**
	 * CONNECTING and NOT_CONNECTED are separate values from ERROR_CONNECTING, so code comparing
	 * against them can tell a failed attempt from one still under way or never begun.
	 */
	public static final String CONNECTED = "mobi.ixtevan.foochat.action.CONNECTED";
	public static final String CONNECTING = "mobi.ixtevan.foochat.action.CONNECTING";
	public static final String NOT_CONNECTED = "mobi.ixtevan.foochat.action.NOT_CONNECTED";

	// Authorization and login state
	public static final String AUTHORIZED = "mobi.ixtevan.foochat.action.AUTHORIZED";
	public static final String UNAUTHORIZED = "mobi.ixtevan.foochat.action.UNAUTHORIZED";
	public static final String LOGGED_IN = "mobi.ixtevan.foochat.action.LOGGED_IN";
	public static final String NOT_LOGGED_IN = "mobi.ixtevan.foochat.action.NOT_LOGGED_IN";
	public static final String LOGGED_OUT = "mobi.ixtevan.foochat.action.LOGGED_OUT";
	public static final String PAUSED = "mobi.ixtevan.foochat.action.PAUSED";

	/**
	 * User creation has its own success and failure pair, kept apart from the login states above.
	 */
	public static final String USER_CREATED = "mobi.ixtevan.foochat.action.USER_CREATED";
	public static final String USER_NOT_CREATED = "mobi.ixtevan.foochat.action.USER_NOT_CREATED";

	public static final String PRESENCE_INITIALIZED = "mobi.ixtevan.foochat.action.PRESENCE_INITIALIZED";

	// Presence
	public static final String PRESENCE_CHANGED = "mobi.ixtevan.foochat.action.PRESENCE_CHANGED";
	
	public static final String SET_STATUS_ONLINE = "mobi.ixtevan.foochat.action.SET_STATUS_ONLINE";
	public static final String SET_STATUS_AWAY = "mobi.ixtevan.foochat.action.SET_STATUS_AWAY";

	public static final String MESSAGE_RECEIVED = "mobi.ixtevan.foochat.action.MESSAGE_RECEIVED";
	
	// Chat
	public static final String CHAT_LISTENER_INITIALIZED =
			"mobi.ixtevan.foochat.action.CHAT_LISTENER_INITIALIZED";
	
	public static final String NEW_CHAT_RECEIVED = "mobi.ixtevan.foochat.action.NEW_CHAT_RECEIVED";

	// State notifications
	public static final String COMPOSING = "mobi.ixtevan.foochat.action.COMPOSING";
	
	// Contacts
	public static final String CONTACTS_LISTENER_INITIALIZED =
			"mobi.ixtevan.foochat.action.CONTACTS_LISTENER_INITIALIZED";
        
        // Group chat
    public static final String GROUP_JOINED = "mobi.ixtevan.foochat.action.GROUP_JOINED";
    /**
     * Any new constant needs a value unlike every existing one, since two constants sharing a
     * string could not be told apart by comparison.
     */
    public static final String GROUP_JOIN_FAILED = "mobi.ixtevan.foochat.action.GROUP_JOIN_FAILED";
    public static final String GROUP_MESSAGE_RECEIVED = "mobi.ixtevan.foochat.action.GROUP_MESSAGE_RECEIVED";
    
    // Multimedia
    public static final String UPLOAD_RESULT = "mobi.ixtevan.foochat.action.UPLOAD_RESULT";
    public static final String DOWNLOAD_RESULT = "mobi.ixtevan.foochat.action.DOWNLOAD_RESULT";

}
