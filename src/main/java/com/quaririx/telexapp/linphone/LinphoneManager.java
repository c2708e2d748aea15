package com.quaririx.telexapp.linphone;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;

/**
 * Process-wide owner of the SIP core: registers the account, iterates the core on the main thread
 * and hands every call-state change to the call listeners.
 */
public class LinphoneManager implements LinphoneCoreListener {

    /**
     * How often the core is iterated, in milliseconds.
     */
    private static final long ITERATE_PERIOD = 50;
    private static LinphoneManager instance;

    private final List<LinphoneCallListener> listeners = new CopyOnWriteArrayList<LinphoneCallListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinphoneCore core;
    private LinphoneCall currentCall;
    private String domain;

    private final Runnable iterator = new Runnable() {
        @Override
        public void run() {
            LinphoneCore current = core;
            if (current != null) {
                current.iterate();
                for (LinphoneCallListener listener : listeners) {
                    listener.onIterate();
                }
                handler.postDelayed(this, ITERATE_PERIOD);
            }
        }
    };

    private LinphoneManager() {
    }

    public static synchronized LinphoneManager getInstance() {
        if (instance == null) {
            instance = new LinphoneManager();
        }
        return instance;
    }

    /**
     * Replaces any running core with a new one registered under the preferences' SIP address.
     */
    public synchronized void startLinphone(Context context, LinphoneManagerPreferences preferences) throws LinphoneCoreException {
        stopLinphone();
        LinphoneCore newCore = LinphoneCoreFactory.instance().createLinphoneCore(this);
        newCore.register(preferences.getSIPAddress(), preferences.getPassword());
        domain = newCore.getIdentity().getDomain();
        core = newCore;
        handler.post(iterator);
    }

    public synchronized void stopLinphone() {
        if (core != null) {
            core.destroy();
            core = null;
            currentCall = null;
            handler.removeCallbacks(iterator);
        }
    }

    public void addCallListener(LinphoneCallListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeCallListener(LinphoneCallListener listener) {
        listeners.remove(listener);
    }

    public void setCurrentCall(LinphoneCall call) {
        currentCall = call;
    }

    /**
     * Calls a SIP address, or a login of this account's SIP domain.
     */
    public void makeVoiceCall(String address) throws LinphoneCoreException {
        if (!address.contains("@") && domain != null) {
            address = "sip:" + address + "@" + domain;
        }
        currentCall = core.invite(address);
    }

    public void answerVoiceCall() {
        try {
            core.acceptCall(currentCall);
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }
    }

    public void terminateCall() {
        if (core != null) {
            core.terminateCall(currentCall);
        }
    }

    public int getDuration() {
        return currentCall == null ? 0 : currentCall.getDuration();
    }

    public void muteVoiceCall() {
        core.muteMic(true);
    }

    public void unMuteVoiceCall() {
        core.muteMic(false);
    }

    public boolean isMuttedVoiceCall() {
        return core != null && core.isMicMuted();
    }

    public void enableSpeaker() {
        core.enableSpeaker(true);
    }

    public void disableSpeaker() {
        core.enableSpeaker(false);
    }

    public boolean isSpeakerEnabled() {
        return core != null && core.isSpeakerEnabled();
    }

    @Override
    public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
        if (state == LinphoneCall.State.CallReleased && call == currentCall) {
            currentCall = null;
        }
        for (LinphoneCallListener listener : listeners) {
            dispatch(listener, lc, call, state, message);
        }
    }

    private void dispatch(LinphoneCallListener l, LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String m) {
        switch (state) {
            case Idle: l.onIdle(lc, call, m); break;
            case IncomingReceived: l.onIncomingReceived(lc, call, m); break;
            case OutgoingInit: l.onOutgoingInit(lc, call, m); break;
            case OutgoingProgress: l.onOutgoingProgress(lc, call, m); break;
            case OutgoingRinging: l.onOutgoingRinging(lc, call, m); break;
            case OutgoingEarlyMedia: l.onOutgoingEarlyMedia(lc, call, m); break;
            case Connected: l.onConnected(lc, call, m); break;
            case StreamsRunning: l.onStreamsRunning(lc, call, m); break;
            case Pausing: l.onPausing(lc, call, m); break;
            case Paused: l.onPaused(lc, call, m); break;
            case Resuming: l.onResuming(lc, call, m); break;
            case Refered: l.onRefered(lc, call, m); break;
            case Error: l.onError(lc, call, m); break;
            case CallEnd: l.onCallEnd(lc, call, m); break;
            case PausedByRemote: l.onPausedByRemote(lc, call, m); break;
            case CallUpdatedByRemote: l.onCallUpdatedByRemote(lc, call, m); break;
            case CallIncomingEarlyMedia: l.onCallIncomingEarlyMedia(lc, call, m); break;
            case CallUpdating: l.onCallUpdating(lc, call, m); break;
            case CallReleased: l.onCallReleased(lc, call, m); break;
            default: break;
        }
    }
}
