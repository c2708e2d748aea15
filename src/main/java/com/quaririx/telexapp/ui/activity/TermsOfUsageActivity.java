/*
 * Shows the bundled license text in a scrollable view with accept and decline buttons. Accepting
 * opens login, saves the acceptance so SplashScreen skips this screen from then on, and finishes.
 * Declining only finishes.
 */
package com.quaririx.telexapp.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.quaririx.telexapp.ActivityNavigator;
import com.quaririx.telexapp.R;
import com.quaririx.telexapp.cache.SettingsCacheFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TermsOfUsageActivity extends ActionBarActivity {

	private TextView terms;
	private TextView agree;
	private TextView disagree;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms);
		terms = (TextView) findViewById(R.id.terms);
		agree = (TextView) findViewById(R.id.agree);
		disagree = (TextView) findViewById(R.id.disagree);
		init();
	}

	private void init() {
		// ScrollingMovementMethod lets the TextView scroll its own long text.
		terms.setMovementMethod(ScrollingMovementMethod.getInstance());
		terms.setText(readFile(this, R.raw.eula));
		agree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				agreeClick();
			}
		});
		disagree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				disagreeClick();
			}
		});
	}

	private void disagreeClick() {
		finish();
	}

	private void agreeClick() {
		ActivityNavigator.openLoginScreen(this);
		SettingsCacheFactory.getSettingsCache(this).setAgreeWithTerms(true);
		finish();
	}

	/**
	 * Reads the raw resource line by line, adding '\n' after each line, so the result ends with a
	 * newline. The reader is closed in finally whether or not reading succeeded.
	 */
	private static CharSequence readFile(Context context, int resId) {
		BufferedReader in = null;
		CharSequence s = "";
		try {
			in = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(
					resId)));
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null)
				buffer.append(line).append('\n');
			s = buffer;
		} catch (IOException e) {
			// an unreadable resource yields empty text
		} finally {
			closeStream(in);
		}
		return s;
	}

	/**
	 * in is null when opening the resource threw before assignment; a failure to close is ignored.
	 */
	private static void closeStream(BufferedReader in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				// Do nothing
			}
		}
	}
}
