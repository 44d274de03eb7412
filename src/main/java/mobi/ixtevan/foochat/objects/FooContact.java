package mobi.ixtevan.foochat.objects;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

/**
 * A roster contact with its presence, keyed by bare JID in XmppManager.
 */
public class FooContact {

	private String user;
	private String name;
	private RosterPacket.ItemStatus status;
	private RosterPacket.ItemType type;
	private boolean online;
	private Presence.Mode onlineStatus;
	/** Last seen, from the server's presence extras. */
	private long timestamp;

	public void setUser(String user) {
		this.user = user;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setStatus(RosterPacket.ItemStatus status) {
		this.status = status;
	}

	public void setType(RosterPacket.ItemType type) {
		this.type = type;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	/** null when the presence carries no mode. */
	public Presence.Mode getOnlineStatus() {
		return onlineStatus;
	}

	public void setOnlineStatus(Presence.Mode onlineStatus) {
		this.onlineStatus = onlineStatus;
	}

	public void setTimstamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
