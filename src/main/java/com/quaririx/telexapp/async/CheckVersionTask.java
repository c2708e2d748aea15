/*
 * Asks the service root for its latest version and compares it with the app's own version string.
 * It shows an update dialog when they differ, or otherwise calls the listener directly as if the
 * negative button had been pressed.
 */
package com.quaririx.telexapp.async;

import android.app.Activity;
import android.content.DialogInterface;

import com.quaririx.telexapp.AlertManager;
import com.quaririx.telexapp.R;
import com.quaririx.telexapp.Utils;
import com.quaririx.telexapp.dto.VersionResponse;

import datadroid.exception.ConnectionException;

public class CheckVersionTask extends AbstractProgressAsync<Void, Boolean>{
	
	private DialogInterface.OnClickListener listener;

	public CheckVersionTask(Activity context, DialogInterface.OnClickListener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		final String serviceVersion = context.getString(R.string.service_version);
		final String telexService = context.getString(R.string.telex_service);
		// A connection failure leaves this null, which counts as up to date, so an unreachable
		// server does not block the app.
		VersionResponse versionResponse = null;
		try {
			versionResponse = Utils.restRequest(context, null, telexService, VersionResponse.class);
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
		return versionResponse == null ? 
				true : 
				serviceVersion.equals(versionResponse.getLastVersion());
	}

	@Override
	protected void onPostExecute(Boolean connection) {
		super.onPostExecute(connection);
		
		if(!connection){
			AlertManager.showUpdateDialog(context, listener);
		}else{
			listener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog.setMessage(context.getString(R.string.checking_for_updates));
	}

}
