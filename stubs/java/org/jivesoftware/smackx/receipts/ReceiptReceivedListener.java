/*
 * Stand-in for the XEP-0184 receipt listener, which Smack 3.2.1 does not have: told of each
 * receipt that arrives for a sent message.
 */
package org.jivesoftware.smackx.receipts;

public interface ReceiptReceivedListener {

    void onReceiptReceived(String fromJid, String toJid, String receiptId);
}
