/*
 * Robolectric tests that sign a freshly verified account in, befriend it with a second XMPP user
 * driven by the test through Peer, and exercise the chats list, message and file exchange,
 * notifications and chat closing. setUp waits until the peer shows up among the stored contacts,
 * so every test starts with a known friend, and tearDown closes the peer before shutting the host
 * down. Helpers build list rows and items straight from adapters, and sendVoice records a voice
 * message through the hold-to-talk button.
 */
package com.quaririx.telexapp;

import static com.quaririx.telexapp.App.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quaririx.telexapp.database.DataProvider;
import com.quaririx.telexapp.entity.ChatMessage;
import com.quaririx.telexapp.entity.TelexEntity;
import com.quaririx.telexapp.entity.TelexContact;
import com.quaririx.telexapp.ui.activity.AbstractChatActivity;
import com.quaririx.telexapp.ui.activity.ChatActivity;
import com.quaririx.telexapp.ui.activity.MediaHistoryActivity;
import com.quaririx.telexapp.ui.activity.TabActivity;
import com.quaririx.telexapp.ui.activity.VideoRecorderActivity;

import java.io.File;
import java.nio.file.Files;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The chats list and one-to-one chat with a second user played by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private final Host host = new Host();
    private String login;
    private TabActivity tabs;
    private Peer peer;

    @Before
    public void setUp() throws Exception {
        login = Backend.newLogin("chat");
        // A new login per test keeps its contacts and chats apart from earlier runs.
        Backend.verifiedAccount(login, "secret", "+15550020");
        tabs = App.signIn(host, login, "secret");
        peer = new Peer(Backend.newLogin("peer"), "secret");
        peer.befriend(login);
        // The friendship arrives asynchronously, so the test waits until the peer's jid is stored
        // as a contact.
        host.waitFor("the peer among the contacts", () -> isContact(peer.jid));
    }

    @After
    public void tearDown() {
        peer.close();
        host.shutdown();
    }

    /**
     * Scans every contact returned for a null argument and compares jids exactly, casting each
     * entry to TelexContact.
     */
    static boolean isContact(String jid) {
        for (TelexEntity entity : DataProvider.getTelexContacts(null)) {
            if (jid.equals(((TelexContact) entity).getJid())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void messagesGoBothWaysWithNotificationAndReadReceipt() throws Exception {
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        ListView chats = (ListView) tabs.findViewById(android.R.id.list);
        peer.send(login + "@localhost", "hello from the peer");
        // The adapter is null until the chats list loads, hence the null check before the count.
        host.waitFor("the chat in the list", () -> chats.getAdapter() != null && chats.getAdapter().getCount() == 1);
        // An incoming message while no chat is open posts notification id 1.
        assertNotNull(shadowOf(notifications).getNotification(1));
        TextView lastMessage = (TextView) row(chats, 0).findViewById(R.id.lastMessage);
        assertEquals("hello from the peer", lastMessage.getText().toString());
        assertEquals("1", ((TextView) row(chats, 0).findViewById(R.id.unread)).getText().toString());

        chats.performItemClick(row(chats, 0), 0, chats.getAdapter().getItemId(0));
        ChatActivity chat = host.waitForTop(ChatActivity.class);
        ListView messages = (ListView) chat.findViewById(R.id.chatList);
        assertEquals("hello from the peer", item(messages, 0).getMessage());

        type(chat.findViewById(R.id.chatInput), "hello from the app");
        chat.findViewById(R.id.sendButton).performClick();
        Message received = peer.nextMessage();
        assertEquals("hello from the app", received.getBody());
        // The sent message stays unread until the peer's receipt arrives.
        assertFalse(item(messages, 1).isRead());
        peer.sendReceipt(received);
        host.waitFor("the read receipt", () -> item(messages, 1).isRead());

        // Clearing first makes the size check below see only notifications posted while the chat
        // is open, which must be none.
        notifications.cancelAll();
        peer.send(login + "@localhost", "while the chat is open");
        host.waitFor("the live message", () -> messages.getAdapter().getCount() == 3);
        assertEquals(0, shadowOf(notifications).size());

        // A long click on the third message opens its context menu; deleting it must shrink both
        // the list and the stored messages to 2.
        messages.getOnItemLongClickListener().onItemLongClick(messages, row(messages, 2), 2, 2);
        shadowOf(chat).clickMenuItem(R.id.deleteMessage);
        assertEquals(2, messages.getAdapter().getCount());
        assertEquals(2, DataProvider.getChatMessages(AbstractChatActivity.getCurrentChatId()).size());
    }

    @Test
    public void filesGoBothWaysAndTheMenuOpensMediaHistory() throws Exception {
        long chatId = DataProvider.findOrCreateChat(peer.jid, false);
        ActivityNavigator.openChatScreen(tabs, chatId, false);
        ChatActivity chat = host.waitForTop(ChatActivity.class);
        ListView messages = (ListView) chat.findViewById(R.id.chatList);

        chat.findViewById(R.id.takeVideoButton).performClick();
        host.pump();
        VideoRecorderActivity recorder = host.top(VideoRecorderActivity.class);
        // The first tap starts recording; the test writes four bytes into the recorder's output
        // path so the sent file has a known length before the second tap stops it.
        recorder.findViewById(R.id.recordButton).performClick();
        MediaRecorder camera = ReflectionHelpers.getField(recorder, "recorder");
        Files.write(new File(shadowOf(camera).getOutputPath()).toPath(), new byte[]{1, 2, 3, 4});
        recorder.findViewById(R.id.recordButton).performClick();
        host.pump();
        host.top(ChatActivity.class);
        File video = peer.receiveFile(Files.createTempDirectory("peer").toFile());
        assertEquals(4, video.length());
        // Message types as asserted here: 1 after the video, 2 after the voice message, 3 for the
        // received photo.
        assertEquals(1, item(messages, 0).getType());

        sendVoice(chat);
        assertEquals(3, peer.receiveFile(Files.createTempDirectory("peer").toFile()).length());
        assertEquals(2, item(messages, 1).getType());

        File photo = new File(Files.createTempDirectory("photo").toFile(), "photo.JPG");
        Files.write(photo.toPath(), new byte[]{9, 9});
        // The file goes to the full jid, which needs the app's XMPP resource.
        peer.sendFile(login + "@localhost/" + resource(), photo);
        host.waitFor("the received photo", () -> messages.getAdapter().getCount() == 3);
        assertEquals(3, item(messages, 2).getType());
        // A received file's message text holds the local path where it was saved.
        assertTrue(new File(item(messages, 2).getMessage()).exists());

        shadowOf(chat).clickMenuItem(R.id.mediaHistory);
        host.pump();
        // The media history screen receives the chat id as the chatId extra.
        assertEquals(chatId, host.top(MediaHistoryActivity.class).getIntent().getLongExtra("chatId", 0));
    }

    @Test
    public void aRefusedVoiceMessageIsReportedAndThePlayerStopsWithTheChat() throws Exception {
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityNavigator.openChatScreen(tabs, DataProvider.findOrCreateChat(peer.jid, false), false);
        ChatActivity chat = host.waitForTop(ChatActivity.class);
        sendVoice(chat);
        // A refused transfer ends in notification id 0 carrying the error text.
        peer.refuseFile();
        host.waitFor("the refusal", () -> shadowOf(notifications).getNotification(0) != null && host.app.getString(R.string.error_while_tansferring)
                .equals(shadowOf(notifications).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));

        // Playing the voice message creates the adapter's player, which is read by reflection so
        // its state can be checked after the chat closes.
        row((ListView) chat.findViewById(R.id.chatList), 0).findViewById(R.id.audioPlayButton).performClick();
        MediaPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getField(chat, "chatAdapter"), "mediaPlayer");
        chat.onBackPressed();
        host.pump();
        // END is the shadow's state after release, so going back released the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void aNotificationOpensItsChatOverTheOpenOneAndBackGoesOnInTheFirst() throws Exception {
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Peer second = new Peer(Backend.newLogin("peer"), "secret");
        try {
            second.befriend(login);
            host.waitFor("the second peer among the contacts", () -> isContact(second.jid));
            peer.send(login + "@localhost", "to the first chat");
            host.waitFor("the first notification", () -> shadowOf(notifications).getNotification(1) != null);
            long first = DataProvider.findOrCreateChat(peer.jid, false);
            ActivityNavigator.openChatScreen(tabs, first, false);
            ChatActivity firstChat = host.waitForTop(ChatActivity.class);

            second.send(login + "@localhost", "to the second chat");
            // Both peers' messages use notification id 1, so the second message replaces the first
            // notification.
            host.waitFor("the second notification", () -> "to the second chat".equals(
                    shadowOf(notifications).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
            // The notification's pending intent is unwrapped to the intent it would start, which
            // must point at the second chat.
            Intent tap = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
            assertEquals(DataProvider.findOrCreateChat(second.jid, false), tap.getLongExtra(AbstractChatActivity.CHAT_ID, 0));
            // Started from the first chat, so the second one opens on top of it.
            firstChat.startActivity(tap);
            host.pump();
            ChatActivity secondChat = host.top(ChatActivity.class);
            assertEquals("to the second chat", item((ListView) secondChat.findViewById(R.id.chatList), 0).getMessage());

            secondChat.onBackPressed();
            host.pump();
            // Back must return to the very same first-chat instance, not a new one.
            assertTrue(host.top() == firstChat);
            type(firstChat.findViewById(R.id.chatInput), "back in the first chat");
            firstChat.findViewById(R.id.sendButton).performClick();
            assertEquals("back in the first chat", peer.nextMessage().getBody());
            // Two stored messages: the peer's incoming one and the one just sent.
            assertEquals(2, DataProvider.getChatMessages(first).size());
        } finally {
            // The second peer is closed even when an assertion fails.
            second.close();
        }
    }

    @Test
    public void aChatThatIsGoneSaysSoAndClosesTheApp() {
        // A chat id that was never created; the app reports it and closes all its screens, so no
        // activity is left on top.
        ActivityNavigator.openChatScreen(tabs, 424242, false);
        host.pump();
        assertEquals(host.app.getString(R.string.impossible_restore_chat), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() == null);
    }

    private void sendVoice(ChatActivity chat) throws Exception {
        long down = SystemClock.uptimeMillis();
        // Pressing the hold-to-talk button starts recording; three bytes are written into its
        // output so the voice file has length 3.
        chat.findViewById(R.id.holdAndTalkButton).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        MediaRecorder microphone = ReflectionHelpers.getField(chat, "mediaRecorder");
        Files.write(new File(shadowOf(microphone).getOutputPath()).toPath(), new byte[]{5, 6, 7});
        // Release 500 ms after the press with the same down time; the confirmation dialog with OK
        // then sends the recording.
        chat.findViewById(R.id.holdAndTalkButton).dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_UP, 0, 0, 0));
        App.dialog(host, R.string.ok).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    private String resource() {
        String user = com.quaririx.telexapp.linphone.LinphoneService.instance().getConnection().getUser();
        // The resource follows the first slash of the full user, so user@host/res yields res.
        return user.substring(user.indexOf('/') + 1);
    }

    static android.view.View row(AbsListView list, int position) {
        // Builds a fresh row from the adapter with no view to recycle, so it works without the
        // list being laid out.
        return ((ListAdapter) list.getAdapter()).getView(position, null, list);
    }

    static ChatMessage item(ListView list, int position) {
        return (ChatMessage) list.getAdapter().getItem(position);
    }
}
