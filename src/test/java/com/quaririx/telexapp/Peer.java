/*
 * A second XMPP user for the tests. The constructor registers parsers for delivery-receipt
 * extensions, opens a plain connection to the local server, creates the account, signs in, and
 * only then starts collecting chat messages and queueing incoming file offers. Tests then send
 * chat messages, read replies with nextMessage, answer with receipts, and accept, refuse or send
 * files, and they call close when finished. Collection starts at sign-in, so anything sent to this
 * user earlier is not seen.
 */
package com.quaririx.telexapp;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

/**
 * A second user played by the test: an XMPP account on prosody, signed in through Smack, that
 * keeps the chat messages and file offers it gets.
 */
final class Peer {

    final String login;
    /**
     * The account's bare address on the domain localhost, used by tests as the address the app
     * sees for this user.
     */
    final String jid;
    final XMPPConnection connection;
    /**
     * Holds every chat-type message from sign-in on, including bodiless receipts, which
     * nextMessage skips.
     */
    private final PacketCollector chatMessages;
    /**
     * Filled from Smack's listener thread and drained in arrival order by receiveFile and
     * refuseFile. It is unbounded, so adding never blocks the listener.
     */
    private final BlockingQueue<FileTransferRequest> fileOffers = new LinkedBlockingQueue<FileTransferRequest>();
    private final FileTransferManager files;

    Peer(String login, String password) throws XMPPException {
        this.login = login;
        this.jid = login + "@localhost";
        // ProviderManager is process-wide, so these registrations affect every connection in the
        // test run, and each new Peer registers the same pairs again.
        ProviderManager.getInstance().addExtensionProvider("request", DeliveryReceipt.NAMESPACE, new DeliveryReceiptRequest.Provider());
        ProviderManager.getInstance().addExtensionProvider("received", DeliveryReceipt.NAMESPACE, new DeliveryReceipt.Provider());
        // Port 5222 on the loopback address, with service name localhost, matching the domain in
        // the address.
        ConnectionConfiguration configuration = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
        configuration.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        connection = new XMPPConnection(configuration);
        connection.connect();
        // The constructor always creates the account, so callers pass a login that does not exist
        // yet, such as one from Backend.newLogin.
        connection.getAccountManager().createAccount(login, password);
        connection.login(login, password, "peer");
        chatMessages = connection.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        files = new FileTransferManager(connection);
        files.addFileTransferListener(fileOffers::add);
    }

    /**
     * Asks the app's user for a subscription; the app answers and asks back.
     */
    void befriend(String appLogin) {
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(appLogin + "@localhost");
        connection.sendPacket(subscribe);
    }

    Message send(String to, String body) {
        Message message = new Message(to, Message.Type.chat);
        message.setBody(body);
        // The receipt request asks the app to acknowledge delivery. That acknowledgement arrives
        // as a bodiless chat message.
        message.addExtension(new DeliveryReceiptRequest());
        connection.sendPacket(message);
        return message;
    }

    /**
     * The next chat message that has a body (receipts are skipped).
     */
    Message nextMessage() {
        // Waits up to 20 seconds in total and polls in 500 ms steps so the deadline is rechecked.
        // A bodiless message, such as a receipt, is dropped and the wait goes on.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Message message = (Message) chatMessages.nextResult(500);
            if (message != null && message.getBody() != null) {
                return message;
            }
        }
        throw new AssertionError(login + " got no message");
    }

    void sendReceipt(Message received) {
        Message receipt = new Message(received.getFrom(), Message.Type.chat);
        // The receipt names the packet id of the message it acknowledges and goes back to that
        // message's sender.
        receipt.addExtension(new DeliveryReceipt(received.getPacketID()));
        connection.sendPacket(receipt);
    }

    /**
     * Accepts the next file offered and waits until it is all here.
     */
    File receiveFile(File directory) throws Exception {
        // Up to 20 seconds for an offer. A null result means none came, and the assertion fails
        // with this user's login in the message.
        FileTransferRequest offer = fileOffers.poll(20, TimeUnit.SECONDS);
        assertNotNull(login + " was offered no file", offer);
        File file = new File(directory, offer.getFileName());
        IncomingFileTransfer transfer = offer.accept();
        // The transfer runs in the background. The loop polls every 50 ms for up to 20 seconds,
        // and any status but complete, such as a transfer still running at the deadline, fails
        // with the transfer's exception as the cause.
        transfer.recieveFile(file);
        long end = System.currentTimeMillis() + 20000;
        while (!transfer.isDone() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        if (transfer.getStatus() != FileTransfer.Status.complete) {
            throw new AssertionError("transfer ended " + transfer.getStatus(), transfer.getException());
        }
        return file;
    }

    void refuseFile() throws Exception {
        FileTransferRequest offer = fileOffers.poll(20, TimeUnit.SECONDS);
        assertNotNull(login + " was offered no file", offer);
        // Takes the next offer the same way as receiveFile and turns it down instead of accepting
        // it.
        offer.reject();
    }

    void sendFile(String to, File file) throws XMPPException {
        files.createOutgoingFileTransfer(to).sendFile(file, "File");
    }

    void close() {
        connection.disconnect();
    }
}
