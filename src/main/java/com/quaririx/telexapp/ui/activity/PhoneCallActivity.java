/*
 * Shows an active voice call: the caller's name and avatar from the launching intent, a running
 * call time, and buttons that mute, switch the speaker, open the contacts tab and hang up through
 * the shared LinphoneCallController. The activity is the controller's call listener from onCreate
 * to onDestroy, and its call-duration listener only between onResume and onPause. Of the call
 * events, only onError and onCallEnd act. An error shows a failure text, adds an offline notice
 * when the message is "Not Found", and closes the screen after a delay, while an ended call closes
 * it at once.
 */
package com.quaririx.telexapp.ui.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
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
import com.quaririx.telexapp.ToastManager;
import com.quaririx.telexapp.entity.UserDetails;
import com.quaririx.telexapp.linphone.LinphoneCallController;
import com.quaririx.telexapp.linphone.LinphoneCallListener;
import com.quaririx.telexapp.listener.CallDurationListener;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

@SuppressWarnings("unused")
public class PhoneCallActivity extends ActionBarActivity implements LinphoneCallListener, CallDurationListener {

    /**
     * Extra keys put on the intent that opens TabActivity; PHONE_CALL is the value sent under
     * REFERER.
     */
    public static final String TAB_NUMBER = "TabNumber";
    public static final String REFERER = "Referer";
    public static final String PHONE_CALL = "PhoneCall";
    /**
     * Compared with the message of onError to tell an unreachable callee apart from other
     * failures.
     */
    public static final String NOT_FOUND = "Not Found";

    /**
     * A single controller instance obtained from getInstance; every call action on this screen
     * goes through it.
     */
    private LinphoneCallController linphoneCallController = LinphoneCallController.getInstance();

    private ImageView callerAvatar;
    private TextView callerName;
    private LinearLayout muteButton;
    private LinearLayout speakerButton;
    private LinearLayout videoCallButton;
    private LinearLayout contactsButton;
    private LinearLayout endCallButton;
    private TextView callTime;

    private View.OnClickListener endCallListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            linphoneCallController.terminateCall();
            // The view's context is this activity, since the layout was set here, so the cast
            // holds and the screen closes right after hanging up.
            Activity activity = (Activity) v.getContext();
            activity.finish();
        }
    };

    private View.OnClickListener muteCallListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Drawable backgroundDrawable;
            // The pressed background marks the muted state and the normal one the unmuted state,
            // so the button's look follows the controller's state, not a local flag.
            if (linphoneCallController.isMuttedVoiceCall()) {
                linphoneCallController.unMuteVoiceCall();
                backgroundDrawable = getResources().getDrawable(R.drawable.phone_call_button);
            } else {
                linphoneCallController.muteVoiceCall();
                backgroundDrawable = getResources().getDrawable(R.drawable.phone_call_button_pressed);
            }
            setButtonBackground(muteButton, backgroundDrawable);
        }
    };

    private View.OnClickListener speakerCallListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Drawable backgroundDrawable;
            // Same toggle pattern as mute, applied to the loudspeaker and the speaker button.
            if (linphoneCallController.isSpeakerEnabled()) {
                linphoneCallController.disableSpeaker();
                backgroundDrawable = getResources().getDrawable(R.drawable.phone_call_button);
            } else {
                linphoneCallController.enableSpeaker();
                backgroundDrawable = getResources().getDrawable(R.drawable.phone_call_button_pressed);
            }
            setButtonBackground(speakerButton, backgroundDrawable);
        }
    };

    private View.OnClickListener contactCallListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Activity activity = (Activity) v.getContext();

            Intent intent = new Intent(activity, TabActivity.class);
            // Asks TabActivity for tab number 2 and tags the request as coming from a call. This
            // screen is not finished, so it stays open underneath.
            intent.putExtra(TAB_NUMBER, 2);
            intent.putExtra(REFERER, PHONE_CALL);

            activity.startActivity(intent);
        }
    };

    @TargetApi(19)
    private void setButtonBackground(LinearLayout currentLayout, Drawable backgroundDrawable) {
        // View.setBackground exists only from API 16, so older devices use the deprecated
        // setBackgroundDrawable; the TargetApi annotation only silences lint for the newer call.
        if (Build.VERSION.SDK_INT < 16) {
            currentLayout.setBackgroundDrawable(backgroundDrawable);
        } else {
            currentLayout.setBackground(backgroundDrawable);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Together these flags let the call screen show over the lock screen and dismiss a
        // non-secure keyguard.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.phone_call_view);

        callerAvatar = (ImageView) findViewById(R.id.avatarImageView);
        callerName = (TextView) findViewById(R.id.callerName);
        muteButton = (LinearLayout) findViewById(R.id.muteButton);
        speakerButton = (LinearLayout) findViewById(R.id.speakerButton);
        videoCallButton = (LinearLayout) findViewById(R.id.videoCallButton);
        contactsButton = (LinearLayout) findViewById(R.id.contactsButton);
        endCallButton = (LinearLayout) findViewById(R.id.endCallButton);
        callTime = (TextView) findViewById(R.id.callTime);

        muteButton.setOnClickListener(muteCallListener);
        speakerButton.setOnClickListener(speakerCallListener);
        contactsButton.setOnClickListener(contactCallListener);
        endCallButton.setOnClickListener(endCallListener);
        // Registered here and removed in onDestroy, so call events reach this screen for its whole
        // life, including while it is paused.
        linphoneCallController.addCallListener(this);
        bindUserData();
        TelexApplication.setCurrentActivity(this);
    }

    private void bindUserData() {
        // The intent must carry a UserDetails under "User"; without it the next line calls getName
        // on null.
        UserDetails userDetails = (UserDetails) getIntent().getSerializableExtra("User");
        callerName.setText(userDetails.getName());
        ImageLoader.getInstance().displayImage(userDetails.getPhotoURL(), callerAvatar, TelexApplication.CONTACT_IMAGE_OPTIONS);
    }

    @Override
    public void onIdle(LinphoneCore lc, LinphoneCall call, String message) {

    }

    @Override
    public void onIncomingReceived(LinphoneCore lc, LinphoneCall call, String message) {

    }

    @Override
    public void onOutgoingInit(LinphoneCore lc, LinphoneCall call, String message) {

    }

    @Override
    public void onOutgoingProgress(LinphoneCore lc, LinphoneCall call, String message) {

    }

    @Override
    public void onOutgoingRinging(LinphoneCore lc, LinphoneCall call, String message) {

    }

    @Override
    public void onOutgoingEarlyMedia(LinphoneCore lc, LinphoneCall call, String message) {

    }

    @Override
    public void onConnected(LinphoneCore lc, LinphoneCall call, String message) {

    }

    @Override
    public void onStreamsRunning(LinphoneCore lc, LinphoneCall call, String message) {

    }

    @Override
    public void onPausing(LinphoneCore lc, LinphoneCall call, String message) {

    }

    @Override
    public void onPaused(LinphoneCore lc, LinphoneCall call, String message) {

    }

    @Override
    public void onResuming(LinphoneCore lc, LinphoneCall call, String message) {

    }

    @Override
    public void onRefered(LinphoneCore lc, LinphoneCall call, String message) {

    }

    @Override
    public void onError(LinphoneCore lc, LinphoneCall call, final String message) {
        // The text change is posted to the UI thread because views may only be touched there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callTime.setText(getString(R.string.call_failed));
                // Only the exact message "Not Found" adds the offline toast; any other error shows
                // just the failure text.
                if(NOT_FOUND.equals(message)) {
                    ToastManager.showUserOffline(PhoneCallActivity.this);
                }
            }
        });
        // The screen closes 2.5 s later without holding up the thread that delivered the callback.
        callTime.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2500);
    }

    @Override
    public void onCallEnd(LinphoneCore lc, LinphoneCall call, String message) {
        // An ended call closes the screen at once, unlike onError, which waits 2.5 s.
        finish();
    }

    @Override
    public void onPausedByRemote(LinphoneCore lc, LinphoneCall call, String message) {

    }

    @Override
    public void onCallUpdatedByRemote(LinphoneCore lc, LinphoneCall call, String message) {

    }

    @Override
    public void onCallIncomingEarlyMedia(LinphoneCore lc, LinphoneCall call, String message) {

    }

    @Override
    public void onCallUpdating(LinphoneCore lc, LinphoneCall call, String message) {

    }

    @Override
    public void onCallReleased(LinphoneCore lc, LinphoneCall call, String message) {

    }

    @Override
    public void onIterate() {

    }

    @Override
    protected void onDestroy() {
        // A closed call screen no longer hears the events of later calls.
        linphoneCallController.removeCallListener(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // While paused the controller has no duration listener, so time updates are dropped until
        // onResume registers this screen again.
        linphoneCallController.setCallDurationListener(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        linphoneCallController.setCallDurationListener(this);
        super.onResume();
    }

    @Override
    public void callDurationUpdate(final String time) {
        // Each duration string is set on the call-time view from the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callTime.setText(time);
            }
        });
    }
}
