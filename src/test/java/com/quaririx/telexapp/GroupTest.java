/*
 * Tests group chats with three peer accounts that the test drives directly through Smack's
 * MultiUserChat. setUp signs in a fresh account, befriends it from each peer and registers per
 * peer an invitation listener that records the room address under the peer's login. makeGroupOf
 * runs the app's new-chat flow and then has each chosen peer join the room named in its
 * invitation, while reopenGroup brings the group screen back from the chats list. The tests cover
 * messages in both directions with sender names, joining a room the app is invited to, and the
 * settings screen's rename, notification switch, adding a friend and leaving.
 */
package com.quaririx.telexapp;

import static com.quaririx.telexapp.App.type;
import static com.quaririx.telexapp.ChatTest.isContact;
import static com.quaririx.telexapp.ChatTest.item;
import static com.quaririx.telexapp.ChatTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.quaririx.telexapp.database.DataProvider;
import com.quaririx.telexapp.entity.TelexChat;
import com.quaririx.telexapp.ui.activity.AbstractChatActivity;
import com.quaririx.telexapp.ui.activity.GroupSettingsActivity;
import com.quaririx.telexapp.ui.activity.InviteFriendsActivity;
import com.quaririx.telexapp.ui.activity.MultiChatActivity;
import com.quaririx.telexapp.ui.activity.TabActivity;
import com.quaririx.telexapp.ui.adapter.FriendsListAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Group chats, made by the app or joined on an invitation, with two or three users played
 * by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    private final Host host = new Host();
    /**
     * Peer login to the room address of its latest invitation; filled by the listeners and polled
     * through waitFor, hence a concurrent map.
     */
    private final Map<String, String> invitations = new ConcurrentHashMap<String, String>();
    private String login;
    private TabActivity tabs;
    private Peer[] peers;

    @Before
    public void setUp() throws Exception {
        login = Backend.newLogin("group");
        Backend.verifiedAccount(login, "secret", "+15550030");
        tabs = App.signIn(host, login, "secret");
        // The first two peers make up the groups; the third is the friend added later in
        // settingsRenameAddAFriendAndLeave.
        peers = new Peer[]{new Peer(Backend.newLogin("pa"), "secret"), new Peer(Backend.newLogin("pb"), "secret"),
                new Peer(Backend.newLogin("pc"), "secret")};
        for (Peer peer : peers) {
            peer.befriend(login);
            // Registered before the peer befriends nothing more, so that any invitation sent later
            // in the test lands in the map.
            MultiUserChat.addInvitationListener(peer.connection,
                    (connection, room, inviter, reason, password, message) -> invitations.put(peer.login, room));
            host.waitFor("the peer among the contacts", () -> isContact(peer.jid));
        }
    }

    @After
    public void tearDown() {
        for (Peer peer : peers) {
            peer.close();
        }
        host.shutdown();
    }

    @Test
    public void aGroupOfTwoFriendsTalksWithSenderNames() throws Exception {
        MultiUserChat[] rooms = makeGroupOf(peers[0], peers[1]);
        MultiChatActivity chat = reopenGroup();
        ListView messages = (ListView) chat.findViewById(R.id.chatList);

        type(chat.findViewById(R.id.chatInput), "hello group");
        chat.findViewById(R.id.sendButton).performClick();
        // Waits up to ten seconds per message; the loop skips messages without a body and the
        // group-created notice, so the first chat text is the one checked.
        Message received = rooms[0].nextMessage(10000);
        while (received.getBody() == null || received.getBody().startsWith(host.app.getString(R.string.group_chat_created))) {
            received = rooms[0].nextMessage(10000);
        }
        assertEquals("hello group", received.getBody());
        // Room messages come from room/nickname, and the app's nickname must be its login.
        assertTrue(received.getFrom().endsWith("/" + login));

        rooms[1].sendMessage("hello from " + peers[1].login);
        // The second member's message must become the last row of the chat list.
        host.waitFor("the group message", () -> lastIs(messages, "hello from " + peers[1].login));
        TextView sender = (TextView) row(messages, messages.getAdapter().getCount() - 1).findViewById(R.id.ownerName);
        // The sender label is the member's login followed by the app's "says" string.
        assertEquals(peers[1].login + host.app.getString(R.string.says), sender.getText().toString());
    }

    @Test
    public void anInvitationJoinsAndSavesTheGroup() throws Exception {
        // A fresh login makes the room name unique on the server's conference service.
        String room = "r" + Backend.newLogin("") + "@conference.localhost";
        MultiUserChat muc = new MultiUserChat(peers[0].connection, room);
        muc.join(peers[0].login);
        // Submitting an empty form accepts the room's default configuration, so that others may
        // enter the newly made room.
        muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
        muc.invite(login + "@localhost", ApplicationConstants.INVITATION);

        // The app must save the group among its chats and then join it, making two occupants with
        // the inviter.
        host.waitFor("the group in the chats", () -> findChat(room) != null);
        host.waitFor("the app among the occupants", () -> muc.getOccupantsCount() == 2);
        // The saved group's name must contain the inviter's login, and the room must not be listed
        // as a contact.
        assertTrue(findChat(room).getName().contains(peers[0].login));
        assertFalse(isContact(room));
        muc.sendMessage("welcome");
        // The welcome message must be stored under the group's chat id.
        host.waitFor("the message in the group", () -> DataProvider.getChatMessages(findChat(room).getId()).size() > 0);
    }

    @Test
    public void settingsRenameAddAFriendAndLeave() throws Exception {
        makeGroupOf(peers[0], peers[1]);
        MultiChatActivity chat = reopenGroup();
        // Taken while the group screen is current, so the saved row can be read after the screens
        // change.
        long chatId = AbstractChatActivity.getCurrentChatId();
        shadowOf(chat).clickMenuItem(R.id.editSettings);
        host.pump();
        GroupSettingsActivity settings = host.top(GroupSettingsActivity.class);
        type(settings.findViewById(R.id.groupName), "renamed");
        ((CheckBox) settings.findViewById(R.id.notifications)).setChecked(false);

        settings.findViewById(R.id.addFriendsButton).performClick();
        host.pump();
        InviteFriendsActivity invite = host.top(InviteFriendsActivity.class);
        ListView friends = (ListView) invite.findViewById(R.id.friendsList);
        // Two rows, of which selectAll picks exactly one, as the button text confirms; the first
        // two peers are already members.
        assertEquals(2, friends.getAdapter().getCount());
        selectAll(friends);
        assertEquals("Add 1 friends", ((TextView) invite.findViewById(R.id.inviteChatButton)).getText().toString());
        invite.findViewById(R.id.inviteChatButton).performClick();
        host.pump();
        // The participants list now holds the two members and the added friend.
        assertEquals(3, ((ListView) host.top(GroupSettingsActivity.class).findViewById(R.id.participants)).getAdapter().getCount());
        // Saving sends the added friend an invitation, which the test waits for before checking
        // the saved name and notification flag.
        settings.findViewById(R.id.saveButton).performClick();
        host.waitFor("the third friend's invitation", () -> invitations.containsKey(peers[2].login));
        // Asserts that saving returned to the group screen.
        host.top(MultiChatActivity.class);
        TelexChat saved = DataProvider.getChat(chatId);
        assertEquals("renamed", saved.getName());
        assertFalse(saved.isNotificationEnabled());

        shadowOf(chat).clickMenuItem(R.id.editSettings);
        host.pump();
        // Leaving must end on the tabs with the chat row removed from the database.
        host.top(GroupSettingsActivity.class).findViewById(R.id.leaveButton).performClick();
        host.pump();
        host.top(TabActivity.class);
        assertNull(DataProvider.getChat(chatId));
    }

    /**
     * Makes a group from the chats tab's new-chat menu; the given friends join on their invitation.
     */
    private MultiUserChat[] makeGroupOf(Peer... members) throws Exception {
        // Clicks every contact row whose jid belongs to a member, using the position as the item
        // id, then confirms the selection and saves the new group.
        shadowOf(tabs).clickMenuItem(R.id.newChat);
        host.pump();
        InviteFriendsActivity invite = host.top(InviteFriendsActivity.class);
        ListView friends = (ListView) invite.findViewById(R.id.friendsList);
        FriendsListAdapter adapter = (FriendsListAdapter) friends.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if (!adapter.isSeparator(position) && isMember(adapter.getItem(position), members)) {
                friends.performItemClick(adapter.getView(position, null, friends), position, position);
            }
        }
        invite.findViewById(R.id.inviteChatButton).performClick();
        host.pump();
        GroupSettingsActivity settings = host.top(GroupSettingsActivity.class);
        // The settings screen must list exactly the chosen members before saving.
        assertEquals(members.length, ((ListView) settings.findViewById(R.id.participants)).getAdapter().getCount());
        settings.findViewById(R.id.saveButton).performClick();
        host.waitForTop(MultiChatActivity.class);

        // Rooms come back in the order of members; each member waits for its own invitation, then
        // joins the room with its login as nickname.
        MultiUserChat[] rooms = new MultiUserChat[members.length];
        for (int i = 0; i < members.length; i++) {
            Peer member = members[i];
            host.waitFor("the invitation of " + member.login, () -> invitations.containsKey(member.login));
            rooms[i] = new MultiUserChat(member.connection, invitations.get(member.login));
            rooms[i].join(member.login);
        }
        return rooms;
    }

    /**
     * Leaves the group's screen and opens it again from the chats list, so that it reads the
     * members who joined meanwhile.
     */
    private MultiChatActivity reopenGroup() {
        // Relies on the group being the first row of the chats list when it is opened again.
        host.top(MultiChatActivity.class).finish();
        host.pump();
        ListView chats = (ListView) host.top(TabActivity.class).findViewById(android.R.id.list);
        chats.performItemClick(row(chats, 0), 0, chats.getAdapter().getItemId(0));
        return host.waitForTop(MultiChatActivity.class);
    }

    /**
     * True when any member's jid equals the contact's; the item is cast to TelexContact.
     */
    private static boolean isMember(Object contact, Peer... members) {
        for (Peer member : members) {
            if (member.jid.equals(((com.quaririx.telexapp.entity.TelexContact) contact).getJid())) {
                return true;
            }
        }
        return false;
    }

    private static void selectAll(ListView friends) {
        FriendsListAdapter adapter = (FriendsListAdapter) friends.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if (!adapter.isSeparator(position)) {
                friends.performItemClick(adapter.getView(position, null, friends), position, position);
            }
        }
    }

    /**
     * False on an empty list; otherwise compares the text of the last item's message.
     */
    private static boolean lastIs(ListView messages, String text) {
        int count = messages.getAdapter().getCount();
        return count > 0 && text.equals(item(messages, count - 1).getMessage());
    }

    /**
     * Scans the chats cursor for a row whose column 2 equals the room address and loads that chat
     * by the id in column 0; null if none matches, and the cursor is closed on either path.
     */
    private static TelexChat findChat(String room) {
        android.database.Cursor cursor = DataProvider.getChatList();
        try {
            while (cursor.moveToNext()) {
                if (room.equals(cursor.getString(2))) {
                    return DataProvider.getChat(cursor.getLong(0));
                }
            }
            return null;
        } finally {
            cursor.close();
        }
    }
}
