/*
 * Runs a group chat screen over an XMPP multi-user chat room, built on the shared chat activity
 * base. createChat opens the room named by getChatUrl() on the current connection. fillMemberList
 * then gathers the other occupants into memberMap, and DataProvider turns them into entries of
 * contactsMap, the map instance handed to the message adapter. Outgoing text goes through the room
 * and is then stored locally, while incoming messages arrive through newMessage. The settings menu
 * passes the members to GroupSettingsActivity, and a result code of 1 from it closes this screen.
 */
package com.quaririx.telexapp.ui.activity;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.quaririx.telexapp.R;
import com.quaririx.telexapp.StringUtils;
import com.quaririx.telexapp.ToastManager;
import com.quaririx.telexapp.Utils;
import com.quaririx.telexapp.database.DataProvider;
import com.quaririx.telexapp.entity.TelexContact;
import com.quaririx.telexapp.linphone.LinphoneService;
import com.quaririx.telexapp.ui.adapter.ChatAdapter;
import com.quaririx.telexapp.ui.adapter.MultiUserChatAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DiscoverItems;

@SuppressWarnings("unused")
public class MultiChatActivity extends AbstractChatActivity {
    private static final int SETTINGS_REQUEST = 1;
    private MultiUserChat chat;
    /**
     * Keyed by the Long ids returned by DataProvider.updateTelexChatInfo; filled in place with
     * putAll, so the instance given to the adapter stays the same object.
     */
    private Map<Long, TelexContact> contactsMap = new HashMap<Long, TelexContact>();
    /**
     * Occupant JID to the occupant's name in the room, without the signed-in user; built by
     * fillMemberList and read by addContactsFromMembers.
     */
    private Map<String, String> memberMap = new HashMap<String, String>();

    @Override
    protected void init() {
        super.init();
        // The plus button of the base chat screen is hidden in group chats.
        plusButton.setVisibility(View.GONE);
    }

    @Override
    protected ChatAdapter createChatAdapter() {
        return new MultiUserChatAdapter(this, messages, telexChat, contactsMap);
    }

    @Override
    protected void createChat() {
        Connection connection = LinphoneService.instance().getCurrentConnection();
        chat = new MultiUserChat(connection, getChatUrl());
        try {
            fillMemberList(connection);
            // Runs only if fillMemberList did not throw. An XMPPException from getMembers,
            // getOwners or discoverItems comes before any put, so memberMap gains nothing and
            // contactsMap gets no entries for this room.
            contactsMap.putAll(DataProvider.updateTelexChatInfo(memberMap, telexChat.getId()));
        } catch (XMPPException e) {
            e.printStackTrace();
        }
    }

    public void fillMemberList(Connection conn) throws XMPPException {
        // Members and owners are merged so both affiliations count; an occupant with neither
        // affiliation is never added to memberMap.
        Collection<Affiliate> collection = chat.getMembers();
        collection.addAll(chat.getOwners());

        final Map<String, String> membersNikMap = Utils.createAffiliateMap(collection);
        // Bare JID of the signed-in user, compared with affiliate JIDs so the user is left out of
        // the member list.
        String currentUser = StringUtils.getBaseJID(conn.getUser());

        ServiceDiscoveryManager discoManager = ServiceDiscoveryManager.getInstanceFor(conn);
        DiscoverItems items = discoManager.discoverItems(chat.getRoom());
        // Each discovered item is a room occupant. The name taken from its entity id is looked up
        // in membersNikMap; e.g. a name that maps to bob@host is stored as bob@host → name, unless
        // bob@host is the signed-in user.
        for (Iterator it = items.getItems(); it.hasNext();) {
            // Get the discovered item of the room
            DiscoverItems.Item item = (DiscoverItems.Item) it.next();

            String occupant = StringUtils.getLoginFromMUCId(item.getEntityID());
            if (!StringUtils.isNullOrEmpty(occupant)) {
                String occupantJID = membersNikMap.get(occupant);

                if (occupantJID != null && !currentUser.equals(occupantJID)) {
                    memberMap.put(occupantJID, occupant);
                }
            }
        }
    }

    @Override
    protected void sendMessage(String message) {
        try {
            org.jivesoftware.smack.packet.Message xmppMessage = chat.createMessage();
            xmppMessage.setBody(message);
            chat.sendMessage(xmppMessage);
            // The message is saved locally only after sendMessage returns; if sending throws,
            // nothing is stored and the user is told.
            DataProvider.saveGroupChatMessage(message, chatId, 0, xmppMessage.getPacketID());
        } catch (XMPPException e) {
            e.printStackTrace();
            ToastManager.showConnectionLost(this);
        }
    }

    @Override
    protected void sendFile(String path, long messageId) {

    }

    @Override
    public void newMessage(final long messageId, final String message, final int type, final long outgoing, final long chat, final int length) {
        // Only messages for this chat's id are shown. An outgoing value of 0 is added on the
        // calling thread, and any other value is posted to the UI thread.
        if (chat == chatId) {
            if (outgoing == 0) {
                addMessageToChat(messageId, message, outgoing, type, length, null, true);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addMessageToChat(messageId, message, outgoing, type, length, null, true);
                    }
                });
            }
        }

    }

    @Override
    public void isReadReceived(final long messageId, final long chatId, final String packageId) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_chat_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()){
            case R.id.editSettings:
                onEditClick();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void onEditClick() {
        Intent intent = new Intent(this, GroupSettingsActivity.class);
        ArrayList<TelexContact> contactList = new ArrayList<TelexContact>(contactsMap.values());
        // Occupants known only from the room, and not yet in contactsMap, are appended so the
        // settings screen gets every member.
        addContactsFromMembers(contactList);
        intent.putExtra("contacts", contactList);
        intent.putExtra("chat", telexChat);
        startActivityForResult(intent, SETTINGS_REQUEST);
    }

    private void addContactsFromMembers(ArrayList<TelexContact> contactList) {
        // Works on a copy so memberMap itself stays unchanged. Example: memberMap {a@h, b@h} and a
        // list holding a@h leaves b@h, which is added as a new contact whose name comes from its
        // JID.
        Map<String, String> members = new HashMap<String, String>(memberMap);
        for(TelexContact contact : contactList) {
            String url = contact.getJid();
            members.remove(url);
        }

        for(String entry : members.keySet()) {
            TelexContact contact = new TelexContact();
            contact.setJid(entry);
            contact.setName(StringUtils.getLoginFromJID(entry));
            contactList.add(contact);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode is checked. A value of 1 (Activity.RESULT_FIRST_USER) from any request
        // closes the group chat, and every other result goes to the base class.
        switch (resultCode) {
            case 1:
                finish();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
