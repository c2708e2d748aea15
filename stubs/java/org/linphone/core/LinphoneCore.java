/*
 * Plain stand-in for the Linphone SIP engine (a device-level engine, not rebuilt here): cores in one
 * process reach each other by their registered SIP identity; no audio is carried.
 */
package org.linphone.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A SIP user agent. register() makes its identity reachable from the other cores of the process;
 * an invite to an identity nobody registered ends in Error "Not Found". State changes are queued
 * and reach the listener when iterate() runs.
 */
public class LinphoneCore {

    /**
     * The registrar: user name to the core registered under it.
     */
    private static final Map<String, LinphoneCore> REGISTERED = new HashMap<String, LinphoneCore>();

    private final LinphoneCoreListener listener;
    private final List<Object[]> pending = new ArrayList<Object[]>();
    private LinphoneAddress identity;
    private LinphoneCall currentCall;
    private boolean micMuted;
    private boolean speakerEnabled;

    LinphoneCore(LinphoneCoreListener listener) {
        this.listener = listener;
    }

    public void register(String identity, String password) throws LinphoneCoreException {
        if (password == null || password.isEmpty()) {
            throw new LinphoneCoreException("Registration of " + identity + " needs a password");
        }
        this.identity = new LinphoneAddress(identity);
        synchronized (REGISTERED) {
            REGISTERED.put(this.identity.getUserName(), this);
        }
    }

    public LinphoneAddress getIdentity() {
        return identity;
    }

    public LinphoneCall invite(String address) throws LinphoneCoreException {
        LinphoneCall call = new LinphoneCall(this, new LinphoneAddress(address));
        setCurrentCall(call);
        post(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
        LinphoneCore callee;
        synchronized (REGISTERED) {
            callee = REGISTERED.get(call.getRemoteAddress().getUserName());
        }
        if (callee == null || callee == this || identity == null) {
            post(call, LinphoneCall.State.Error, "Not Found");
            post(call, LinphoneCall.State.CallReleased, "Call released");
        } else {
            LinphoneCall incoming = new LinphoneCall(callee, identity);
            call.peer = incoming;
            incoming.peer = call;
            post(call, LinphoneCall.State.OutgoingProgress, "Outgoing call in progress");
            post(call, LinphoneCall.State.OutgoingRinging, "Remote ringing");
            callee.setCurrentCall(incoming);
            callee.post(incoming, LinphoneCall.State.IncomingReceived, "Incoming call");
        }
        return call;
    }

    public void acceptCall(LinphoneCall call) throws LinphoneCoreException {
        if (call == null || call.state != LinphoneCall.State.IncomingReceived) {
            throw new LinphoneCoreException("No incoming call to accept");
        }
        long now = System.currentTimeMillis();
        for (LinphoneCall side : new LinphoneCall[]{call, call.peer}) {
            side.connectedAt = now;
            side.core.post(side, LinphoneCall.State.Connected, "Connected");
            side.core.post(side, LinphoneCall.State.StreamsRunning, "Streams running");
        }
    }

    public void terminateCall(LinphoneCall call) {
        if (call == null) {
            return;
        }
        for (LinphoneCall side : new LinphoneCall[]{call, call.peer}) {
            if (side != null && side.state != LinphoneCall.State.CallEnd
                    && side.state != LinphoneCall.State.CallReleased) {
                side.core.post(side, LinphoneCall.State.CallEnd, "Call ended");
                side.core.post(side, LinphoneCall.State.CallReleased, "Call released");
            }
        }
    }

    public synchronized LinphoneCall getCurrentCall() {
        return currentCall;
    }

    private synchronized void setCurrentCall(LinphoneCall call) {
        currentCall = call;
    }

    /**
     * Here this only stores the flag, whereas Linphone's muteMic also silences the microphone in
     * the running call.
     */
    public void muteMic(boolean muted) {
        micMuted = muted;
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    /**
     * Here this only stores the flag and routes no audio, unlike Linphone, which switches the
     * call's sound to the speaker.
     */
    public void enableSpeaker(boolean enabled) {
        speakerEnabled = enabled;
    }

    public boolean isSpeakerEnabled() {
        return speakerEnabled;
    }

    /**
     * Delivers the queued state changes to the listener.
     */
    public void iterate() {
        List<Object[]> events;
        synchronized (this) {
            events = new ArrayList<Object[]>(pending);
            pending.clear();
        }
        for (Object[] event : events) {
            LinphoneCall call = (LinphoneCall) event[0];
            LinphoneCall.State state = (LinphoneCall.State) event[1];
            if (state == LinphoneCall.State.CallReleased) {
                synchronized (this) {
                    if (currentCall == call) {
                        currentCall = null;
                    }
                }
            }
            listener.callState(this, call, state, (String) event[2]);
        }
    }

    /**
     * Here this only drops the registration and frees nothing, whereas Linphone's destroy releases
     * the core and its native resources.
     */
    public void destroy() {
        synchronized (REGISTERED) {
            if (identity != null && REGISTERED.get(identity.getUserName()) == this) {
                REGISTERED.remove(identity.getUserName());
            }
        }
    }

    private synchronized void post(LinphoneCall call, LinphoneCall.State state, String message) {
        call.state = state;
        pending.add(new Object[]{call, state, message});
    }
}
