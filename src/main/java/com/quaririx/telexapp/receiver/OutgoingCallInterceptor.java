/*
 * Reroutes outgoing calls whose dialed number starts with the configured prefix through an access
 * number. onReceive reads the dialed number from the broadcast and checks it against the cached
 * prefix and access number. It then cancels the original call, starts a new one built by getTel
 * and shows a toast naming the number and, when found, the contact. Calls that do not match, and
 * all calls while either setting is null or empty, pass through untouched.
 */
package com.quaririx.telexapp.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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

import com.quaririx.telexapp.ActivityNavigator;
import com.quaririx.telexapp.R;
import com.quaririx.telexapp.cache.SettingsCache;
import com.quaririx.telexapp.cache.SettingsCacheFactory;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class OutgoingCallInterceptor extends BroadcastReceiver {

	/**
	 * A comma in a dial string is a pause, letting the access number connect before the real
	 * number is sent.
	 */
	private static final char SIGN_PAUSE = ',';
	private static final char SIGN_EXTENSION = '#';
	private static final char SIGN_SPACE = ' ';

	@Override
	public void onReceive(Context context, Intent intent) {
		SettingsCache settings = SettingsCacheFactory.getSettingsCache(context);
		String realNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		if (!settingsEmpty(settings) && realNumber != null && (realNumber.startsWith(settings.getPrefix()))) {
			// Clearing the result data cancels the call the system was about to place, so only the
			// rerouted call goes out.
			setResultData(null);
			// fromParts encodes the trailing sign, which Uri.parse would take for a fragment.
			ActivityNavigator.gotoActionCall(context, Uri.fromParts("tel", getTel(settings.getAccessNumber(), realNumber), null));
			showToast(context, realNumber);
		}
	}

	private String getTel(String accessNumber, String realNumber) {
		StringBuilder tel = new StringBuilder();
		// With access number 111 and dialed 9222, the dial string is 111,9222#; the prefix stays
		// part of the number.
		tel.append(accessNumber).append(SIGN_PAUSE).append(realNumber).append(SIGN_EXTENSION);
		return tel.toString();
	}
	
    private void showToast(Context context, String realNumber) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View toastView = inflater.inflate(R.layout.toast, null);
            TextView contact = (TextView) toastView.findViewById(R.id.contact);
            StringBuilder additionalInfo = new StringBuilder();
            String name = getContactName(context, realNumber);
            if (name != null) {
                    additionalInfo.append(SIGN_SPACE).append(name);
            }
            // The text is the dialed number plus the extension sign, then a space and the contact
            // name if one was found; for example 9222# alone when no contact matches.
            String toastText = String.format(context.getResources().getString(R.string.toast_contact), new StringBuilder().append(realNumber).append(SIGN_EXTENSION).append(additionalInfo.toString()).toString());
            contact.setText(toastText);
            TextView timeView = (TextView) toastView.findViewById(R.id.rightElem);
            // Pattern h:mm a gives a 12-hour time such as 2:05 PM, in the default locale.
            String format = "h:mm a";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
            Date date = Calendar.getInstance().getTime();
            String dateText = String.format(context.getResources().getString(R.string.toast_time), simpleDateFormat.format(date));
            timeView.setText(dateText);
            Toast toast = new Toast(context);
            toast.setGravity(Gravity.BOTTOM, 0, 25);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(toastView);
            toast.show();
    }
    
    private String getContactName(Context context, String number) {
            String name = null;
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            ContentResolver resolver = context.getContentResolver();
            // Only the first matching row is read; a null cursor or no match leaves the name null.
            Cursor cursor = resolver.query(uri, new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                    if (cursor.moveToFirst()) {
                            name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    }
                    cursor.close();
            }
            return name;
    }

	private boolean settingsEmpty(SettingsCache settings) {
		return settings.getPrefix() == null
				|| "".equals(settings.getPrefix())
				|| settings.getAccessNumber() == null
				|| "".equals(settings.getAccessNumber());
	}
}
