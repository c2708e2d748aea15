/*
 * Shows the terms of use and the privacy policy as cancelable alert dialogs. Each dialog's text is
 * read at call time from a raw resource, and each title comes from a string resource. Only the
 * terms dialog passes a caller listener to its OK button; the privacy dialog's OK button just
 * dismisses it.
 */
package com.quaririx.telexapp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.quaririx.telexapp.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public class Eula {

    public static void showTermsOfUse(Context activity, DialogInterface.OnClickListener positiveClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(readFile(activity, R.raw.eula));
        builder.setCancelable(true);
        builder.setTitle(R.string.terms_of_use);
        builder.setPositiveButton(R.string.ok, positiveClickListener);
        builder.create().show();
    }
    
    public static void showPrivacyPolicy(Context activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(readFile(activity, R.raw.privacy_policy));
        builder.setCancelable(true);
        builder.setTitle(R.string.privacy_policy);
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }


    /**
     * Reads the resource line by line and ends each line with '\n', so the text always has a
     * trailing newline. On an IOException it returns an empty string. The reader is closed in
     * every case.
     */
    private static CharSequence readFile(Context activity, int file) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(activity.getResources().openRawResource(file)));
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null) {
                buffer.append(line).append('\n');
            }
            return buffer;
        } catch (IOException e) {
            return "";
        } finally {
            closeStream(in);
        }
    }

    /**
     * Errors on close are ignored so they cannot replace readFile's result.
     */
    private static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }
}
