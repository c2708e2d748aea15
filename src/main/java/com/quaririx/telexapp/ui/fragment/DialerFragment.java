/*
 * An on-screen dial pad that types into a number field, which PhoneNumberFormattingTextWatcher
 * formats as it changes. Each key button becomes a synthetic key-down event sent to the EditText,
 * so digits, star, pound, plus and delete all go through the field's own key handling at the
 * cursor. The dial button passes the text to the dial chooser without a contact. The add-contact
 * button opens the system insert form with the number and clears the field.
 */
package com.quaririx.telexapp.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quaririx.telexapp.R;
import com.quaririx.telexapp.Utils;

public class DialerFragment extends Fragment implements OnClickListener, OnLongClickListener {

	private EditText editNumber;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dialer, container, false);
		editNumber = (EditText) rootView.findViewById(R.id.digits);
		editNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		initKeyboard(rootView);
		return rootView;
	}
	
	private void initKeyboard(View rootView) {
		rootView.findViewById(R.id.one).setOnClickListener(this);
		rootView.findViewById(R.id.two).setOnClickListener(this);
		rootView.findViewById(R.id.three).setOnClickListener(this);
		rootView.findViewById(R.id.four).setOnClickListener(this);
		rootView.findViewById(R.id.five).setOnClickListener(this);
		rootView.findViewById(R.id.six).setOnClickListener(this);
		rootView.findViewById(R.id.seven).setOnClickListener(this);
		rootView.findViewById(R.id.eight).setOnClickListener(this);
		rootView.findViewById(R.id.nine).setOnClickListener(this);
		rootView.findViewById(R.id.star).setOnClickListener(this);
		rootView.findViewById(R.id.pound).setOnClickListener(this);
		rootView.findViewById(R.id.delete_button).setOnClickListener(this);
		rootView.findViewById(R.id.dialButton).setOnClickListener(this);
		rootView.findViewById(R.id.addContactButton).setOnClickListener(this);
		View buttonZero = rootView.findViewById(R.id.zero);
		buttonZero.setOnClickListener(this);
		// Zero also takes a long press, which types a plus sign.
		buttonZero.setOnLongClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.one:
			keyPressed(KeyEvent.KEYCODE_1);
			break;
		case R.id.two:
			keyPressed(KeyEvent.KEYCODE_2);
			break;
		case R.id.three:
			keyPressed(KeyEvent.KEYCODE_3);
			break;
		case R.id.four:
			keyPressed(KeyEvent.KEYCODE_4);
			break;
		case R.id.five:
			keyPressed(KeyEvent.KEYCODE_5);
			break;
		case R.id.six:
			keyPressed(KeyEvent.KEYCODE_6);
			break;
		case R.id.seven:
			keyPressed(KeyEvent.KEYCODE_7);
			break;
		case R.id.eight:
			keyPressed(KeyEvent.KEYCODE_8);
			break;
		case R.id.nine:
			keyPressed(KeyEvent.KEYCODE_9);
			break;
		case R.id.star:
			keyPressed(KeyEvent.KEYCODE_STAR);
			break;
		case R.id.zero:
			keyPressed(KeyEvent.KEYCODE_0);
			break;
		case R.id.pound:
			keyPressed(KeyEvent.KEYCODE_POUND);
			break;
		case R.id.delete_button:
			keyPressed(KeyEvent.KEYCODE_DEL);
			break;
		case R.id.dialButton:
			dialButtonPressed();
			break;
		case R.id.addContactButton:
			addContactPressed();
			break;
		}
	}

	private void addContactPressed() {
		// An empty field gives an empty phone extra. The text may include formatting characters
		// added by the watcher.
		String number = isNumberEmpty() ? "" : editNumber.getText().toString();
		Intent intent = newAddContactIntent(number);
		// The field is cleared before the contact form opens, so it is empty when the user
		// returns.
		editNumber.getText().clear();
		startActivity(intent);
	}

	@Override
	public boolean onLongClick(View v) {
		boolean handled = false;
		switch (v.getId()) {
		case R.id.zero:
			keyPressed(KeyEvent.KEYCODE_PLUS);
			// Returning true consumes the long press, so the plain click on zero does not add a 0
			// after the plus sign.
			handled = true;
			break;
		default:
			break;
		}
		return handled;
	}
	
	private void keyPressed(int keyCode) {
		// Only a key-down event is sent, and the EditText's onKeyDown alone inserts the character.
		// KEYCODE_DEL removes the character before the cursor.
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
		editNumber.onKeyDown(keyCode, event);
	}

	public void dialButtonPressed() {
		if (!isNumberEmpty()) {
			// -1L means no contact, unlike ContactDetail, which passes the contact's internal id.
			Utils.createDialChooser(getActivity(), editNumber.getText().toString(), -1L);
		}
	}

	public boolean isNumberEmpty() {
		// The length counts formatting characters too, but those appear only once digits have been
		// entered, so the check still means no input.
		return editNumber.length() == 0;
	}

	private Intent newAddContactIntent(String number) {
		Intent intent = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		return intent;
	}
}
