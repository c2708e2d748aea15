package com.quaririx.telexapp.logging;

import android.util.Log;

/**
 * Writes to the Android log under its tag.
 */
public class AndroidLogger implements Logger {

	private final String tag;

	public AndroidLogger(String tag) {
		this.tag = tag;
	}

	@Override
	public void d(String message) {
		Log.d(tag, message);
	}
}
