/*
 * Robolectric tests that sign a freshly verified account in and drive the dialer, recent calls and
 * call screens, while the test registers its own Linphone core as the other party. That core
 * reports each call state to a listener that appends it to peerStates, and waitForPeer polls that
 * list while iterating the core. setUp must finish before each test, and tearDown destroys the
 * peer before shutting the host down.
 */
package com.quaririx.telexapp;

import static com.quaririx.telexapp.ChatTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quaririx.telexapp.database.DataProvider;
import com.quaririx.telexapp.linphone.LinphoneCallController;
import com.quaririx.telexapp.ui.activity.ChatActivity;
import com.quaririx.telexapp.ui.activity.IncomingPhoneCallActivity;
import com.quaririx.telexapp.ui.activity.PhoneCallActivity;
import com.quaririx.telexapp.ui.activity.TabActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The dialer, recent calls and voice calls with a second SIP user played by the
 * test.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    private final Host host = new Host();
    /**
     * Copy-on-write, so the listener can append states while the waitFor condition reads the list.
     */
    private final List<LinphoneCall.State> peerStates = new CopyOnWriteArrayList<LinphoneCall.State>();
    private String login;
    private String peerLogin;
    private TabActivity tabs;
    private LinphoneCore peer;

    @Before
    public void setUp() throws Exception {
        // A new login per test keeps accounts and their call histories apart.
        login = Backend.newLogin("call");
        Backend.verifiedAccount(login, "secret", "+15550040");
        tabs = App.signIn(host, login, "secret");
        // a friend whose SIP login is a phone number, as the dialer's formatter groups it
        peerLogin = "555" + (1000000 + (int) (Math.random() * 9000000));
        peer = LinphoneCoreFactory.instance().createLinphoneCore((lc, call, state, message) -> peerStates.add(state));
        peer.register("sip:" + peerLogin + "@sip.localhost", "secret");
    }

    @After
    public void tearDown() {
        peer.destroy();
        host.shutdown();
    }

    private void waitForPeer(LinphoneCall.State state) {
        host.waitFor("the peer's " + state, () -> {
            // The peer core has no loop of its own, so its SIP events are processed only here
            // while the test waits.
            peer.iterate();
            return peerStates.contains(state);
        });
    }

    @Test
    public void aCallFromAChatRingsConnectsShowsTheTimerMutesAndEnds() throws Exception {
        // The chat is created straight in the database with the peer's jid, which the call screen
        // then shows as the caller.
        long chatId = DataProvider.findOrCreateChat(peerLogin + "@localhost", false);
        ActivityNavigator.openChatScreen(tabs, chatId, false);
        host.waitForTop(ChatActivity.class).findViewById(R.id.phoneCallButton).performClick();
        waitForPeer(LinphoneCall.State.IncomingReceived);
        PhoneCallActivity call = host.top(PhoneCallActivity.class);
        assertEquals(peerLogin + "@localhost", ((TextView) call.findViewById(R.id.callerName)).getText().toString());

        peer.acceptCall(peer.getCurrentCall());
        TextView callTime = (TextView) call.findViewById(R.id.callTime);
        // The pattern accepts only 00:00 to 00:09, so it matches a timer that has just begun
        // counting.
        host.waitFor("the timer", () -> callTime.getText().toString().matches("00:0\\d"));
        call.findViewById(R.id.muteButton).performClick();
        call.findViewById(R.id.speakerButton).performClick();
        assertTrue(LinphoneCallController.getInstance().isMuttedVoiceCall());
        assertTrue(LinphoneCallController.getInstance().isSpeakerEnabled());

        call.findViewById(R.id.endCallButton).performClick();
        waitForPeer(LinphoneCall.State.CallEnd);
        host.waitForTop(ChatActivity.class);
        Cursor recents = DataProvider.getRecentCursor();
        assertTrue(recents.moveToFirst());
        // The newest recent call comes first, and its column 2 holds the address the call went to.
        assertEquals(peerLogin + "@localhost", recents.getString(2));
        recents.close();
    }

    @Test
    public void anIncomingCallIsAnsweredThenAnotherRejected() throws Exception {
        peer.invite("sip:" + login + "@sip.localhost");
        IncomingPhoneCallActivity incoming = host.waitForTop(IncomingPhoneCallActivity.class);
        // For an incoming call the name shows the bare SIP login, without the domain the outgoing
        // screen showed.
        assertEquals(peerLogin, ((TextView) incoming.findViewById(R.id.callerName)).getText().toString());
        incoming.findViewById(R.id.answerCallButton).performClick();
        PhoneCallActivity call = host.waitForTop(PhoneCallActivity.class);
        waitForPeer(LinphoneCall.State.StreamsRunning);
        TextView callTime = (TextView) call.findViewById(R.id.callTime);
        host.waitFor("the timer", () -> callTime.getText().toString().matches("00:0\\d"));
        peer.terminateCall(peer.getCurrentCall());
        host.waitForTop(TabActivity.class);

        // Cleared so the CallEnd left from the first call cannot satisfy the wait for the second
        // one.
        peerStates.clear();
        // the screen is off, so the call wakes it for as long as it lasts
        shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        peer.invite("sip:" + login + "@sip.localhost");
        host.waitForTop(IncomingPhoneCallActivity.class).findViewById(R.id.endCallButton).performClick();
        waitForPeer(LinphoneCall.State.CallEnd);
        host.waitForTop(TabActivity.class);
        // The wake lock taken for the ringing screen must be released once the call is rejected.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void anAppCallFromTheDialerRingsTheFriendThenACallToAnUnknownUserFailsOnce() {
        dial(peerLogin, 0);
        // Ten digits starting with 555 are shown grouped, as in (555) 123-4567.
        assertTrue(((EditText) tabs.findViewById(R.id.digits)).getText().toString().matches("\\(555\\) \\d{3}-\\d{4}"));
        waitForPeer(LinphoneCall.State.IncomingReceived);
        peer.terminateCall(peer.getCurrentCall());
        host.waitForTop(TabActivity.class);

        ShadowToast.reset();
        // A seven-digit number that no test registered, so this app call is expected to fail.
        dial("5551234", 0);
        host.waitFor("call failed", () -> host.app.getString(R.string.user_is_offline).equals(ShadowToast.getTextOfLatestToast()));
        // The last launched activity is read instead of the top one, since the failed call screen
        // is already closing.
        PhoneCallActivity call = (PhoneCallActivity) host.launched.get(host.launched.size() - 1);
        assertEquals(host.app.getString(R.string.call_failed), ((TextView) call.findViewById(R.id.callTime)).getText().toString());
        host.waitForTop(TabActivity.class);
        // Exactly one toast means the failure was reported once.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void theDialerPlacesPhoneCallsAndRecentsRedialNewestFirst() {
        ViewPager pager = (ViewPager) tabs.findViewById(R.id.pager);
        pager.setCurrentItem(0);
        host.pump();
        EditText digits = (EditText) tabs.findViewById(R.id.digits);
        for (int key : new int[]{R.id.one, R.id.two, R.id.three, R.id.four}) {
            tabs.findViewById(key).performClick();
        }
        tabs.findViewById(R.id.delete_button).performClick();
        // 1, 2, 3, 4 then delete leaves 123; non-digits are stripped because the field holds
        // formatted text.
        assertEquals("123", digits.getText().toString().replaceAll("\\D", ""));
        digits.getText().clear();
        // A long press on zero types a plus sign instead of 0.
        tabs.findViewById(R.id.zero).performLongClick();
        assertEquals("+", digits.getText().toString());
        digits.getText().clear();

        // Choice 1 hands the number to the phone's own dialer as an ACTION_CALL intent, which the
        // host records in outsideIntents.
        dial("111", 1);
        dial("222", 1);
        Intent call = host.outsideIntents.get(host.outsideIntents.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:222", call.getDataString());

        digits.setText("333");
        // 333 is only offered to the contacts app, so it never becomes a recent call.
        tabs.findViewById(R.id.addContactButton).performClick();
        host.pump();
        assertEquals(Intent.ACTION_INSERT, host.outsideIntents.get(host.outsideIntents.size() - 1).getAction());

        // Paging away to page 3 and back to page 1 brings the recents page into view again before
        // its list is read.
        pager.setCurrentItem(3, false);
        host.pump();
        pager.setCurrentItem(1, false);
        host.pump();
        ListView recents = (ListView) tabs.findViewById(R.id.recent_calls_view);
        assertEquals(2, recents.getAdapter().getCount());
        // Newest first: 222 is row 0 and 111 is row 1, so clicking row 1 redials 111.
        assertEquals("222", ((TextView) row(recents, 0).findViewById(R.id.leftElem)).getText().toString());
        recents.performItemClick(row(recents, 1), 1, recents.getAdapter().getItemId(1));
        host.pump();
        assertEquals("tel:111", host.outsideIntents.get(host.outsideIntents.size() - 1).getDataString());
    }

    /**
     * Types the number into the dialer and picks an app call (0) or a phone call (1).
     */
    private void dial(String number, int choice) {
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(0);
        // pump runs the pending main-looper work after each step, so the next lookup sees its
        // effect.
        host.pump();
        ((EditText) tabs.findViewById(R.id.digits)).setText(number);
        tabs.findViewById(R.id.dialButton).performClick();
        host.pump();
        // The latest dialog is the one the dial button just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        host.pump();
    }
}
