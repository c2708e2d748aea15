/*
 * Static helpers that build Intents and start the app's screens or a phone call. Most screens open
 * through openScreen with a plain explicit Intent and no flags. The login and main screens add
 * NEW_TASK with CLEAR_TASK so they replace the whole back stack. The chat screen picks one of two
 * activities and opens it with startActivityForResult, so it needs an Activity rather than a bare
 * Context. The only shared state is the log tag.
 */
package com.quaririx.telexapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quaririx.telexapp.logging.LoggerFactory;
import com.quaririx.telexapp.ui.activity.ChatActivity;
import com.quaririx.telexapp.ui.activity.CreateProfileActivity;
import com.quaririx.telexapp.ui.activity.InviteFriendsActivity;
import com.quaririx.telexapp.ui.activity.LoginActivity;
import com.quaririx.telexapp.ui.activity.MultiChatActivity;
import com.quaririx.telexapp.ui.activity.TabActivity;
import com.quaririx.telexapp.ui.activity.TermsOfUsageActivity;
import com.quaririx.telexapp.ui.activity.VerifyPhoneActivity;
import com.quaririx.telexapp.ui.activity.WelcomeActivity;

public class ActivityNavigator {

	private static final String TAG = ActivityNavigator.class.getSimpleName();

	/**
	 * Initializes an {@link Intent} with {@link Intent#ACTION_CALL} action and calls {@link
	 * Context#startActivity(Intent)}
	 *
	 * @param context Application context
	 * @param data    {@link Uri} instance which identifies data for action call
	 */
	public static void gotoActionCall(Context context, Uri data) {
		// A null Uri is only logged at debug level; nothing starts and the caller gets no error.
		if (data == null) {
			LoggerFactory.obtainLogger(TAG).d("gotoActionCall# data can't be null, returning...");
		} else {
			Intent intent = new Intent(Intent.ACTION_CALL);
			// NEW_TASK lets this run from a non-Activity context, such as a broadcast receiver's,
			// where startActivity would otherwise throw.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(data);

			// ACTION_CALL dials at once without user confirmation and needs the CALL_PHONE
			// permission, or startActivity throws a SecurityException.
			context.startActivity(intent);
		}
	}

	public static void openTermsOfUsage(Context context) {
		openScreen(context, TermsOfUsageActivity.class);
	}

	/**
	 * Opens {@link LoginActivity} and clears all other activities from back stack
	 *
	 * @param context Context from where this method is called
	 */
	public static void openLoginScreen(Context context) {
		Intent intent = new Intent(context, LoginActivity.class);
		// CLEAR_TASK only takes effect together with NEW_TASK; it finishes every activity in the
		// task, so Back from the login screen leaves the app.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	/**
	 * No flags are set, so the context passed here must be an Activity for startActivity to
	 * succeed.
	 */
	private static void openScreen(Context context, Class clazz) {
		Intent intent = new Intent(context, clazz);
		context.startActivity(intent);
	}

	public static void openCreateProfileScreen(Context context) {
		openScreen(context, CreateProfileActivity.class);
	}

	public static void openMainScreen(Context context) {
		Intent intent = new Intent(context, TabActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	public static void openChatScreen(Activity context, long chatId, boolean isConference) {
		Class activity = ChatActivity.class;

		// The conference flag swaps in MultiChatActivity; both screens get the chat id under the
		// CHAT_ID key.
		if (isConference) {
			activity = MultiChatActivity.class;
		}

		Intent intent = new Intent(context, activity);
		intent.putExtra(ApplicationConstants.CHAT_ID, chatId);
		// The result returns to the calling Activity's onActivityResult with request code 1.
		context.startActivityForResult(intent, 1);
	}

	public static void openInviteFriendsScreen(Context context, String chatUrl) {
		Intent intent = new Intent(context, InviteFriendsActivity.class);
		// The URL goes under the literal key "include", not a constant from ApplicationConstants,
		// so the receiving screen must read that exact string.
		intent.putExtra("include", chatUrl);
		context.startActivity(intent);
	}

	public static void openWelcomeActivity(Context context) {
		openScreen(context, WelcomeActivity.class);
	}

	public static void openVerificationScreen(Activity context) {
		openScreen(context, VerifyPhoneActivity.class);
	}
}
