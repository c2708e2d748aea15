/*
 * Restores the running service's XMPP connection behind a progress dialog. It reconnects a dropped
 * socket, logs in again with the cached credentials when needed, and drops the user when it cannot
 * get back in.
 */
package com.quaririx.telexapp.async;

import android.app.Activity;

import com.quaririx.telexapp.R;
import com.quaririx.telexapp.cache.SettingsCache;
import com.quaririx.telexapp.cache.SettingsCacheFactory;
import com.quaririx.telexapp.dto.Credentials;
import com.quaririx.telexapp.linphone.LinphoneService;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;

public class ReconnectionTask extends AbstractProgressAsync<Void, Void> {

	public ReconnectionTask(Activity context) {
		super(context);
	}

	@Override
	protected Void doInBackground(Void... nothing) {
		Connection connection = LinphoneService.instance().getConnection();
		try {
			if (!connection.isConnected()) {
				connection.connect();
			}

			// Logs in again only when the socket is up but not authenticated (connect() may have
			// signed in again already). A connection that could not be reopened ends in dropUser.
			if (!connection.isAuthenticated() && connection.isConnected()) {
				relog(connection);
			}else if (!connection.isAuthenticated()){
				LinphoneService.dropUser(context);
			}
		} catch (XMPPException e) {
			// Any XMPP failure in connect or login drops the user as well.
			e.printStackTrace();
			LinphoneService.dropUser(context);
		}

		return null;
	}

	/**
	 * Credentials come from the settings cache obtained through the factory; a failed login throws
	 * XMPPException, which leads the caller to drop the user.
	 */
	private void relog(Connection connection) throws XMPPException {
		SettingsCache cache = SettingsCacheFactory.getSettingsCache(context);
		Credentials credentials = cache.getCredentials();
		connection.login(credentials.getLogin(), credentials.getPassword());
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog.setMessage(context.getString(R.string.reconnection));
	}
}
