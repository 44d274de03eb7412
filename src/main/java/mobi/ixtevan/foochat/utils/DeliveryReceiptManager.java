package mobi.ixtevan.foochat.utils;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

/**
 * Message delivery receipts (XEP-0184), one manager per connection. Unlike Smack's own manager,
 * its listeners get the whole packet, and messages that come back as errors too, so that a
 * bounced message can be marked unsent.
 */
public class DeliveryReceiptManager implements PacketListener {

	private static final Map<XMPPConnection, DeliveryReceiptManager> instances = new WeakHashMap<XMPPConnection, DeliveryReceiptManager>();

	private final WeakReference<XMPPConnection> connection;
	private final Set<ReceiptReceivedListener> listeners = new CopyOnWriteArraySet<ReceiptReceivedListener>();
	private volatile boolean autoReceipts = false;

	private DeliveryReceiptManager(XMPPConnection c) {
		connection = new WeakReference<XMPPConnection>(c);
		ServiceDiscoveryManager.getInstanceFor(c).addFeature(DeliveryReceipt.NAMESPACE);
		c.addPacketListener(this, new PacketFilter() {
			@Override
			public boolean accept(Packet packet) {
				return packet instanceof Message
						&& (((Message) packet).getType() == Message.Type.error || packet
								.getExtension(DeliveryReceipt.NAMESPACE) != null);
			}
		});
	}

	public static synchronized DeliveryReceiptManager getInstanceFor(XMPPConnection c) {
		DeliveryReceiptManager m = instances.get(c);
		if (m == null) {
			m = new DeliveryReceiptManager(c);
			instances.put(c, m);
		}
		return m;
	}

	/**
	 * From now on each message that asks for a receipt gets one.
	 */
	public void enableAutoReceipts() {
		autoReceipts = true;
	}

	public void addReceiptReceivedListener(ReceiptReceivedListener listener) {
		listeners.add(listener);
	}

	public void removeReceiptReceivedListener(ReceiptReceivedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Asks the recipient for a receipt; returns the message's id, which the receipt will carry.
	 */
	public static String addDeliveryReceiptRequest(Message message) {
		message.addExtension(new DeliveryReceiptRequest());
		return message.getPacketID();
	}

	@Override
	public void processPacket(Packet packet) throws SmackException.NotConnectedException {
		if (((Message) packet).getType() == Message.Type.error) {
			for (ReceiptReceivedListener l : listeners)
				l.onReceiptReceived(packet, packet.getPacketID());
			return;
		}
		DeliveryReceipt receipt = DeliveryReceipt.getFrom(packet);
		if (receipt != null)
			for (ReceiptReceivedListener l : listeners)
				l.onReceiptReceived(packet, receipt.getId());
		XMPPConnection c = connection.get();
		if (autoReceipts && c != null && DeliveryReceiptRequest.getFrom(packet) != null) {
			Message ack = new Message(packet.getFrom(), Message.Type.normal);
			ack.addExtension(new DeliveryReceipt(packet.getPacketID()));
			c.sendPacket(ack);
		}
	}
}
