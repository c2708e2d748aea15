/*
 * Tests the media history screen of a chat with a second user that the test plays itself. Setup
 * signs in, has that user befriend the account, and waits until the app lists it as a contact. It
 * then writes two image files and one video file into the app's files directory and saves each as
 * a message in that chat. Finally it opens the chat and picks the media history from its menu. The
 * single test then goes through counting, opening, selecting, sharing to that user and deleting on
 * the same grid, in that order, since each step builds on the grid the last one left.
 */
package com.quaririx.telexapp;

import static com.quaririx.telexapp.ChatTest.isContact;
import static com.quaririx.telexapp.ChatTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaririx.telexapp.database.DataProvider;
import com.quaririx.telexapp.ui.activity.ChatActivity;
import com.quaririx.telexapp.ui.activity.MediaHistoryActivity;
import com.quaririx.telexapp.ui.activity.ShareFriendsActivity;
import com.quaririx.telexapp.ui.activity.TabActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A chat's media history, with a friend played by the test to share with.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaHistoryTest {

    private final Host host = new Host();
    private Peer peer;
    private MediaHistoryActivity history;

    @Before
    public void setUp() throws Exception {
        String login = Backend.newLogin("media");
        Backend.verifiedAccount(login, "secret", "+15550060");
        TabActivity tabs = App.signIn(host, login, "secret");
        peer = new Peer(Backend.newLogin("viewer"), "secret");
        peer.befriend(login);
        // befriend only sends the request, so the test waits until the app has added the peer as a
        // contact.
        host.waitFor("the peer among the contacts", () -> isContact(peer.jid));

        long chatId = DataProvider.findOrCreateChat(peer.jid, false);
        for (String name : new String[]{"one.jpg", "two.jpg", "clip.mp4"}) {
            File file = new File(host.app.getFilesDir(), name);
            // Each file holds its own name's bytes, so none is empty and the sizes checked on
            // arrival are above zero.
            Files.write(file.toPath(), name.getBytes());
            // The mp4 is saved with 1 and each jpg with 3. That split is what the info label later
            // counts as 2 photos and 1 video.
            DataProvider.saveMessage(chatId, file.getAbsolutePath(), name.endsWith("mp4") ? 1 : 3, -1);
        }
        ActivityNavigator.openChatScreen(tabs, chatId, false);
        shadowOf(host.waitForTop(ChatActivity.class)).clickMenuItem(R.id.mediaHistory);
        host.pump();
        history = host.top(MediaHistoryActivity.class);
    }

    @After
    public void tearDown() {
        peer.close();
        host.shutdown();
    }

    @Test
    public void theGridCountsOpensSelectsSharesAndDeletes() throws Exception {
        GridView grid = (GridView) history.findViewById(R.id.gridView);
        TextView info = (TextView) history.findViewById(R.id.infoTextView);
        assertEquals("2 photos, 1 video", info.getText().toString());
        grid.performItemClick(row(grid, 0), 0, 0);
        host.pump();
        Intent viewer = host.outsideIntents.get(host.outsideIntents.size() - 1);
        assertEquals("image/*", viewer.getType());

        // In selection mode, clicks select instead of opening, and the label counts only what is
        // selected.
        shadowOf(history).clickMenuItem(R.id.selectMediaObjects);
        grid.performItemClick(row(grid, 0), 0, 0);
        grid.performItemClick(row(grid, 1), 1, 1);
        assertEquals("2 photos", info.getText().toString());
        history.findViewById(R.id.mediaFacebookButton).performClick();
        // This share button here only shows the toast asking to install the app it needs.
        assertEquals(host.app.getString(R.string.install_facebook), ShadowToast.getTextOfLatestToast());

        history.findViewById(R.id.mediaShareButton).performClick();
        host.pump();
        ShareFriendsActivity share = host.top(ShareFriendsActivity.class);
        ListView friends = (ListView) share.findViewById(R.id.friendsList);
        friends.performItemClick(row(friends, 1), 1, 1);
        share.findViewById(R.id.shareButton).performClick();
        File directory = Files.createTempDirectory("shared").toFile();
        // One file is expected for each of the two selected photos. Each receiveFile accepts the
        // next offer and waits for it to complete.
        assertTrue(peer.receiveFile(directory).length() > 0);
        assertTrue(peer.receiveFile(directory).length() > 0);
        host.pump();
        // When sharing ends, the media history must be on top again, with the success toast.
        host.top(MediaHistoryActivity.class);
        assertEquals(host.app.getString(R.string.file_share_ok), ShadowToast.getTextOfLatestToast());

        shadowOf(history).clickMenuItem(R.id.selectMediaObjects);
        // Cell 2 is the video, so the label shows only 1 video.
        grid.performItemClick(row(grid, 2), 2, 2);
        assertEquals("1 video", info.getText().toString());
        history.findViewById(R.id.mediaDeleteButton).performClick();
        // Deleting needs the confirmation dialog's positive button.
        App.dialog(host, android.R.string.yes).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        // After the delete, the grid and the label count only the two photos left.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("2 photos", info.getText().toString());
    }
}
