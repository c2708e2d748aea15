/*
 * Routes each incoming XMPP packet. Subscription requests are accepted and answered with a
 * counter-request, and live messages are stored as one-to-one or group chat entries. Messages that
 * carry the legacy delayed-delivery extension are skipped entirely, with no storage and no
 * receipt. The connection used for replies is fetched from LinphoneService on each packet.
 */
package com.quaririx.telexapp.listener;

import com.quaririx.telexapp.database.DataProvider;
import com.quaririx.telexapp.linphone.LinphoneService;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

public class XmppPacketListener implements PacketListener {

	@Override
	public void processPacket(Packet packet) {		
		Connection connection = LinphoneService.instance().getCurrentConnection();
		PacketExtension ext = packet.getExtension("x", "jabber:x:delay");
		if (packet instanceof Presence) {
			Presence p = (Presence) packet;
			Presence.Type type = p.getType();
			if (type.equals(Presence.Type.subscribe)) {
				Presence newp = new Presence(Presence.Type.subscribed);
				newp.setMode(Presence.Mode.available);
				newp.setPriority(24);
				newp.setTo(p.getFrom());
				connection.sendPacket(newp);
				// Asking back for the sender's presence makes the subscription mutual.
				Presence subscription = new Presence(Presence.Type.subscribe);
				subscription.setTo(p.getFrom());
				connection.sendPacket(subscription);
			}
		} else if (ext == null && packet instanceof Message) {
			Message message = (Message) packet;
			if (!message.getBodies().isEmpty()) {
				switch (message.getType()) {
				case chat:
					DataProvider.save(message, false);
					break;
				case groupchat:
					groupChatMessage(message);
					break;
				default:
					break;
				}	
			}
			// A receipt is sent even for messages without a body, echoing the original packet id
			// and message type back to the sender.
			DeliveryReceiptRequest drr = (DeliveryReceiptRequest) message.getExtension("request", "urn:xmpp:receipts");
            if (drr != null) {
                Message ackMessage = new Message(packet.getFrom(), message.getType());
                ackMessage.addExtension(new DeliveryReceipt(message.getPacketID()));
                connection.sendPacket(ackMessage);
            }
		}
	}
	
	private void groupChatMessage(Message message) {
		String from = message.getFrom();
		// A group chat sender looks like room/nick; for lobby/guest the index is 5, giving room
		// lobby and sender guest. A sender without a slash, or starting with one, is dropped.
		int index = from.indexOf("/");
		if (index > 0) {
			String body = message.getBody();
			String chatUrl = from.substring(0, index);
			String sender = from.substring(index + 1);
			DataProvider.saveGroupChatMessage(body, chatUrl, sender, message.getPacketID());
		}
	}

}
