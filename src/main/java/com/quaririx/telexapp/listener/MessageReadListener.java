/*
 * Marks a stored message as read when a delivery receipt arrives, looking it up by the receipt id
 * alone.
 */
package com.quaririx.telexapp.listener;

import com.quaririx.telexapp.database.DataProvider;

import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;

public class MessageReadListener implements ReceiptReceivedListener {
    
    @Override
    public void onReceiptReceived(String fromJId, String toJId, String receiptId) {
        DataProvider.setMessageRead(receiptId);
    }
    
    
}
