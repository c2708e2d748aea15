/*
 * Callback contract for call-state events; implementations are added through
 * LinphoneManager.addCallListener and removed through removeCallListener, and
 * LinphoneCallController is one. Every method except onIterate receives the core, the call and a
 * message string.
 */
package com.quaririx.telexapp.linphone;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public interface LinphoneCallListener {

    /** Report the state of the Call being processed by the core */
    public void onIdle(LinphoneCore lc, LinphoneCall call,String message);

    /** Incoming call received */
    public void onIncomingReceived(LinphoneCore lc, LinphoneCall call,String message);

    public void onOutgoingInit(LinphoneCore lc, LinphoneCall call, String m);
    public void onOutgoingProgress(LinphoneCore lc, LinphoneCall call, String m);
    /** Remote party is ringing */
    public void onOutgoingRinging(LinphoneCore lc, LinphoneCall call, String m);
    public void onOutgoingEarlyMedia(LinphoneCore lc, LinphoneCall call, String m);

    /**
     * LinphoneCallController starts its duration counter and stops the tone here.
     */
    public void onConnected(LinphoneCore lc, LinphoneCall call, String string);
    public void onStreamsRunning(LinphoneCore lc, LinphoneCall call, String string);
    public void onPausing(LinphoneCore lc, LinphoneCall call, String string);
    public void onPaused(LinphoneCore lc, LinphoneCall call, String string);
    public void onResuming(LinphoneCore lc, LinphoneCall call, String string);
    public void onRefered(LinphoneCore lc, LinphoneCall call, String string);
    public void onError(LinphoneCore lc, LinphoneCall call, String string);
    /**
     * LinphoneCallController stops the counter and the tone and releases its wake lock here; in
     * onCallReleased it also stops the tone and cancels the call notification.
     */
    public void onCallEnd(LinphoneCore lc, LinphoneCall call, String message);
    public void onPausedByRemote(LinphoneCore lc, LinphoneCall call, String string);
    public void onCallUpdatedByRemote(LinphoneCore lc, LinphoneCall call, String string);

    public void onCallIncomingEarlyMedia(LinphoneCore lc, LinphoneCall call, String string);

    public void onCallUpdating(LinphoneCore lc, LinphoneCall call, String m);
    public void onCallReleased(LinphoneCore lc, LinphoneCall call, String m);
    /**
     * Takes no arguments, unlike every state callback above.
     */
    public void onIterate();
}
