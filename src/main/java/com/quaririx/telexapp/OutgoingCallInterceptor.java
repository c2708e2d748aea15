/*
 * A BroadcastReceiver for the outgoing-call broadcast that reroutes calls through an access
 * number. When the settings hold both a prefix and an access number, and the dialed number starts
 * with that prefix, it clears the broadcast result to cancel the original call. It then places a
 * new call to the access number, a pause, the full dialed number including its prefix, and a
 * closing '#'. Finally it shows a custom toast with that number, the matching contact name if one
 * is found, and the current time.
 */
package com.quaririx.telexapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quaririx.telexapp.cache.SettingsCache;
import com.quaririx.telexapp.cache.SettingsCacheFactory;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Intercepts and modifies outgoing calls
 *
 */
public class OutgoingCallInterceptor extends BroadcastReceiver {

	private static final char SIGN_EXTENSION = '#', SIGN_SPACE = ' ', SIGN_PAUSE = ',';
	/**
	 * "h:mm a" formats a time as, for example, "3:07 PM".
	 */
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("h:mm a", Locale.getDefault());

	@Override
	public void onReceive(Context context, Intent intent) {
		SettingsCache settingsCache = SettingsCacheFactory.getSettingsCache(context);

		String dialedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

		// Rerouting happens only if both settings are non-empty and the dialed number is not
		// blank.
		if (!settingsEmpty(settingsCache) &&
				!StringUtils.isNullOrEmpty(dialedNumber)) { //[prefix]{user_number}

			// The prefix is not stripped, so the rerouted call carries the whole dialed number.
			if (dialedNumber.startsWith(settingsCache.getPrefix())) {

				setResultData(null);//cancel the original Android call

				// fromParts encodes the trailing sign, which Uri.parse would take for a fragment.
				ActivityNavigator.gotoActionCall(context,
						Uri.fromParts(
								"tel", getTel(settingsCache.getAccessNumber(), dialedNumber), null));//{access_number},{user_number}#

				showToast(context, dialedNumber);
			}
		}
	}

	private String getTel(String accessNumber, String dialedNumber) {
		// Adding a char to a String appends it, so access "100" and dialed "*7123" give
		// "100,*7123#", where the comma is a dialing pause.
		return accessNumber + SIGN_PAUSE + dialedNumber + SIGN_EXTENSION;
	}

	private void showToast(Context context, String dialedNumber) {
		View view = LayoutInflater.from(context).inflate(R.layout.toast, null);
		TextView contactTextView = (TextView) view.findViewById(R.id.contact);

		String contactName = getContactName(context, dialedNumber);

		// Shows the dialed number with '#' appended, followed by a space and the contact name only
		// when the lookup found one.
		contactTextView.setText(String.format(context.getResources().getString(R.string.toast_contact),
				dialedNumber + SIGN_EXTENSION + (contactName != null ? SIGN_SPACE + contactName : ""))
		);

		TextView timeTextView = (TextView) view.findViewById(R.id.rightElem);
		timeTextView.setText(String.format(context.getResources().getString(R.string.toast_time),
				FORMAT.format(Calendar.getInstance().getTime())));

		Toast toast = new Toast(context);
		// Anchors the toast at the bottom of the screen, 25 pixels up.
		toast.setGravity(Gravity.BOTTOM, 0, 25);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(view);
		toast.show();
	}

	private String getContactName(Context context, String dialedNumber) {
		// define the columns the query should return
		String[] projection = new String[]{
				ContactsContract.PhoneLookup.DISPLAY_NAME};

		// encode the phone number and build the filter URI
		Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(dialedNumber));

		// The query can return a null cursor; in that case, and when no row matches, the method
		// returns null.
		Cursor contactLookup = context.getContentResolver().query(contactUri,
				projection, null, null, null);

		String contactName = null;
		if (contactLookup != null) {
			// Only the first matching contact's display name is used.
			if (contactLookup.moveToFirst()) {
				contactName = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.
						PhoneLookup.DISPLAY_NAME));
			}
			// The cursor is closed whether or not a row was found.
			contactLookup.close();
		}
		return contactName;
	}

	private boolean settingsEmpty(SettingsCache settings) {
		// Unlike StringUtils.isNullOrEmpty, this does not trim, so a prefix or access number made
		// only of spaces still counts as set.
		return settings.getPrefix() == null ||
				"".equals(settings.getPrefix()) ||
				settings.getAccessNumber() == null ||
				"".equals(settings.getAccessNumber());
	}
}
