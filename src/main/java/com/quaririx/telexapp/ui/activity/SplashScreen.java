/*
 * Shows the splash layout, then a background thread waits a fixed number of seconds and sends the
 * user on, and the splash finishes itself. If the cached settings record that the terms were
 * accepted, the next screen is login; otherwise it is the terms screen. onCreate loads the cache
 * before it starts the thread because closeSplash reads it.
 */
package com.quaririx.telexapp.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.quaririx.telexapp.ActivityNavigator;
import com.quaririx.telexapp.ApplicationConstants;
import com.quaririx.telexapp.R;
import com.quaririx.telexapp.cache.SettingsCache;
import com.quaririx.telexapp.cache.SettingsCacheFactory;

public class SplashScreen extends Activity {
	/**
	 * The thread to process splash screen events
	 */
	private IntentLauncher launcher;
	private SettingsCache cache;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		cache = SettingsCacheFactory.getSettingsCache(this);
		launcher = new IntentLauncher();
		launcher.start();
	}

	/**
	 * Leaving the splash, by back or otherwise, stops the launcher, so no next screen opens.
	 */
	@Override
	protected void onDestroy() {
		launcher.interrupt();
		super.onDestroy();
	}

	private class IntentLauncher extends Thread {

		@Override
		/**
		 * Sleep for some time and than start new activity.
		 */
		public void run() {
			// Any exception is swallowed, including an InterruptedException thrown from the sleep.
			// An interrupted launcher therefore never navigates.
			try {
				// Sleeping
				Thread.sleep(SLEEP_TIME * ApplicationConstants.SECOND);

				// Verify if the provided thread was not interrupted
				if (!Thread.currentThread().isInterrupted()) {
					closeSplash();

				}

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Close splash screen and do other action
	 */
	private void closeSplash() {
		if (cache.isAgreeWithTerms()) {
			ActivityNavigator.openLoginScreen(this);
		} else {
			ActivityNavigator.openTermsOfUsage(this);
		}
		finish();
	}

	/**
	 * Sleep time, in seconds
	 */
	private static long SLEEP_TIME = 3;

}
