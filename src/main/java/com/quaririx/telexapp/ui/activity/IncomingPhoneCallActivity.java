/*
 * Shows a full-screen incoming-call prompt for the caller passed in the "User" intent extra, and
 * lets the user answer or reject the call. Both buttons pass the decision to the shared
 * LinphoneCallController singleton and then close the screen. The activity also registers itself
 * as a call listener with that controller until it closes. Of all the call events, only onCallEnd
 * does anything, and it closes the prompt.
 */
package com.quaririx.telexapp.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quaririx.telexapp.R;
import com.quaririx.telexapp.TelexApplication;
import com.quaririx.telexapp.entity.UserDetails;
import com.quaririx.telexapp.linphone.LinphoneCallController;
import com.quaririx.telexapp.linphone.LinphoneCallListener;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public class IncomingPhoneCallActivity extends ActionBarActivity implements LinphoneCallListener {
	
	private TextView callerName;
	private ImageView callerAvatar;
	private LinearLayout answerCallButton;
	private LinearLayout endCallButton;
	/**
	 * The caller, read from the intent in bindUserData and passed to the controller when the user
	 * answers.
	 */
	private UserDetails user;
	
	/**
	 * Rejecting ends the call through the controller, then finishes the activity that owns the
	 * clicked view, which is this one.
	 */
	private View.OnClickListener endCallListener = new View.OnClickListener () {
		@Override
		public void onClick(View view) {
			LinphoneCallController.getInstance().terminateCall();
			((Activity)view.getContext()).finish();
			finish();
		}
	};
	
	private View.OnClickListener answerCallListener = new View.OnClickListener () {

		@Override
		public void onClick(View v) {
			onAnswerButtonClick();
		}
		
	};

	/**
	 * Both this activity and the caller go to the controller, then the prompt closes, so this
	 * screen never stays open as the in-call screen.
	 */
	private void onAnswerButtonClick() {
		LinphoneCallController.getInstance().answerVoiceCall(this, user);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// These window flags dismiss the keyguard, let the prompt show over the lock screen and
		// keep the screen on while it is displayed.
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.incoming_phone_call_view);
		
		callerAvatar = (ImageView) findViewById(R.id.avatarImageView);
		callerName = (TextView)findViewById(R.id.callerName);
		
		answerCallButton = (LinearLayout) findViewById(R.id.answerCallButton);
		endCallButton = (LinearLayout) findViewById(R.id.endCallButton);

		endCallButton.setOnClickListener(endCallListener);
		answerCallButton.setOnClickListener(answerCallListener);
		
		// Registering here lets onCallEnd close the prompt when the call ends without either
		// button being pressed.
		LinphoneCallController.getInstance().addCallListener(this);
		
		// Marks this prompt as the application's current activity.
		TelexApplication.setCurrentActivity(this);
		
		bindUserData();
	}

	@Override
	protected void onDestroy() {
		// A closed prompt no longer hears the events of later calls.
		LinphoneCallController.getInstance().removeCallListener(this);
		super.onDestroy();
	}

	private void bindUserData() {
		// The "User" extra must hold a UserDetails; if it is absent, user is null and getName
		// throws during onCreate.
		user = (UserDetails) getIntent().getSerializableExtra("User");
		callerName.setText(user.getName());
		// The avatar is loaded by the shared ImageLoader from the photo URL, using the
		// application's contact image options.
		ImageLoader.getInstance().displayImage(user.getPhotoURL(), callerAvatar, TelexApplication.CONTACT_IMAGE_OPTIONS);
	}

	@Override
	public void onCallUpdatedByRemote(LinphoneCore lc, LinphoneCall call,
			String from) {
		
		
	}

	@Override
	public void onCallIncomingEarlyMedia(LinphoneCore lc, LinphoneCall call,
			String from) {
		
		
	}

	@Override
	public void onCallUpdating(LinphoneCore lc, LinphoneCall call, String from) {
		
		
	}

	@Override
	public void onIncomingReceived(LinphoneCore lc, LinphoneCall call,
			String from) {
		
		
	}

	@Override
	public void onOutgoingInit(LinphoneCore lc, LinphoneCall call, String from) {
		
		
	}

	@Override
	public void onOutgoingProgress(LinphoneCore lc, LinphoneCall call,
			String from) {
		
		
	}

	@Override
	public void onOutgoingRinging(LinphoneCore lc, LinphoneCall call,
			String from) {
		
		
	}

	@Override
	public void onOutgoingEarlyMedia(LinphoneCore lc, LinphoneCall call,
			String from) {
		
		
	}

	@Override
	public void onConnected(LinphoneCore lc, LinphoneCall call, String from) {
		
		
	}

	@Override
	public void onStreamsRunning(LinphoneCore lc, LinphoneCall call,
			String from) {
		
		
	}

	@Override
	public void onPausing(LinphoneCore lc, LinphoneCall call, String from) {
		
		
	}

	@Override
	public void onPaused(LinphoneCore lc, LinphoneCall call, String from) {
		
		
	}

	@Override
	public void onPausedByRemote(LinphoneCore lc, LinphoneCall call, String from) {
		
		
	}

	@Override
	public void onResuming(LinphoneCore lc, LinphoneCall call, String from) {
		
		
	}

	@Override
	public void onRefered(LinphoneCore lc, LinphoneCall call, String from) {
		
		
	}

	@Override
	public void onError(LinphoneCore lc, LinphoneCall call, String from) {
		
		
	}

	/**
	 * Any call-end event closes the prompt; the call argument is not checked against the call this
	 * prompt was opened for.
	 */
	@Override
	public void onCallEnd(LinphoneCore lc, LinphoneCall call, String from) {
		finish();
		
	}

	@Override
	public void onCallReleased(LinphoneCore lc, LinphoneCall call, String from) {
		
		
	}

	@Override
	public void onIterate() {
		
		
	}

	@Override
	public void onIdle(LinphoneCore lc, LinphoneCall currentCall,
			String chatRoomId) {
		
	}
}
