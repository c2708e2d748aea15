/*
 * Lets the user pick a country calling code, type a phone number on an on-screen keypad and send
 * the combined number to a background verification task. onCreate finds the views and then calls
 * init, which loads the code list from the "country_codes.txt" asset and wires the listeners. The
 * code list is passed to StateCodesActivity, whose result fills stateCode and shortName and
 * relabels the picker button. Keypad presses reach the edit field as key events while the soft
 * keyboard stays hidden. On continue the number is validated first: a valid one starts
 * VerifyPhoneTask, and any other shows a format toast.
 */
package com.quaririx.telexapp.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;

import com.quaririx.telexapp.R;
import com.quaririx.telexapp.ToastManager;
import com.quaririx.telexapp.Validator;
import com.quaririx.telexapp.async.VerifyPhoneTask;
import com.quaririx.telexapp.ui.widget.KetPressedListener;
import com.quaririx.telexapp.ui.widget.Keypad;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class VerifyPhoneActivity extends Activity implements KetPressedListener, OnClickListener {

	/**
	 * Request code that onActivityResult matches to recognise the reply from the code picker.
	 */
	private static final int CODE_REQUEST = 10;
	private Button selectCodeButton;
	private EditText phoneNumberEdit;
	private Keypad keypad;
	private Button continueButton;
	private ArrayList<String> countryCodes;
	/**
	 * Empty until a code is chosen, so until then the number sent is the typed digits alone.
	 */
	private String stateCode = "";
	private String shortName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.verify_phone);

		selectCodeButton = (Button) findViewById(R.id.select_code_button);
		phoneNumberEdit = (EditText) findViewById(R.id.edit_number);
		continueButton = (Button) findViewById(R.id.continueButton);
		keypad = (Keypad) findViewById(R.id.keypad);
		init();
	}

	private void init() {
		loadCountryCodes();
		selectCodeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VerifyPhoneActivity.this, StateCodesActivity.class);
				intent.putStringArrayListExtra("codes", countryCodes);
				startActivityForResult(intent, CODE_REQUEST);
			}
		});
		phoneNumberEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		// Keeps the system keyboard away so input comes only through the custom keypad.
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		continueButton.setOnClickListener(this);
		keypad.setKeyListener(this);
		// The keypad's two side keys type a plus sign and delete.
		keypad.setLeftKeycode(KeyEvent.KEYCODE_PLUS);
		keypad.setRightKeycode(KeyEvent.KEYCODE_DEL);
	}

	/**
	 * Each line of the asset becomes one list entry. If the asset cannot be opened, countryCodes
	 * is never assigned and stays null, and that null is what the picker intent receives; a read
	 * failure partway through leaves a partial list.
	 */
	private void loadCountryCodes() {
		try {
			final InputStream inputStream = getAssets().open("country_codes.txt");
			BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
			countryCodes = new ArrayList<String>();
			while (true) {
				String line = in.readLine();
				if (line == null)
					break;
				countryCodes.add(line);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick leaves the previous code and label untouched.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CODE_REQUEST:
				stateCode = data.getStringExtra("code");
				shortName = data.getStringExtra("short_name");
				updateStateCode();
				break;
			default:
				break;
			}
		}
	}

	private void updateStateCode() {
		// Both extras must be present to relabel the button; otherwise the old text stays although
		// the fields already hold the new values.
		if (shortName == null || stateCode == null) {
			return;
		}

		// For example shortName "DE" and stateCode "49" give "DE +49".
		selectCodeButton.setText(shortName + " +" + stateCode);
	}

	@Override
	public void onKeypadKeyDown(int keyCode, KeyEvent event) {
		phoneNumberEdit.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.continueButton:
			continueClick();
			break;
		default:
			break;
		}
	}

	private void continueClick() {
		// The formatting watcher adds separators as the user types; the number is sent without them.
		final String number = stateCode + PhoneNumberUtils.stripSeparators(phoneNumberEdit.getText().toString());
		// For example code "49" and typed "151 2345" are sent as "491512345", with no plus sign
		// added.
		if (Validator.isPhoneNumberValid(number)) {
			VerifyPhoneTask codeRequest = new VerifyPhoneTask(this);
			codeRequest.execute(number);
		} else {
			ToastManager.showPhoneFormat(this);
		}
	}
}
