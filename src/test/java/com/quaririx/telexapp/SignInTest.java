/*
 * Tests of getting into the app, each driving it from the sign-in screen through a Host. They
 * cover creating a profile through phone verification and the welcome tour, an expired and resent
 * code, a bad number, a wrong password, a stopped backend, the update dialog and signing in again
 * from stored state. Some tests change backend settings or stop a server. The teardown and the
 * finally blocks undo that, so the next test starts from running servers and default settings.
 */
package com.quaririx.telexapp;

import static com.quaririx.telexapp.App.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.quaririx.telexapp.cache.SettingsCacheFactory;
import com.quaririx.telexapp.linphone.LinphoneService;
import com.quaririx.telexapp.ui.activity.CreateProfileActivity;
import com.quaririx.telexapp.ui.activity.LoginActivity;
import com.quaririx.telexapp.ui.activity.StateCodesActivity;
import com.quaririx.telexapp.ui.activity.TabActivity;
import com.quaririx.telexapp.ui.activity.VerifyCodeActivity;
import com.quaririx.telexapp.ui.activity.VerifyPhoneActivity;
import com.quaririx.telexapp.ui.activity.WelcomeActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-in, a new profile, phone verification and the welcome tour.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private final Host host = new Host();

    @After
    public void tearDown() throws Exception {
        host.shutdown();
        // Passing null after each test keeps settings such as codeLifetime or lastVersion from
        // reaching the next test.
        Backend.settings(null);
    }

    @Test
    public void newProfileVerifiesItsPhoneThenSeesTheTourAndTheChats() throws Exception {
        SettingsCacheFactory.getSettingsCache(host.app).setAgreeWithTerms(true);
        String login = Backend.newLogin("new");
        host.launch(LoginActivity.class).findViewById(R.id.createProfile).performClick();
        host.pump();
        CreateProfileActivity profile = host.top(CreateProfileActivity.class);
        type(profile.findViewById(R.id.login), login);
        type(profile.findViewById(R.id.password), "secret");
        // The repeated password differs only in the case of its last letter, and that alone is
        // enough for creation to be refused with the mismatch toast.
        type(profile.findViewById(R.id.repeatPassword), "secreT");
        profile.findViewById(R.id.createButton).performClick();
        assertEquals(host.app.getString(R.string.passwords_do_not_match), ShadowToast.getTextOfLatestToast());
        type(profile.findViewById(R.id.repeatPassword), "secret");
        profile.findViewById(R.id.createButton).performClick();

        VerifyPhoneActivity verifyPhone = host.waitForTop(VerifyPhoneActivity.class);
        verifyPhone.findViewById(R.id.select_code_button).performClick();
        host.pump();
        StateCodesActivity codes = host.top(StateCodesActivity.class);
        type(codes.findViewById(R.id.search), "united k");
        host.pump();
        ListView list = (ListView) codes.findViewById(R.id.codeList);
        // Searching "united k" leaves one country. Picking it sets the code button to "GB +44".
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        host.pump();
        assertEquals("GB +44", ((Button) verifyPhone.findViewById(R.id.select_code_button)).getText().toString());
        // The ten digits 7946095812 after +44 make +447946095812, the number whose SMS code is
        // fetched below.
        for (int key : new int[]{R.id.seven, R.id.nine, R.id.four, R.id.six, R.id.zero, R.id.nine, R.id.five, R.id.eight, R.id.one, R.id.two}) {
            verifyPhone.findViewById(key).performClick();
        }
        verifyPhone.findViewById(R.id.continueButton).performClick();

        VerifyCodeActivity verifyCode = host.waitForTop(VerifyCodeActivity.class);
        // "1" is not the sent code, so the wrong-code toast must appear before the real code is
        // typed.
        type(verifyCode.findViewById(R.id.verificationCode), "1");
        verifyCode.findViewById(R.id.continueButton).performClick();
        host.waitFor("wrong code toast", () -> host.app.getString(R.string.wrong_verify_code).equals(ShadowToast.getTextOfLatestToast()));
        type(verifyCode.findViewById(R.id.verificationCode), Backend.smsCode("+447946095812"));
        verifyCode.findViewById(R.id.continueButton).performClick();

        WelcomeActivity welcome = host.waitForTop(WelcomeActivity.class);
        ViewPager pages = (ViewPager) welcome.findViewById(R.id.pager);
        assertEquals(4, pages.getAdapter().getCount());
        // The tour has four pages, and the test moves to the last one, index 3, before pressing
        // done.
        pages.setCurrentItem(3);
        host.pump();
        welcome.findViewById(R.id.doneButton).performClick();
        host.pump();
        TabActivity tabs = host.top(TabActivity.class);
        // The first screen after the tour is tab page 3, with the service connected and the
        // first-login flag cleared.
        assertEquals(3, ((ViewPager) tabs.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(LinphoneService.instance().isConnected());
        assertFalse(SettingsCacheFactory.getSettingsCache(host.app).isFirstLogin());
    }

    @Test
    public void anExpiredCodeIsRefusedAndANewOneIsSentWhenTheCountdownEnds() throws Exception {
        Backend.settings("{\"codeLifetime\": 1}");
        App.signInExpectingVerification(host, Backend.newLogin("exp"), "secret");
        VerifyPhoneActivity verifyPhone = host.top(VerifyPhoneActivity.class);
        type(verifyPhone.findViewById(R.id.edit_number), "15550001");
        verifyPhone.findViewById(R.id.continueButton).performClick();
        VerifyCodeActivity verifyCode = host.waitForTop(VerifyCodeActivity.class);
        // The number was typed without a plus, and the code is read under +15550001.
        String code = Backend.smsCode("+15550001");
        // Pressing continue with the code field still empty gives the enter-code toast, not an
        // expired one.
        verifyCode.findViewById(R.id.continueButton).performClick();
        assertEquals(host.app.getString(R.string.enter_received_code), ShadowToast.getTextOfLatestToast());
        Thread.sleep(1500);
        // The sleep lets real time pass beyond the short code lifetime on the backend. Idling the
        // main looper for 2 seconds runs out the app's own countdown as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        type(verifyCode.findViewById(R.id.verificationCode), code);
        verifyCode.findViewById(R.id.continueButton).performClick();
        host.waitFor("expired toast", () -> host.app.getString(R.string.expired_verify_code).equals(ShadowToast.getTextOfLatestToast()));

        verifyCode.findViewById(R.id.resendButton).performClick();
        // The resend is seen as a change in the code the backend holds for the same number.
        host.waitFor("a second code", () -> {
            try {
                return !code.equals(Backend.smsCode("+15550001"));
            } catch (Exception e) {
                // smsCode throws checked exceptions, so they are wrapped to fit inside the wait
                // condition.
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void aBadNumberIsRefused() throws Exception {
        App.signInExpectingVerification(host, Backend.newLogin("bad"), "secret");
        VerifyPhoneActivity verifyPhone = host.top(VerifyPhoneActivity.class);
        type(verifyPhone.findViewById(R.id.edit_number), "12");
        verifyPhone.findViewById(R.id.continueButton).performClick();
        // "12" is refused on the spot, so the toast is checked without waiting.
        assertEquals(host.app.getString(R.string.number_format), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWrongPasswordGivesInvalidCredentials() throws Exception {
        String login = Backend.newLogin("pw");
        Backend.verifiedAccount(login, "right", "+15550002");
        LoginActivity screen = (LoginActivity) host.launch(LoginActivity.class);
        type(screen.findViewById(R.id.login), login);
        type(screen.findViewById(R.id.password), "wrong");
        screen.findViewById(R.id.signInButton).performClick();
        host.waitFor("invalid credentials toast",
                () -> host.app.getString(R.string.invalid_email_or_password).equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, the sign-in screen stays on top.
        host.top(LoginActivity.class);
    }

    @Test
    public void aStoppedBackendGivesServerNotResponding() throws Exception {
        Process stop = new ProcessBuilder("bash", "-c",
                "pid=$(cat stubs/run/backend.pid); kill $pid; while kill -0 $pid 2>/dev/null; do sleep 0.1; done").start();
        assertEquals(0, stop.waitFor());
        try {
            LoginActivity screen = (LoginActivity) host.launch(LoginActivity.class);
            type(screen.findViewById(R.id.login), "anyone");
            type(screen.findViewById(R.id.password), "secret");
            screen.findViewById(R.id.signInButton).performClick();
            host.waitFor("server not responding toast",
                    () -> host.app.getString(R.string.server_not_responding).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            assertEquals(0, new ProcessBuilder("bash", "stubs/servers.sh", "start").inheritIO().start().waitFor());
        }
    }

    @Test
    public void theUpdateDialogOpensTheStoreOrGoesOnSigningIn() throws Exception {
        String login = Backend.newLogin("upd");
        Backend.verifiedAccount(login, "secret", "+15550003");
        // lastVersion is set to 9.9 so that sign-in shows the update dialog.
        Backend.settings("{\"lastVersion\": \"9.9\"}");
        SettingsCacheFactory.getSettingsCache(host.app).setIsFirstLogin(false);
        LoginActivity screen = (LoginActivity) host.launch(LoginActivity.class);
        type(screen.findViewById(R.id.login), login);
        type(screen.findViewById(R.id.password), "secret");
        screen.findViewById(R.id.signInButton).performClick();
        App.dialog(host, R.string.update).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        Intent store = host.outsideIntents.get(host.outsideIntents.size() - 1);
        // The positive button opens the store page for the app's package as an outside intent.
        assertEquals("market://details?id=com.quaririx.telexapp", store.getDataString());

        screen.findViewById(R.id.signInButton).performClick();
        // A second sign-in brings the dialog back, and its negative button carries on into the tab
        // screen.
        App.dialog(host, R.string.update).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.waitForTop(TabActivity.class);
    }

    @Test
    public void aSignedInUserIsSignedInAgainWithoutTyping() throws Exception {
        String login = Backend.newLogin("again");
        Backend.verifiedAccount(login, "secret", "+15550004");
        App.signIn(host, login, "secret");
        // Shutting down the host does not clear the saved sign-in, so launching the sign-in screen
        // again moves straight on to the tabs.
        host.shutdown();

        host.launch(LoginActivity.class);
        host.waitForTop(TabActivity.class);
    }
}
