/*
 * Lets the user pick contacts and send them the files of stored messages whose ids arrive in the
 * "SelectedItems" extra. The control panel holds share and cancel buttons. Share sends the file of
 * every listed message to every selected contact over XMPP file transfer, then returns RESULT_OK
 * and closes the screen. The contact list comes from DataProvider.
 */
package com.quaririx.telexapp.ui.activity;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quaririx.telexapp.R;
import com.quaririx.telexapp.TelexApplication;
import com.quaririx.telexapp.ToastManager;
import com.quaririx.telexapp.database.DataProvider;
import com.quaririx.telexapp.entity.TelexContact;
import com.quaririx.telexapp.entity.TelexEntity;
import com.quaririx.telexapp.linphone.LinphoneService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

@SuppressWarnings("unused")
public class ShareFriendsActivity extends SelectableFriendsActivity {
    private TextView shareButton;
    private TextView cancelButton;

    @Override
    protected View getControlPanel(LayoutInflater inflater) {
        View panel = inflater.inflate(R.layout.share_friends_control_view, null, false);
        @SuppressWarnings("unchecked")
        List<Long> items = (List<Long>) getIntent().getSerializableExtra("SelectedItems");
        shareButton = (TextView) panel.findViewById(R.id.shareButton);
        cancelButton = (TextView) panel.findViewById(R.id.cancelShareButton);
        shareButton.setOnClickListener(new ShareButtonClickListener(items));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        return panel;
    }

    @Override
    protected void onSelectedUsersUpdate(int selectedUserCount) {

    }

    @Override
    protected List<TelexEntity> getContacts() {
        return DataProvider.getTelexContacts(null);
    }


    private class ShareButtonClickListener implements View.OnClickListener {
        private List<Long> items;

        public ShareButtonClickListener(List<Long> items) {
            this.items = items;
        }

        @Override
        public void onClick(View v) {
            Connection connection = LinphoneService.instance().getCurrentConnection();
            FileTransferManager fileTransferManager = TelexApplication.getFileTransferManager();
            ArrayList<TelexContact> selectedUsers = getSelectedUser();
            // Each cursor row is paired with each selected contact, so two messages and three
            // contacts start six transfers.
            Cursor cursor = DataProvider.getMessagesByIDs(items);
            while (cursor.moveToNext()) {
                for (TelexContact contact : selectedUsers) {
                    // The sender address of the contact's roster presence is used as the transfer
                    // target.
                    String user = connection.getRoster().getPresence(contact.getJid()).getFrom();
                    // Errors are caught for each message and contact pair, so one failed transfer
                    // shows a toast and the loops go on.
                    try {
                        OutgoingFileTransfer transfer = fileTransferManager.createOutgoingFileTransfer(user);
                        // Column 1 of the message row is read as the file path; a missing file is
                        // reported and no transfer is sent for that pair.
                        String filePath = cursor.getString(1);
                        File file = new File(filePath);
                        if (file.exists()) {
                            transfer.sendFile(file, "File");
                        } else {
                            ToastManager.fileDoesNotExist();
                        }
                    } catch (Exception e) {
                        ToastManager.showFileNotSended();
                    }
                }
            }
            // The cursor is closed and RESULT_OK returned once the loops end, whether or not any
            // transfer failed.
            cursor.close();
            setResult(RESULT_OK);
            finish();
        }
    }
}
