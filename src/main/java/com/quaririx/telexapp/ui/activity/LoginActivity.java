/*
 * Sign-in screen. The login and password are kept in the settings cache, the app version is
 * checked (CheckVersionTask), then AsyncAuthentication signs in. A user still marked as signed in
 * is signed in again at once, without typing.
 */
package com.quaririx.telexapp.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;

import com.quaririx.telexapp.ActivityNavigator;
import com.quaririx.telexapp.R;
import com.quaririx.telexapp.StringUtils;
import com.quaririx.telexapp.TelexApplication;
import com.quaririx.telexapp.ToastManager;
import com.quaririx.telexapp.async.AsyncAuthentication;
import com.quaririx.telexapp.async.CheckVersionTask;
import com.quaririx.telexapp.cache.SettingsCache;
import com.quaririx.telexapp.cache.SettingsCacheFactory;

/**
 * Handles both view clicks and dialog clicks; the dialog handler below is the only place in this
 * class that starts AsyncAuthentication, so a sign-in goes on only after a dialog answer reaches
 * this listener.
 */
public class LoginActivity extends ActionBarActivity implements View.OnClickListener, DialogInterface.OnClickListener {

	protected SettingsCache cache;
	protected EditText loginEdit;
	protected EditText passwordEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		// The cache is set before init runs, because init reads the stored login and may sign in
		// at once.
		cache = SettingsCacheFactory.getSettingsCache(this);
		loginEdit = (EditText) findViewById(R.id.login);
		passwordEdit = (EditText) findViewById(R.id.password);
		init();
	}

	/**
	 * Subclasses may swap the layout, but it must still hold the views that onCreate and init look
	 * up by id, or those lookups yield null.
	 */
	protected int getLayoutId() {
		return R.layout.login;
	}

	protected void init() {
		findViewById(R.id.signInButton).setOnClickListener(this);
		findViewById(R.id.createProfile).setOnClickListener(this);
		loginEdit.setText(cache.getCredentials().getLogin());
		// This sign-in ignores the fields and relies on credentials already in the cache; the
		// password field stays empty.
		if (cache.isUserAuthenticated()) {
			signIn();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.signInButton:
			saveCredentialsAndSignIn();
			break;
		case R.id.createProfile:
			ActivityNavigator.openCreateProfileScreen(this);
			break;
		default:
			break;
		}
	}

	protected void saveCredentialsAndSignIn() {
		// Only the login is trimmed, so " bob " is saved as "bob" while spaces in a password are
		// kept.
		String login = loginEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString();
		if (StringUtils.isNullOrEmpty(login) || StringUtils.isNullOrEmpty(password)) {
			ToastManager.showShortToast(R.string.enter_login_and_password, this);
		} else {
			// The values are saved before signIn because the tasks it starts receive only the
			// activity, not the typed text.
			cache.saveCredentials(login, password);
			signIn();
		}
	}

	private void signIn() {
		new CheckVersionTask(this, this).execute();
	}

	/**
	 * The update dialog's answer: Update opens the app's store page, anything else signs in.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button leaves sign-in undone; negative or neutral answers go straight
		// to authentication.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		} else {
			new AsyncAuthentication(this).execute();
		}
	}

	@Override
	protected void onResume() {
		// The activity is registered while in the foreground and cleared again in onPause, paired
		// so a paused screen is not left registered.
		TelexApplication.setCurrentActivity(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		TelexApplication.setCurrentActivity(null);
		super.onPause();
	}
}
