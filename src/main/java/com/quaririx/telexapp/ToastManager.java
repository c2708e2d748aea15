/*
 * Shows short or long toasts for fixed string resources. Methods without a Context parameter use
 * the context stored by init, which TelexApplication.onCreate sets to the application, so init
 * must run before they are called. The other methods use the caller's context. Every public method
 * shows a short toast except showPhoneFormat, which shows a long one.
 */
package com.quaririx.telexapp;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

/**
 * Toast generator and displayer
 *
 */
public class ToastManager {

	/**
	 * Null until init is called; until then the no-argument methods pass null to showToast, and
	 * curContext.getString throws.
	 */
	private static Context context;

	private ToastManager() {
	}

	public static void init(Context c) {
		context = c;
	}

	private static void showToast(int id) {
		// The no-argument variant always uses the stored context and the short duration.
		showToast(id, context, Toast.LENGTH_SHORT);
	}

	private static void showToast(int id, Context curContext, int duration) {
		// The message text is resolved through the given context; Toast.makeText is called on a
		// thread with a Looper, normally the UI thread.
		Toast.makeText(curContext, curContext.getString(id), duration).show();
	}

	public static void showShortToast(int id, Context curContext) {
		showToast(id, curContext, Toast.LENGTH_SHORT);
	}

	/**
	 * Private; showPhoneFormat is the only caller.
	 */
	private static void showLongToast(int id, Context curContext) {
		showToast(id, curContext, Toast.LENGTH_LONG);
	}

	public static void showFileNotSended() {
		showToast(R.string.file_was_not_send);
	}

	public static void showFileSentOk() {
		showToast(R.string.file_share_ok);
	}

	public static void showInstallFacebook() {
		showToast(R.string.install_facebook);
	}

	public static void showInvalidCredentials() {
		showToast(R.string.invalid_email_or_password);
	}

	public static void showComingSoon(Context curContext) {
		showShortToast(R.string.coming_soon, curContext);
	}

	public static void showImpossibleRestore(Context curContext) {
		showShortToast(R.string.impossible_restore_chat, curContext);
	}

	public static void showImpossiblePlay(Context context) {
		showShortToast(R.string.impossible_play_file, context);
	}

	public static void showImpossibleToRecord(Context curContext) {
		showShortToast(R.string.impossible_start_recording, curContext);
	}

	public static void showNoNetworkConnection(Context curContext) {
		showShortToast(R.string.no_network_connection, curContext);
	}

	public static void showConnectionLost(Context context) {
		showShortToast(R.string.connection_lost, context);
	}

	public static void showImpossibleSendFile(Context context) {
		showShortToast(R.string.impossible_send_file, context);
	}

	public static void showSipDisabled(Context context) {
		showShortToast(R.string.sip_disabled, context);
	}

	public static void showUserOffline(Context phoneCallActivity) {
		showShortToast(R.string.user_is_offline, phoneCallActivity);
	}

	public static void showRecordDurationToSmall(Context context) {
		showShortToast(R.string.recording_is_short, context);
	}

	public static void fileDoesNotExist() {
		showToast(R.string.file_does_not_exist);
	}

	public static void showCannotSynchronize(Context context) {
		showShortToast(R.string.cannot_synchronize, context);
	}

	public static void showPhoneFormat(Context context) {
		showLongToast(R.string.number_format, context);
	}

	public static void showEnterReceivedCode(Context context) {
		showShortToast(R.string.enter_received_code, context);
	}

	public static void showWrongCode(Context context) {
		showShortToast(R.string.wrong_verify_code, context);
	}

	public static void showExpiredCode(Activity context) {
		showShortToast(R.string.expired_verify_code, context);
	}

	public static void showServerNotRespond(Activity context) {
		showShortToast(R.string.server_not_responding, context);
	}

	public static void showContactHasNoPhone(Context context) {
		showShortToast(R.string.contact_has_no_number, context);
	}

	public static void showContactHasNoAccount(Context context) {
		showShortToast(R.string.contact_has_no_telex_account, context);
	}
}
