/*
 * Logs in from a progress task. The background step asks the service root for a base path, stores
 * the resulting service URL, posts the cached credentials and stores the token, password and
 * account. It then either asks for phone verification or fetches the config and starts and awaits
 * the call service. The outcome reaches the UI step through the state field, whose default 0 means
 * the connect path ran and the service's status picks the screen. requestConfig and connectAndWait
 * are shared with the code verification task.
 */
package com.quaririx.telexapp.async;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quaririx.telexapp.ActivityNavigator;
import com.quaririx.telexapp.R;
import com.quaririx.telexapp.ToastManager;
import com.quaririx.telexapp.Utils;
import com.quaririx.telexapp.cache.SettingsCache;
import com.quaririx.telexapp.database.DataProvider;
import com.quaririx.telexapp.dto.AuthenticationRequest;
import com.quaririx.telexapp.dto.AuthenticationResponse;
import com.quaririx.telexapp.dto.BaseRequest;
import com.quaririx.telexapp.dto.ConfigResponse;
import com.quaririx.telexapp.dto.Credentials;
import com.quaririx.telexapp.dto.VersionResponse;
import com.quaririx.telexapp.linphone.LinphoneService;

import datadroid.exception.ConnectionException;

import javax.net.ssl.HttpsURLConnection;

public class AsyncAuthentication extends AbstractProgressAsync<Void, Void>{
	
	private static final byte VERIFY_PHONE_STATE = 1;
	private static final byte UNEXPECTED_ERROR = 3;
	private static final byte UNAUTHORIZED = 4;
	private static final String VERIFY_PHONE = "VERIFY_PHONE";
	private static final long CONNECT_TIMEOUT = 60000;
	/**
	 * Written only in doInBackground and read in onPostExecute; it stays 0 when the connect path
	 * is taken.
	 */
	private byte state;
	
	public AsyncAuthentication(Activity context) {
		super(context);
	}

	@Override
	protected Void doInBackground(Void... params) {
		Credentials credentials = cache.getCredentials();
		final String telexService = context.getString(R.string.telex_service);
		try {
			VersionResponse versionResponse = Utils.restRequest(context, null, telexService, VersionResponse.class);
			if(versionResponse != null){
				String serviceUrl = telexService + versionResponse.getBaseUrl();
				// Saved before requestConfig runs, because that method and the later verification
				// tasks read the service URL back from the cache.
				cache.saveServiceUrl(serviceUrl);
				AuthenticationRequest authenticationRequest = AuthenticationRequest.valueOf(credentials);				
				AuthenticationResponse authenticationResponse = Utils.restRequest(context, authenticationRequest, serviceUrl + context.getString(R.string.auth_serice), AuthenticationResponse.class);
				if(authenticationResponse != null){
					cache.saveToken(authenticationResponse.getToken());
					cache.savePasswords(credentials.getPassword());
					DataProvider.createAndSetAccount(credentials.getLogin());
					// A VERIFY_PHONE state skips the config and connection steps; after a
					// VALIDATED code the verification task runs them instead.
					if(VERIFY_PHONE.equals(authenticationResponse.getState())){
						state = VERIFY_PHONE_STATE;
					}else if (requestConfig(context, cache)) {
						connectAndWait(context);
					}else{
						state = UNEXPECTED_ERROR;
					}
				}else{
					state = UNEXPECTED_ERROR;
				}
			}else{
				state = UNEXPECTED_ERROR;
			}
		} catch (ConnectionException e) {
			e.printStackTrace();
			// A 401 means wrong credentials; any other failure means the server did not answer.
			if(e.getStatusCode() == HttpsURLConnection.HTTP_UNAUTHORIZED){
				state = UNAUTHORIZED;
			}else{
				state = UNEXPECTED_ERROR;
			}
		}
		
		return null;
	}
	
	/**
	 * Posts the cached token to the config service and stores the reply. It returns true only when
	 * a response arrived and was saved, and false on a null reply or a connection failure.
	 */
	static boolean requestConfig(final Context context, final SettingsCache cache){
		BaseRequest request = new BaseRequest();
		boolean success = false;
		request.setToken(cache.getToken());
		ConfigResponse configResponse;
		try {
			configResponse = Utils.restRequest(context, request, cache.getServiceUrl() + context.getString(R.string.configService), ConfigResponse.class);
			if(configResponse != null){
				cache.saveConfig(configResponse);
				success = true;
			}
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
		
		return success;
	}
	
	/**
	 * Blocks the calling thread, polling every 50 ms until the service exists and then until it
	 * connects or reports an error, for at most CONNECT_TIMEOUT in all; the caller then finds the
	 * service not connected.
	 */
	static void connectAndWait(final Context currentContext) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(currentContext, LinphoneService.class);
		currentContext.startService(intent);
		// One deadline covers both waits, so the two loops together take at most about
		// CONNECT_TIMEOUT ms.
		final long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT;
		try {
			while( !LinphoneService.isReady() ) {
				if (System.currentTimeMillis() > deadline) {
					return;
				}
				Thread.sleep(50);
			};

			LinphoneService service = LinphoneService.instance();
			// isError ends the wait early instead of running to the deadline.
			while( !service.isConnected() && !service.isError() && System.currentTimeMillis() <= deadline ) {
				Thread.sleep(50);
			} ;

		} catch (InterruptedException e) {
			// An interruption ends the wait early and is only logged.
			e.printStackTrace();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog.setMessage(context.getString(R.string.connection));
	}

	@Override
	protected void onPostExecute(Void nothing) {
		if(state == UNAUTHORIZED){
			ToastManager.showInvalidCredentials();
		} else if(state == UNEXPECTED_ERROR){
			ToastManager.showShortToast(R.string.server_not_responding, context);
		}else if(state == VERIFY_PHONE_STATE){
			ActivityNavigator.openVerificationScreen(context);
		}else{
			// Reached once connectAndWait returns: the service connected, reported an error or ran
			// out of time. The service is stopped if it never connected.
			if(LinphoneService.isReady() && LinphoneService.instance().isConnected()){
				ActivityNavigator.openMainScreen(context);
			} else {
				ToastManager.showInvalidCredentials();
				context.stopService(new Intent(context, LinphoneService.class));
			}
		}
		
		super.onPostExecute(nothing);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Stops the service that connectAndWait may have started, so a cancelled login leaves it
		// stopped.
		context.stopService(new Intent(context, LinphoneService.class));
	}
}
