/*
 * Shared Intent extra keys, chat markers and time values, plus API level flags that are evaluated
 * once when the class loads.
 */
package com.quaririx.telexapp;

import android.os.Build;

public class ApplicationConstants {

	public final static String CHAT_ID = "chatId";
	public final static String REQUEST_CODE = "requestCode";
	public final static String EXCLUDE = "exclude";
	public final static String CONTACTS = "contacts";
	public final static String INVITATION = "Invitation";
	/**
	 * One second in milliseconds.
	 */
	public final static long SECOND = 1000;
	public final static String CHAT = "chat";
	public final static String CONFERENCE = "@conference";
	/**
	 * 10 * 60 * 1000 = 600000 ms, which is ten minutes.
	 */
	public final static int RECONNECT_DELAY = 10 * 60 * 1000;
	/**
	 * Compares the running device's SDK level against API 11 and API 16 once, at class
	 * initialization.
	 */
	public static final boolean IS_GREATER_11API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	public static final boolean IS_GREATER_16API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	public static final int CALL_NOTIFICATION_ID = 20;

	//to make class non-instantiable
	private ApplicationConstants() {
	}
}
