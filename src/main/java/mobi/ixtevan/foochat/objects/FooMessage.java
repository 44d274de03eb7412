/*
 * Holds one chat message and can fill itself from an incoming Smack Message packet. The packet
 * constructor copies sender, recipient, packet id and body, then looks up four packet extensions
 * by namespace and hands each one found to its own parser. The parsers run in a fixed order and
 * write to shared fields, so later ones override earlier ones. The server-command parser replaces
 * the message type set by the local extension, and the admin extension's user type replaces the
 * one from the server extension. Everything else is plain getters and setters for storage and
 * display.
 */
package mobi.ixtevan.foochat.objects;

import android.util.Log;

import java.io.Serializable;

import mobi.ixtevan.foochat.Session;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;

public class FooMessage implements Serializable{
	
	private static final long serialVersionUID = -724882356966254395L;

	/**
	 * Namespaces passed to msg.getExtension; each one selects the parser that reads that
	 * extension.
	 */
	public static final String NAMESPACE = "customnamespace";
	public static final String SERVERNAMESPACE = "serverextras";
	public static final String SERVERCOMMANDNAMESPACE = "servercommand";
	public static final String ADMINEXTRASNAMESPACE = "adminextras";
	
	/**
	 * Attribute names read with getValue from within the extensions above.
	 */
	public static final String PARAM_NICKNAME = "nickname";
	public static final String PARAM_MESSAGETYPE = "messagetype";
	public static final String PARAM_MESSAGEID = "messageid";
	public static final String PARAM_EXTRA1 = "extra1";
	public static final String PARAM_EXTRA2 = "extra2";
	public static final String PARAM_TIMESTAMP = "timestamp";
	public static final String PARAM_AVATAR_URL = "avatarurl";
	public static final String PARAM_USERTYPE = "usertype";
	public static final String PARAM_COMMAND_TYPE = "commandtype";
	public static final String PARAM_LANGUAGE = "language";
	
	/**
	 * Values stored in messagetype. The local extension supplies them as decimal text, and only
	 * parseServerCommand sets TYPE_SERVER_COMMAND.
	 */
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_VIDEO = 2;
	public static final int TYPE_AUDIO = 3;
	public static final int TYPE_SOMETHING = 4;
	public static final int TYPE_LOCATION = 5;
	public static final int TYPE_SERVER_COMMAND = 6;

	private String from;
	private String nickname;
	private String to;
	private String packetid;
	private String body;
	/**
	 * Decimal text of the server timestamp shifted by the session's clock difference, set only in
	 * parseServerExtension.
	 */
	private String timestamp;
	private String messageid;
	private int messagestatus;
	private String extra1;
	private String extra2;
	private int messagetype;
	private String avatarurl;
	
	private int usertype;
	
	/**
	 * Stays false unless a "subscribedata" server command carries deauthorize "true".
	 */
	private boolean deauthorize = false;
	private int read = 0;
	
	private String commandtype;
	
	
	public FooMessage(){
		this.messagestatus = 0;
	}
	
	public FooMessage(String from, String to, int messagetype){
		this.from = from;
		this.to = to;
		this.messagetype = messagetype;
	}
	
	public FooMessage(Message msg){
		this.usertype = 0;
		this.messagestatus = 0;
		this.from = msg.getFrom();
		this.to = msg.getTo();
		this.packetid = msg.getPacketID();
		this.body = msg.getBody();
		
		DefaultPacketExtension ext1 = (DefaultPacketExtension) msg.getExtension(NAMESPACE);
		DefaultPacketExtension ext2 = (DefaultPacketExtension) msg.getExtension(SERVERNAMESPACE);
		DefaultPacketExtension ext3 = (DefaultPacketExtension) msg.getExtension(SERVERCOMMANDNAMESPACE);
		DefaultPacketExtension ext4 = (DefaultPacketExtension) msg.getExtension(ADMINEXTRASNAMESPACE);
		
		// Order matters here: a server command after the local extension forces the type to
		// TYPE_SERVER_COMMAND, and admin extras run last so their user type wins.
		if ( ext1 != null ) parseLocalExtension(ext1);
		if ( ext2 != null ) parseServerExtension(ext2);
		if ( ext3 != null ) parseServerCommand(ext3);
		if ( ext4 != null ) parseAdminExtras(ext4);
		
	}
	
	public int getRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}
	
	private void parseAdminExtras(DefaultPacketExtension ext){
		String tempusertype = ext.getValue(PARAM_USERTYPE);
		// A missing or empty value keeps the current user type (0 from the constructor, or the
		// server extension's value).
		if ( tempusertype != null && tempusertype.length() > 0 )
			usertype = Integer.parseInt(tempusertype);
	}
	
	private void parseLocalExtension(DefaultPacketExtension ext) {
		
		nickname = ext.getValue(PARAM_NICKNAME);
		// Unlike the user type, this is parsed without a check, so a missing or non-numeric value
		// throws from Integer.parseInt out of the constructor.
		messagetype = Integer.parseInt(ext.getValue(PARAM_MESSAGETYPE));
		messageid = ext.getValue(PARAM_MESSAGEID);
		extra1 = ext.getValue(PARAM_EXTRA1);
		extra2 = ext.getValue(PARAM_EXTRA2);
		avatarurl = ext.getValue(PARAM_AVATAR_URL);
		
		Log.v("abed", "ext1 is : "+ ext.toXML()+ " XML NAMESPACE: "+ext.getNamespace()+" elem: "+ ext.getElementName());

	}
	
	private void parseServerExtension(DefaultPacketExtension ext) {
		long servertimestamp = Long.parseLong(ext.getValue(PARAM_TIMESTAMP));
		// Converts server time to local time, e.g. server 1000500 with a time difference of 500
		// gives "1000000".
		long newtimestamp = servertimestamp - Session.get().getTimediff();
		String tempusertype = ext.getValue(PARAM_USERTYPE);
		
		if ( tempusertype != null && tempusertype.length() > 0 )
			usertype = Integer.parseInt(tempusertype);
		

		timestamp = newtimestamp+"";	

	}
	
	private void parseServerCommand(DefaultPacketExtension ext){
		messagetype = TYPE_SERVER_COMMAND;
		commandtype = ext.getValue(PARAM_COMMAND_TYPE);
		// The deauthorize flag is only read for "subscribedata". "true" sets it, and any other
		// value clears it.
		if ( commandtype.equals("subscribedata")){
			String deauth = ext.getValue("deauthorize");
			if ( deauth.equals("true")){
				deauthorize = true;
			}else{
				deauthorize = false;
			}
		}
	}

	public String getCommandType() {
		return commandtype;
	}
	
	public boolean deauthorize() {
		return deauthorize;
	}
	
	
	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}
	
	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getPacketid() {
		return packetid;
	}

	public void setPacketid(String packetid) {
		this.packetid = packetid;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getMessageid() {
		return messageid;
	}

	public void setMessageid(String messageid) {
		this.messageid = messageid;
	}

	public int getMessagestatus() {
		return messagestatus;
	}

	public void setMessagestatus(int messagestatus) {
		this.messagestatus = messagestatus;
	}

	public int getMessagetype() {
		return messagetype;
	}

	public void setMessagetype(int messagetype) {
		this.messagetype = messagetype;
	}

	public String getExtra1() {
		return extra1;
	}

	public void setExtra1(String extra1) {
		this.extra1 = extra1;
	}

	public String getExtra2() {
		return extra2;
	}

	public void setExtra2(String extra2) {
		this.extra2 = extra2;
	}

	public String getAvatarurl() {
		return avatarurl;
	}

	public void setAvatarurl(String avatarurl) {
		this.avatarurl = avatarurl;
	}

	public int getUsertype() {
		return usertype;
	}

	public void setUsertype(int usertype) {
		this.usertype = usertype;
	}
}
