/*
 * Plain stand-in for the Linphone SIP engine (a device-level engine, not rebuilt here): cores in one
 * process reach each other by their registered SIP identity; no audio is carried.
 */
package org.linphone.core;

/**
 * One side of a call between two cores.
 */
public class LinphoneCall {

    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
        Connected, StreamsRunning, Pausing, Paused, Resuming, Refered, Error, CallEnd, PausedByRemote,
        CallUpdatedByRemote, CallIncomingEarlyMedia, CallUpdating, CallReleased
    }

    final LinphoneCore core;
    private final LinphoneAddress remoteAddress;
    LinphoneCall peer;
    volatile State state = State.Idle;
    volatile long connectedAt;

    LinphoneCall(LinphoneCore core, LinphoneAddress remoteAddress) {
        this.core = core;
        this.remoteAddress = remoteAddress;
    }

    public State getState() {
        return state;
    }

    public LinphoneAddress getRemoteAddress() {
        return remoteAddress;
    }

    /**
     * Seconds since the call connected; 0 before that.
     */
    public int getDuration() {
        return connectedAt == 0 ? 0 : (int) ((System.currentTimeMillis() - connectedAt) / 1000);
    }
}
