package com.quaririx.telexapp;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

/**
 * A second user played by the test: an XMPP account on prosody, signed in through Smack.
 */
final class Peer {

    final String login;
    final String jid;
    final XMPPConnection connection;

    Peer(String login, String password) throws XMPPException {
        this.login = login;
        this.jid = login + "@localhost";
        ConnectionConfiguration configuration = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
        configuration.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        connection = new XMPPConnection(configuration);
        connection.connect();
        connection.getAccountManager().createAccount(login, password);
        connection.login(login, password, "peer");
    }

    /**
     * Asks the app's user for a subscription; the app answers and asks back.
     */
    void befriend(String appLogin) {
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(appLogin + "@localhost");
        connection.sendPacket(subscribe);
    }

    void close() {
        connection.disconnect();
    }
}
