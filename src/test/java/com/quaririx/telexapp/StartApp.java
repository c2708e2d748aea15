/*
 * Runs the app from SplashScreen under Robolectric and prints each activity it reaches, with its
 * visible texts. start launches the splash through Host and then, every 50 ms, pumps the host and
 * prints top() whenever it becomes a different non-null activity. It stops at TermsOfUsageActivity
 * or LoginActivity, or after 15 seconds, and then shuts the host down. The two print methods walk
 * the decor view depth first.
 */
package com.quaririx.telexapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaririx.telexapp.ui.activity.LoginActivity;
import com.quaririx.telexapp.ui.activity.SplashScreen;
import com.quaririx.telexapp.ui.activity.TermsOfUsageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (README): runs the manifest's launcher activity in Robolectric, the Android
 * host here, and prints each screen it reaches with its visible texts, until the terms or the
 * login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        Host host = new Host();
        Activity shown = host.launch(SplashScreen.class);
        print(shown);
        // The test asserts nothing, so it ends normally after 15 s whether or not a target screen
        // appeared.
        long end = System.currentTimeMillis() + 15000;
        while (!(shown instanceof TermsOfUsageActivity || shown instanceof LoginActivity) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            host.pump();
            // A null top is ignored, so shown keeps the last activity and the loop goes on
            // waiting.
            if (host.top() != shown && host.top() != null) {
                shown = host.top();
                print(shown);
            }
        }
        host.shutdown();
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Returning here also skips every child, so nothing inside an invisible or gone group is
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString().trim().replace('\n', ' ');
            // A 250-character text prints as its first 100 characters followed by an ellipsis.
            System.out.println("   " + (text.length() > 100 ? text.substring(0, 100) + "…" : text));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
