package mobi.ixtevan.foochat.utils;

import org.jivesoftware.smack.packet.Packet;

/**
 * Told of each delivery receipt, and of each message that came back as an error.
 */
public interface ReceiptReceivedListener {

	/**
	 * packet: the receipt or the bounced Message; receiptId: the id of the message the receipt is
	 * for, or the bounced message's own id.
	 */
	void onReceiptReceived(Packet packet, String receiptId);
}
