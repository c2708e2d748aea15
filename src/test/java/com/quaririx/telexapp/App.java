package com.quaririx.telexapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.quaririx.telexapp.cache.SettingsCache;
import com.quaririx.telexapp.cache.SettingsCacheFactory;
import com.quaririx.telexapp.ui.activity.LoginActivity;
import com.quaririx.telexapp.ui.activity.TabActivity;

import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Steps through the app that several tests share.
 */
final class App {

    private App() {
    }

    /**
     * Signs in from the login screen, past the terms and the welcome tour, to the main tabs.
     */
    static TabActivity signIn(Host host, String login, String password) {
        SettingsCache cache = SettingsCacheFactory.getSettingsCache(host.app);
        cache.setAgreeWithTerms(true);
        cache.setIsFirstLogin(false);
        LoginActivity screen = (LoginActivity) host.launch(LoginActivity.class);
        type(screen.findViewById(R.id.login), login);
        type(screen.findViewById(R.id.password), password);
        screen.findViewById(R.id.signInButton).performClick();
        return host.waitForTop(TabActivity.class);
    }

    /**
     * Signs in a new login, which the backend sends to phone verification.
     */
    static void signInExpectingVerification(Host host, String login, String password) {
        SettingsCacheFactory.getSettingsCache(host.app).setAgreeWithTerms(true);
        LoginActivity screen = (LoginActivity) host.launch(LoginActivity.class);
        type(screen.findViewById(R.id.login), login);
        type(screen.findViewById(R.id.password), password);
        screen.findViewById(R.id.signInButton).performClick();
        host.waitForTop(com.quaririx.telexapp.ui.activity.VerifyPhoneActivity.class);
    }

    /**
     * Waits for the showing dialog whose positive button reads the given text.
     */
    static AlertDialog dialog(Host host, int positiveText) {
        String text = host.app.getString(positiveText);
        host.waitFor("dialog with " + text, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null
                    && text.contentEquals(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void type(Object editText, String text) {
        ((EditText) editText).setText(text);
    }
}
