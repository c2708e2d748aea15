/*
 * Sends the code the user typed, with the cached token, to the verification service. On VALIDATED
 * it fetches the config and starts and awaits the call service, as the login task does. The result
 * string goes to the UI step, which opens the main screen or shows a notice.
 */
package com.quaririx.telexapp.async;

import android.app.Activity;

import com.quaririx.telexapp.ActivityNavigator;
import com.quaririx.telexapp.R;
import com.quaririx.telexapp.ToastManager;
import com.quaririx.telexapp.Utils;
import com.quaririx.telexapp.dto.VerifyCodeRequest;
import com.quaririx.telexapp.dto.VerifyResponse;
import com.quaririx.telexapp.linphone.LinphoneService;

import datadroid.exception.ConnectionException;

public class VerifyCodeTask extends AbstractProgressAsync<String, String>{
	
	private static final String WRONG = "WRONG";
	private static final String EXPIRED = "EXPIRED";
	private static final String VALIDATED = "VALIDATED";

	public VerifyCodeTask(Activity context) {
		super(context);
	}

	@Override
	protected String doInBackground(String... params) {
		// Expects the code as the first parameter.
		String code = params[0];
		String serviceUrl = cache.getServiceUrl() + context.getString(R.string.virify_code_service);
		VerifyCodeRequest verifyCodeRequest = new VerifyCodeRequest(cache.getToken(), code);
		String result = null;
		
		try {
			VerifyResponse verifyCodeReponse = Utils.restRequest(context, verifyCodeRequest, serviceUrl, VerifyResponse.class);
			if(verifyCodeReponse != null){
				result = verifyCodeReponse.getResult();
			}
			if(VALIDATED.equals(result)){
				if(AsyncAuthentication.requestConfig(context, cache)){
					AsyncAuthentication.connectAndWait(context);
				}else{
					// A failed config fetch clears the result, so the user sees the
					// server-not-responding notice.
					result = null;
				}
			}
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		
		// VALIDATED with a service that is missing or not connected falls past the later checks to
		// the server-not-responding notice.
		if(VALIDATED.equals(result) && LinphoneService.isReady() && LinphoneService.instance().isConnected()){
			ActivityNavigator.openMainScreen(context);
		}else if(WRONG.equals(result)){
			ToastManager.showWrongCode(context);
		}else if(EXPIRED.equals(result)){
			ToastManager.showExpiredCode(context);
		}else{
			ToastManager.showServerNotRespond(context);
		}
		
		super.onPostExecute(result);
	}
}
