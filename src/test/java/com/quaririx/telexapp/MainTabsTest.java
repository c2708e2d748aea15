/*
 * Tests for the main screen after a fresh verified account has signed in: the tab host and the
 * pager follow each other, logout returns to the sign-in screen, settings are saved only when
 * every field is valid, and the switch turns on the outgoing-call receiver. They also check how
 * that receiver rewrites a dialed number, and the app's response when its XMPP connection is cut
 * or its server is stopped. The host, the signed-in tab screen and the settings cache are set up
 * before each test and the host is shut down after it.
 */
package com.quaririx.telexapp;

import static com.quaririx.telexapp.App.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.quaririx.telexapp.cache.SettingsCache;
import com.quaririx.telexapp.cache.SettingsCacheFactory;
import com.quaririx.telexapp.linphone.LinphoneService;
import com.quaririx.telexapp.receiver.OutgoingCallInterceptor;
import com.quaririx.telexapp.ui.activity.LoginActivity;
import com.quaririx.telexapp.ui.activity.TabActivity;
import com.quaririx.telexapp.ui.widget.OldSwitch;

import java.net.Socket;

import org.jivesoftware.smack.Connection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main tabs, settings, the outgoing-call interceptor and a lost
 * connection.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own host, and tearDown shuts
     * it down.
     */
    private final Host host = new Host();
    private SettingsCache cache;
    private TabActivity tabs;

    @Before
    public void signIn() throws Exception {
        String login = Backend.newLogin("tabs");
        Backend.verifiedAccount(login, "secret", "+15550010");
        tabs = App.signIn(host, login, "secret");
        // The cache is fetched after sign-in so the assertions see the state that sign-in and the
        // later steps leave in it.
        cache = SettingsCacheFactory.getSettingsCache(host.app);
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void tabsAndPagerStayInStepAndLogoutReturnsToLogin() {
        ViewPager pager = (ViewPager) tabs.findViewById(R.id.pager);
        TabHost tabHost = (TabHost) tabs.findViewById(R.id.tabHost);
        // Sign-in lands on page 3. The test then changes the tab and checks the pager, and changes
        // the pager and checks the tab, so both directions of syncing are covered.
        assertEquals(3, pager.getCurrentItem());
        tabHost.setCurrentTab(0);
        host.pump();
        assertEquals(0, pager.getCurrentItem());
        pager.setCurrentItem(4);
        host.pump();
        assertEquals(4, tabHost.getCurrentTab());

        shadowOf(tabs).clickMenuItem(R.id.logout);
        // Logout asks for confirmation in a dialog with an OK button. Only after the positive
        // button does the app stop the service, clear authentication and show the sign-in screen.
        App.dialog(host, R.string.ok).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitForTop(LoginActivity.class);
        assertFalse(cache.isUserAuthenticated());
        assertFalse(LinphoneService.isReady());
    }

    @Test
    public void settingsSaveOnlyValidValuesAndTheSwitchTurnsTheInterceptorOn() {
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(4);
        host.pump();
        // The settings widgets are looked up only after the pager shows page 4, where they live.
        OldSwitch interceptorSwitch = (OldSwitch) tabs.findViewById(R.id.receiver_status);
        ComponentName interceptor = new ComponentName(host.app, OutgoingCallInterceptor.class);
        assertFalse(interceptorSwitch.isSwitchOn());
        tabs.findViewById(R.id.button_on).performClick();
        // The switch starts off. Pressing the on button enables the receiver component in the
        // package manager rather than just changing the switch.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, host.app.getPackageManager().getComponentEnabledSetting(interceptor));

        type(tabs.findViewById(R.id.prefix), "77");
        type(tabs.findViewById(R.id.access_number), "5551234");
        // "12" is too short for a phone number, so the whole save is refused: the prefix stays at
        // its default even though "77" and "5551234" were valid.
        type(tabs.findViewById(R.id.my_phone), "12");
        tabs.findViewById(R.id.save_settings).performClick();
        assertEquals(cache.getDefaultPrefix(), cache.getPrefix());
        // With an 11-digit phone number all three fields pass, and the same save now stores each
        // of them.
        type(tabs.findViewById(R.id.my_phone), "15551234567");
        tabs.findViewById(R.id.save_settings).performClick();
        assertEquals("77", cache.getPrefix());
        assertEquals("5551234", cache.getAccessNumber());
        assertEquals("15551234567", cache.getPhoneNumber());

        tabs.findViewById(R.id.restore_defaults).performClick();
        // Restore defaults puts the default prefix back into the field on screen.
        assertEquals(cache.getDefaultPrefix(), ((EditText) tabs.findViewById(R.id.prefix)).getText().toString());
        tabs.findViewById(R.id.privacyPolicy).performClick();
        assertTrue(App.dialog(host, R.string.ok).isShowing());
    }

    @Test
    public void theInterceptorRewritesANumberWithThePrefix() {
        // The number and settings are written straight into the cache, so this test does not
        // depend on the settings screen.
        cache.saveCurrentPhoneNumber("15551234567");
        android.os.Bundle settings = new android.os.Bundle();
        settings.putString(SettingsCache.PREFIX_KEY, "77");
        settings.putString(SettingsCache.ACCESS_NUMBER_KEY, "5551234");
        cache.save(settings);

        // "3123" does not start with the prefix "77", so no outside intent may be started.
        host.app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "3123"), null);
        host.pump();
        assertTrue(host.outsideIntents.isEmpty());

        host.app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "77123"), null);
        host.pump();
        Intent call = host.outsideIntents.get(0);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel", call.getData().getScheme());
        // "77123" starts with the prefix. The call goes to the access number, then a comma, then
        // the dialed number with "#" appended: 5551234,77123#.
        assertEquals("5551234,77123#", call.getData().getSchemeSpecificPart());
        TextView contact = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.contact);
        assertEquals("Calling 77123#", contact.getText().toString());
    }

    @Test
    public void aLostConnectionIsOpenedAgain() throws Exception {
        Connection connection = LinphoneService.instance().getConnection();
        ((Socket) ReflectionHelpers.getField(connection, "socket")).close();
        host.waitFor("connection lost toast", () -> host.app.getString(R.string.connection_lost).equals(ShadowToast.getTextOfLatestToast()));
        host.waitFor("the connection back", () -> LinphoneService.instance().isConnected());
        // After reconnecting, the tab screen must still be the top activity.
        host.top(TabActivity.class);
    }

    @Test
    public void aFailedReconnectionSignsOut() throws Exception {
        // Stops the XMPP server from its pid file and loops on kill -0 until the process is gone,
        // so the app's reconnection attempts cannot succeed.
        assertEquals(0, new ProcessBuilder("bash", "-c",
                "pid=$(cat stubs/run/prosody.pid); kill $pid; while kill -0 $pid 2>/dev/null; do sleep 0.1; done").start().waitFor());
        try {
            host.waitForTop(LoginActivity.class);
            assertFalse(cache.isUserAuthenticated());
        } finally {
            // The servers are restarted in finally, even when an assertion fails, so later tests
            // find them running. A non-zero exit from the start script fails the test.
            assertEquals(0, new ProcessBuilder("bash", "stubs/servers.sh", "start").inheritIO().start().waitFor());
        }
    }
}
