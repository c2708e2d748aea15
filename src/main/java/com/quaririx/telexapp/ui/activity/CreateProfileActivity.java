/*
 * Makes a new profile: a login and a password typed twice. The backend makes the account on its
 * first sign-in, so the profile is saved and signed in the way LoginActivity signs in.
 */
package com.quaririx.telexapp.ui.activity;

import android.view.View;
import android.widget.EditText;

import com.quaririx.telexapp.R;
import com.quaririx.telexapp.ToastManager;

public class CreateProfileActivity extends LoginActivity {

	private EditText repeatPasswordEdit;

	@Override
	protected int getLayoutId() {
		return R.layout.create_profile;
	}

	@Override
	protected void init() {
		repeatPasswordEdit = (EditText) findViewById(R.id.repeatPassword);
		findViewById(R.id.createButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (passwordEdit.getText().toString().equals(repeatPasswordEdit.getText().toString())) {
			saveCredentialsAndSignIn();
		} else {
			ToastManager.showShortToast(R.string.passwords_do_not_match, this);
		}
	}
}
