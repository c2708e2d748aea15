/*
 * Checks the friends tab end to end. setUp installs a phone book with two entries, signs a fresh
 * verified account in through a Host, and has two peers befriend it, waiting until each appears
 * among the contacts. The one test moves the tab pager away and back, then reads the rendered list
 * through names, which turns each adapter row into its separator letter or its shown name. It then
 * filters by search text, opens Ann's row and her detail, starts a chat from there, asks to edit
 * the contact and backs out to the list. tearDown closes both peers before the host shuts down.
 */
package com.quaririx.telexapp;

import static com.quaririx.telexapp.App.type;
import static com.quaririx.telexapp.ChatTest.isContact;
import static com.quaririx.telexapp.ChatTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quaririx.telexapp.ui.activity.AbstractChatActivity;
import com.quaririx.telexapp.ui.activity.ChatActivity;
import com.quaririx.telexapp.ui.activity.TabActivity;
import com.quaririx.telexapp.ui.adapter.ContactsArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The friends tab, the phone book merged with the app's contacts from the roster.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    private final Host host = new Host();
    private Peer ann;
    private Peer zed;
    private TabActivity tabs;

    @Before
    public void setUp() throws Exception {
        PhoneBook phoneBook = PhoneBook.install();
        // Ann's login is "555" followed by the clock's last seven digits, so the phone book entry
        // and the peer account share one number, and the list below expects them as a single row;
        // e.g. a clock of 1234567890123 gives "5557890123".
        String annLogin = "555" + (System.currentTimeMillis() % 10000000);
        phoneBook.add("Ann Friend", annLogin, "ann@example.com");
        // Bob's number is never given to a Peer, so his row is expected without the app's icon.
        phoneBook.add("Bob Phone", "5551111", null);
        String login = Backend.newLogin("friends");
        Backend.verifiedAccount(login, "secret", "+15550050");
        tabs = App.signIn(host, login, "secret");
        ann = new Peer(annLogin, "secret");
        zed = new Peer(Backend.newLogin("zed"), "secret");
        // Each peer sends a friend request, and the wait after each keeps the test from reading
        // the list before the roster holds that peer.
        for (Peer peer : new Peer[]{ann, zed}) {
            peer.befriend(login);
            host.waitFor("the peer among the contacts", () -> isContact(peer.jid));
        }
    }

    @After
    public void tearDown() {
        ann.close();
        zed.close();
        host.shutdown();
    }

    @Test
    public void friendsMergeThePhoneBookWithAppContactsAndOpenTheirDetail() {
        ViewPager pager = (ViewPager) tabs.findViewById(R.id.pager);
        // away and back, so that the friends page is made anew with the contacts synchronized since
        pager.setCurrentItem(0, false);
        host.pump();
        // Page 2 is the one whose contacts_list is read next.
        pager.setCurrentItem(2, false);
        host.pump();
        ListView list = (ListView) tabs.findViewById(R.id.contacts_list);
        // Separator letters sit before each group of alphabetically sorted names; zed has no phone
        // book entry and is shown by his login under Z, giving six rows in all.
        assertEquals("[A, Ann Friend, B, Bob Phone, Z, " + zed.login + "]", names(list).toString());
        // Row 1 is Ann, an app user, so the icon shows; row 3 is Bob, known only from the phone
        // book, so it is gone.
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.telexIcon).getVisibility());
        assertEquals(View.GONE, row(list, 3).findViewById(R.id.telexIcon).getVisibility());

        // "bo" keeps only Bob and his letter; clearing the search brings back the full list, which
        // the row positions below rely on.
        type(tabs.findViewById(R.id.searchEdit), "bo");
        host.pump();
        assertEquals("[B, Bob Phone]", names(list).toString());
        type(tabs.findViewById(R.id.searchEdit), "");
        host.pump();

        View annRow = row(list, 1);
        // A long click on Ann's row must reveal her call and chat buttons.
        list.getOnItemLongClickListener().onItemLongClick(list, annRow, 1, 1);
        assertEquals(View.VISIBLE, annRow.findViewById(R.id.callButton).getVisibility());
        assertEquals(View.VISIBLE, annRow.findViewById(R.id.chatButton).getVisibility());

        // A plain click opens the detail, whose header shows her name and whose data list has two
        // entries.
        list.performItemClick(annRow, 1, 1);
        host.pump();
        assertEquals("Ann Friend", ((TextView) tabs.findViewById(R.id.leftElem)).getText().toString());
        ListView data = (ListView) tabs.findViewById(R.id.dataList);
        assertEquals(2, data.getAdapter().getCount());

        tabs.findViewById(R.id.chatButton).performClick();
        // Picks the dialog's second item; the chat then opened must be addressed to Ann's jid.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        host.waitForTop(ChatActivity.class);
        assertEquals(ann.jid, com.quaririx.telexapp.database.DataProvider.getChat(AbstractChatActivity.getCurrentChatId()).getChatUrl());
        // Closing the chat and pumping returns to the tabs, still on Ann's detail.
        host.top().finish();
        host.pump();

        shadowOf(tabs).clickMenuItem(R.id.editContact);
        host.pump();
        // Editing is handed to another app, so the Host only records the intent with ACTION_EDIT
        // instead of starting it.
        assertEquals(Intent.ACTION_EDIT, host.outsideIntents.get(host.outsideIntents.size() - 1).getAction());
        // Back leaves the detail: its data list is gone and the friends list again has its six
        // rows.
        tabs.onBackPressed();
        host.pump();
        assertNull(tabs.findViewById(R.id.dataList));
        assertEquals(6, ((ListView) tabs.findViewById(R.id.contacts_list)).getAdapter().getCount());
    }

    /**
     * Renders every row with no view to reuse and reads the separator text for separator rows and
     * the left element for the others.
     */
    private static List<String> names(ListView list) {
        ContactsArrayAdapter adapter = (ContactsArrayAdapter) list.getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, list);
            TextView text = (TextView) (adapter.isSeparator(i) ? view.findViewById(R.id.separator) : view.findViewById(R.id.leftElem));
            names.add(text.getText().toString());
        }
        return names;
    }
}
