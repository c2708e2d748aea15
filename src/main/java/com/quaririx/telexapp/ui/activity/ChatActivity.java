/*
 * One-to-one chat over XMPP. Sent messages ask for a delivery receipt and are stored under their
 * packet id, so the receipt can mark them read. Files go to the peer's full JID by XMPP file
 * transfer.
 */
package com.quaririx.telexapp.ui.activity;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.quaririx.telexapp.ActivityNavigator;
import com.quaririx.telexapp.R;
import com.quaririx.telexapp.TelexApplication;
import com.quaririx.telexapp.ToastManager;
import com.quaririx.telexapp.database.DataProvider;
import com.quaririx.telexapp.linphone.LinphoneService;
import com.quaririx.telexapp.nofification.FileLoadNotifier;
import com.quaririx.telexapp.ui.adapter.ChatAdapter;

import java.io.File;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

public class ChatActivity extends AbstractChatActivity {

    private Connection connection;

    @Override
    protected ChatAdapter createChatAdapter() {
        return new ChatAdapter(this, messages, telexChat);
    }

    @Override
    protected void createChat() {
        connection = LinphoneService.instance().getCurrentConnection();
    }

    @Override
    protected void sendMessage(String text) {
        Message message = new Message(getChatUrl(), Message.Type.chat);
        message.setBody(text);
        message.addExtension(new DeliveryReceiptRequest());
        connection.sendPacket(message);
        DataProvider.save(message, true, chatId);
    }

    @Override
    protected void sendFile(String path, long messageId) {
        try {
            String user = connection.getRoster().getPresence(getChatUrl()).getFrom();
            OutgoingFileTransfer transfer = TelexApplication.getFileTransferManager().createOutgoingFileTransfer(user);
            transfer.sendFile(new File(path), "File");
            new FileLoadNotifier(this, messageId, null).monitorProgress(transfer);
        } catch (Exception e) {
            e.printStackTrace();
            ToastManager.showImpossibleSendFile(this);
        }
    }

    @Override
    public void newMessage(final long messageId, final String message, final int type, final long outgoing, final long chat, final int length) {
        if (chat == chatId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addMessageToChat(messageId, message, outgoing, type, length, null, outgoing != 0);
                }
            });
        }
    }

    /**
     * The receipt is already stored, so the chat's messages are read again to show it.
     */
    @Override
    public void isReadReceived(long messageId, final long roomId, String packageId) {
        if (roomId == chatId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshChat();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mediaHistory:
                Intent intent = new Intent(this, MediaHistoryActivity.class);
                intent.putExtra(CHAT_ID, chatId);
                startActivity(intent);
                return true;
            case R.id.addFriends:
                ActivityNavigator.openInviteFriendsScreen(this, getChatUrl());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
