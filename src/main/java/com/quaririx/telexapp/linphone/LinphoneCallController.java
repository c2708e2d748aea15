/*
 * Drives SIP voice calls through the LinphoneManager singleton and reacts to its call-state
 * callbacks as one shared instance. startLinphone stores a Context and registers this object as a
 * listener. Outgoing, answered and incoming calls each open a call screen carrying a UserDetails
 * extra, post a notification, and start or stop a looping tone. Connecting starts a once-a-second
 * duration counter, which end or error stops. Incoming calls take a screen wake lock when the
 * screen is off, and end or error release it. The stored context, tone player, timer, counter and
 * wake lock are shared by these methods.
 */
package com.quaririx.telexapp.linphone;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import com.quaririx.telexapp.ApplicationConstants;
import com.quaririx.telexapp.R;
import com.quaririx.telexapp.StringUtils;
import com.quaririx.telexapp.ToastManager;
import com.quaririx.telexapp.Utils;
import com.quaririx.telexapp.database.DataProvider;
import com.quaririx.telexapp.entity.TelexContact;
import com.quaririx.telexapp.entity.UserDetails;
import com.quaririx.telexapp.listener.CallDurationListener;
import com.quaririx.telexapp.ui.activity.IncomingPhoneCallActivity;
import com.quaririx.telexapp.ui.activity.PhoneCallActivity;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;

public class LinphoneCallController implements LinphoneCallListener {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile LinphoneCallController instance = null;
    public static final String START_CHRONOMETER = "StartChronomiter";
    /**
     * Intent extra key for the UserDetails passed to both call screens; START_CHRONOMETER is put
     * only when a call is answered.
     */
    public static final String USER_MODEL = "User";

    /**
     * Set only by startLinphone, and read by the tone player, the wake lock, the incoming-call
     * screen and the notification cancel.
     */
    private Context context;

    private Timer durationTimer;
    /**
     * Seconds counted by the timer task; getDuration does not read it and asks LinphoneManager
     * instead.
     */
    private int duration;
    private CallDurationListener callDurationListener;

    private Intent phoneCallActivity = null;

    /**
     * Null whenever no tone is playing; startMediaPlayer and stopMediaPlayer both test this.
     */
    private MediaPlayer mediaPlayer = null;

    /**
     * Non-null only while the wake lock taken by turnScreenOn is held.
     */
    private PowerManager.WakeLock screenLock = null;

    private LinphoneCallController() {
    }

    /**
     * The lock is taken only while instance is still null, and the second check inside it stops
     * two racing threads from each creating an instance.
     */
    public static LinphoneCallController getInstance() {
        if (instance == null) {
            synchronized (LinphoneCallController.class) {
                if (instance == null) {
                    instance = new LinphoneCallController();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before startMediaPlayer or any callback, because those use the stored context. If
     * startup fails, the exception is printed, the listener is not registered and false is returned.
     */
    public boolean startLinphone(Context context, LinphoneManagerPreferences linphonePreferences) {
        this.context = context;
        try {
            LinphoneManager.getInstance().startLinphone(context,linphonePreferences);
            // Reached only when startup did not throw, so after a failed start this object is not
            // registered.
            LinphoneManager.getInstance().addCallListener(this);
            return true;
        } catch (LinphoneCoreException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * With SIP disabled this only shows a toast; otherwise any exception in the steps below is
     * printed and LinphoneService.dropUser runs.
     */
    public void makeVoiceCall(Activity activity, TelexContact telexContact) {
        try {
            if (LinphoneService.instance().isSipEnabled()) {
                // The recent-call row is written before dialing, so it exists even when the call
                // fails later.
                DataProvider.saveRecentCall(telexContact.getId(), telexContact.getJid(), false);
                UserDetails user = getUserDetailsFromContact(telexContact);
                phoneCallActivity = new Intent(activity, PhoneCallActivity.class);
                phoneCallActivity.putExtra(USER_MODEL, user);
                activity.startActivity(phoneCallActivity);

                // Loops on the voice-call stream until connect, end, release or terminateCall
                // stops it.
                startMediaPlayer(AudioManager.STREAM_VOICE_CALL, R.raw.phone_calling_tone);
                Utils.showOutgoingNotification(activity, phoneCallActivity);
                // Dials the SIP address that getUserDetailsFromContact derived from the contact's
                // jid.
                LinphoneManager.getInstance().makeVoiceCall(user.getSIPAddress());
            } else {
                ToastManager.showSipDisabled(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LinphoneService.dropUser(activity);
        }
    }

    public void terminateCall() {
        // The tone is stopped here as well as in the end callbacks, so it goes silent without
        // waiting for the core.
        stopMediaPlayer();
        LinphoneManager.getInstance().terminateCall();
    }

    public void addCallListener(LinphoneCallListener callListener) {
        LinphoneManager.getInstance().addCallListener(callListener);
    }

    public void removeCallListener(LinphoneCallListener callListener) {
        LinphoneManager.getInstance().removeCallListener(callListener);
    }

    public int getDuration() {
        return LinphoneManager.getInstance().getDuration();
    }

    public void muteVoiceCall() {
        LinphoneManager.getInstance().muteVoiceCall();
    }

    public void unMuteVoiceCall() {
        LinphoneManager.getInstance().unMuteVoiceCall();
    }

    public boolean isMuttedVoiceCall() {
        return LinphoneManager.getInstance().isMuttedVoiceCall();
    }

    public void enableSpeaker() {
        LinphoneManager.getInstance().enableSpeaker();
    }

    public void disableSpeaker() {
        LinphoneManager.getInstance().disableSpeaker();
    }

    public boolean isSpeakerEnabled() {
        return LinphoneManager.getInstance().isSpeakerEnabled();
    }

    public void answerVoiceCall(Context context, UserDetails user) {
        phoneCallActivity = new Intent(context, PhoneCallActivity.class);
        // NEW_TASK lets this start the screen from a context that is not an Activity.
        phoneCallActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        phoneCallActivity.putExtra(START_CHRONOMETER, true);
        phoneCallActivity.putExtra(USER_MODEL, user);
        context.startActivity(phoneCallActivity);

        Utils.showIncomingNotification(context, phoneCallActivity);
        // The ringtone stops before the core answers, so it does not keep sounding once the call
        // is picked up.
        stopMediaPlayer();
        LinphoneManager.getInstance().answerVoiceCall();
    }

    /**
     * Does nothing if a player already exists, so a second tone never overlaps the first. The tone
     * loops until stopMediaPlayer runs. On IOException the player is freed, so the next tone tries
     * again.
     */
    public void startMediaPlayer(int streamType, int ringtoneResource) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(streamType);
            AssetFileDescriptor ringtone = context.getResources().openRawResourceFd(ringtoneResource);
            try {
                mediaPlayer.setDataSource(ringtone.getFileDescriptor(),
                        ringtone.getStartOffset(), ringtone.getDeclaredLength());
                // Once setDataSource returns, the player no longer needs the asset descriptor, so
                // it can be closed before prepare.
                ringtone.close();
                // prepare runs synchronously, so the tone starts before this method returns.
                mediaPlayer.prepare();

                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            } catch (IOException ex) {
                ex.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * Errors from stop or release are swallowed, a player that could not stop is still released,
     * and the field is cleared anyway, so calling this twice is harmless.
     */
    public void stopMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception exc) {
                mediaPlayer.release();
            }
            mediaPlayer = null;
        }
    }


    /**
     * The login comes from the contact's jid through StringUtils.getLoginFromJID.
     */
    private UserDetails getUserDetailsFromContact(TelexContact telexContact) {
        return new UserDetails(telexContact.getName(),
                telexContact.getPhotoThumbnailUrl(), StringUtils.getLoginFromJID(telexContact.getJid()));
    }

    /**
     * Only the incoming, connected, error, end and released callbacks act; this and the other
     * empty ones ignore their events.
     */
    @Override
    public void onIdle(LinphoneCore lc, LinphoneCall call, String message) {

    }

    @Override
    public void onIncomingReceived(LinphoneCore lc, LinphoneCall call, String message) {
        startMediaPlayer(AudioManager.STREAM_RING, R.raw.oldphone_mono);
        // Stores the call as LinphoneManager's current call before the contact lookup and the
        // screen launch.
        LinphoneManager.getInstance().setCurrentCall(call);

        // Looks up the contact by the caller's SIP user name, and saves the recent-call row before
        // the screen opens.
        TelexContact telexContact = DataProvider.getTelexContact(call.getRemoteAddress().getUserName());
        DataProvider.saveRecentCall(telexContact.getId(), telexContact.getJid(), false);

        UserDetails user = getUserDetailsFromContact(telexContact);

        // Wakes the screen before the incoming-call activity starts.
        turnScreenOn();
        Intent intent = new Intent(context, IncomingPhoneCallActivity.class);
        intent.putExtra(USER_MODEL, user);
        // NEW_TASK because the activity is started from the stored context, not from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        Utils.showIncomingNotification(context, intent);
    }

    /**
     * The wake lock is held until the call ends or fails; ON_AFTER_RELEASE then keeps the screen
     * on a little longer.
     */
    private void turnScreenOn() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // When the screen is already on, no lock is taken, screenLock stays null and
        // releaseScreenLock does nothing.
        if (!powerManager.isScreenOn()) {
            screenLock = powerManager.newWakeLock(
                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE |
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    , "MyWakeLock");
            screenLock.acquire();
        }
    }

    private void releaseScreenLock() {
        if (screenLock != null) {
            screenLock.release();
            // Clearing the field makes a second release call do nothing.
            screenLock = null;
        }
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
        // Starts the counter and silences the calling tone or ringtone once the call connects.
        startChronomiter();
        stopMediaPlayer();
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
    public void onError(LinphoneCore lc, LinphoneCall call, String message) {
        // Does not stop the tone; stopMediaPlayer runs in onCallEnd and onCallReleased.
        stopChronomiter();
        releaseScreenLock();
    }

    @Override
    public void onCallEnd(LinphoneCore lc, LinphoneCall call, String message) {
        stopChronomiter();
        stopMediaPlayer();
        releaseScreenLock();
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
        stopMediaPlayer();
        // Removes the notification posted under CALL_NOTIFICATION_ID once the call is released.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(ApplicationConstants.CALL_NOTIFICATION_ID);
    }

    /**
     * Ticks every second from now and sends mm:ss. Minutes go on past the hour, so 3725 s shows as
     * 62:05. Each call makes a new Timer without cancelling the old one.
     */
    private void startChronomiter() {
        durationTimer = new Timer();
        durationTimer.schedule(new TimerTask() {
            public void run() {
                // Runs on the Timer's own thread, so the listener is called off the main thread;
                // with no start delay the first tick reports 00:01 and the 75th reports 01:15.
                duration++;
                if (callDurationListener != null) {
                    callDurationListener.callDurationUpdate(String.format("%02d:%02d",
                            duration / 60, (duration % 60)));
                }
            }
        }, 0, ApplicationConstants.SECOND);
    }

    private void stopChronomiter() {
        if (durationTimer != null) {
            durationTimer.cancel();
            // Resetting here makes the next call count from zero.
            duration = 0;
            durationTimer = null;
        }
    }

    @Override
    public void onIterate() {

    }

    /**
     * Replaces any earlier listener; passing null stops the updates, since each tick checks for
     * null.
     */
    public void setCallDurationListener(CallDurationListener callDurationListener) {
        this.callDurationListener = callDurationListener;
    }

}
