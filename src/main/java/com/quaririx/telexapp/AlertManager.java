/*
 * Builds and shows AlertDialogs for file transfer, audio sending, picking from a list, logout and
 * app updates. Callers supply an OnClickListener, and where both buttons share it, the which
 * argument tells the positive button from the negative one. The two deprecated methods take the
 * activity from TelexApplication.getCurrentActivity() and build the dialog inside runOnUiThread,
 * so they can be called from any thread. The other methods show the dialog directly with the given
 * context, so they are called on the UI thread.
 */
package com.quaririx.telexapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

public class AlertManager {

	@Deprecated
	public static void showIncomingFileAlert(final String fileName, final String sender, final DialogInterface.OnClickListener click) {
		// Requires that an activity has been registered through
		// TelexApplication.setCurrentActivity; with none set this is null and runOnUiThread
		// throws.
		final Activity activity = TelexApplication.getCurrentActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				alert.setTitle("Incoming file");
				alert.setMessage("Retrieve file " + fileName + " from " + sender + "?");
				// Ok and Cancel both go to the same listener, which checks which against
				// BUTTON_POSITIVE or BUTTON_NEGATIVE.
				alert.setPositiveButton("Ok", click);
				alert.setNegativeButton("Cancel", click);
				alert.show();
			}
		});
	}

	@Deprecated
	public static void showFileReceivedAlert(final String fileName) {
		final Activity activity = TelexApplication.getCurrentActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				alert.setTitle("Incoming file");
				alert.setMessage("File " + fileName + " received");
				// This alert has only an Ok button, and it just closes the dialog.
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alert.show();
			}
		});
	}

	/**
	 * The caller's listener receives both the Ok and the Cancel clicks.
	 */
	public static void showSendFileAlert(Context context, final DialogInterface.OnClickListener click) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(context.getString(R.string.audio_message));
		alert.setMessage(context.getString(R.string.send_audio_message_to_contact));
		alert.setPositiveButton(context.getString(R.string.ok), click);
		alert.setNegativeButton(context.getString(R.string.cancel), click);
		alert.show();
	}

	public static void showPhonePicker(Context context, List<String> numbers, DialogInterface.OnClickListener click) {
		// The list is copied to an array because setItems takes an array; the listener's which is
		// the index into numbers, so tapping the second number gives which 1.
		String[] strings = numbers.toArray(new String[numbers.size()]);
		showListPicker(context, strings, click);
	}

	public static void showListPicker(Context context, String[] strings, DialogInterface.OnClickListener click) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		// The dialog has no title and no buttons; tapping an item closes it and calls click with
		// that item's index.
		alert.setItems(strings, click);
		alert.show();
	}

	public static void showLogoutDialog(Context context, DialogInterface.OnClickListener click) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(context.getString(R.string.logout));
		alert.setMessage(context.getString(R.string.are_you_sure));
		alert.setPositiveButton(context.getString(R.string.ok), click);
		// Cancel only closes the dialog, so click is called for Ok alone.
		alert.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.show();
	}

	public static void showUpdateDialog(Context context, DialogInterface.OnClickListener click) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(context.getString(R.string.update));
		alert.setMessage(context.getString(R.string.new_version_available));
		// The Update and Cancel buttons both go to click.
		alert.setPositiveButton(context.getString(R.string.update), click);
		alert.setNegativeButton(context.getString(R.string.cancel), click);
		alert.show();
	}
}
