/*
 * Asks the service to send a verification code to a phone number, then opens the code entry screen
 * with the code's lifetime, its timestamp and the number. The background step records HTTP
 * failures in the state field, and the UI step turns them into notices.
 */
package com.quaririx.telexapp.async;

import android.app.Activity;
import android.content.Intent;

import com.quaririx.telexapp.R;
import com.quaririx.telexapp.ToastManager;
import com.quaririx.telexapp.Utils;
import com.quaririx.telexapp.dto.VerifyPhoneRequest;
import com.quaririx.telexapp.dto.VerifyPhoneResponse;
import com.quaririx.telexapp.ui.activity.VerifyCodeActivity;

import datadroid.exception.ConnectionException;

import javax.net.ssl.HttpsURLConnection;

public class VerifyPhoneTask extends AbstractProgressAsync<String, VerifyPhoneResponse>{

	private static final String SENT = "SENT";
	private static final byte SERVICE_UNAVAILABLE = 1;
	private static final byte INVALID_PHONENUMBER = 2;
	private String number;
	private byte state;

	public VerifyPhoneTask(Activity context) {
		super(context);
	}

	@Override
	protected VerifyPhoneResponse doInBackground(String... params) {
		number = params[0];
		// The number is cached before the request, so it stays stored even when the request fails.
		cache.saveCurrentPhoneNumber(number);
		// The number arrives without a leading plus, so "15550100" is sent as "+15550100", while
		// the extra passed below keeps the bare form.
		VerifyPhoneRequest verifyPhoneRequest = new VerifyPhoneRequest(cache.getToken(), '+' + number); 
		String serviceUrl = cache.getServiceUrl() + context.getString(R.string.verify_phone_ervice);
		
		VerifyPhoneResponse verifyPhoneResponse = null;
		try {
			verifyPhoneResponse = Utils.restRequest(context, verifyPhoneRequest, serviceUrl, VerifyPhoneResponse.class);
		} catch (ConnectionException e) {
			// 503 marks the service unavailable and 400 an invalid number; any other code leaves
			// state at 0, which is shown as server not responding.
			int statusCode = e.getStatusCode();
			if(statusCode == HttpsURLConnection.HTTP_UNAVAILABLE){
				state = SERVICE_UNAVAILABLE;
			}else if(statusCode == HttpsURLConnection.HTTP_BAD_REQUEST){
				 state = INVALID_PHONENUMBER;
			}
			e.printStackTrace();
		}
		
		return verifyPhoneResponse;
	}

	@Override
	protected void onPostExecute(VerifyPhoneResponse verifyPhoneResponse) {
		super.onPostExecute(verifyPhoneResponse);

		// Only a SENT result with a positive lifetime opens the code screen. A reply with any
		// other result falls to the state checks, and with state 0 it gives the generic notice.
		if(verifyPhoneResponse != null && SENT.equals(verifyPhoneResponse.getResult()) && verifyPhoneResponse.getLifetime() > 0){
			Intent verifyCodeActivity = new Intent(context, VerifyCodeActivity.class);
			verifyCodeActivity.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			verifyCodeActivity.putExtra("lifetime", verifyPhoneResponse.getLifetime());
			verifyCodeActivity.putExtra("timestamp", verifyPhoneResponse.getTimestamp());
			verifyCodeActivity.putExtra("phonenumber", number);
			context.startActivity(verifyCodeActivity);
		}else if(state == INVALID_PHONENUMBER){
			ToastManager.showPhoneFormat(context);
		}else if(state == SERVICE_UNAVAILABLE){
			ToastManager.showShortToast(R.string.service_unavailable, context);
		}else{
			ToastManager.showShortToast(R.string.server_not_responding, context);
		}
	}
}
