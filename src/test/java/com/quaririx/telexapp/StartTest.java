/*
 * Robolectric tests of the start flow from SplashScreen. With terms not yet accepted, the flow
 * waits for TermsOfUsageActivity. There, agree leads to LoginActivity and stores the acceptance in
 * the settings cache, while disagree leaves no activity on top and stores nothing. With acceptance
 * stored beforehand, the flow reaches login directly. Each test gets its own Host, because JUnit
 * builds a new instance per test, and tearDown shuts that host down.
 */
package com.quaririx.telexapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.quaririx.telexapp.cache.SettingsCacheFactory;
import com.quaririx.telexapp.ui.activity.LoginActivity;
import com.quaririx.telexapp.ui.activity.SplashScreen;
import com.quaririx.telexapp.ui.activity.TermsOfUsageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The splash screen, then the terms or the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Host host = new Host();

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void freshInstallShowsTermsAndAcceptOpensLogin() {
        host.launch(SplashScreen.class);
        TermsOfUsageActivity terms = host.waitForTop(TermsOfUsageActivity.class);
        assertTrue(((TextView) terms.findViewById(R.id.terms)).getText().toString().startsWith("TERMS OF USE"));

        terms.findViewById(R.id.agree).performClick();
        host.pump();
        host.top(LoginActivity.class);
        assertTrue(SettingsCacheFactory.getSettingsCache(host.app).isAgreeWithTerms());
    }

    @Test
    public void declineClosesTheTerms() {
        host.launch(SplashScreen.class);
        host.waitForTop(TermsOfUsageActivity.class).findViewById(R.id.disagree).performClick();
        host.pump();
        assertTrue(host.top() == null);
        assertFalse(SettingsCacheFactory.getSettingsCache(host.app).isAgreeWithTerms());
    }

    @Test
    public void acceptedTermsGoStraightToLogin() {
        // This is set before the launch, so the splash starts with the terms already accepted in
        // the settings cache.
        SettingsCacheFactory.getSettingsCache(host.app).setAgreeWithTerms(true);
        host.launch(SplashScreen.class);
        host.waitForTop(LoginActivity.class);
    }

    @Test
    public void backOnTheSplashOpensNothingLater() throws Exception {
        host.launch(SplashScreen.class).onBackPressed();
        host.pump();
        // This waits 3.5 s of real time between two pumps. The test then expects no activity on
        // top and exactly one entry in host.launched, the splash itself.
        Thread.sleep(3500);
        host.pump();
        assertTrue(host.top() == null);
        assertEquals(1, host.launched.size());
    }
}
