/*
 * Plain stand-in for the Linphone SIP engine (a device-level engine, not rebuilt here): cores in one
 * process reach each other by their registered SIP identity; no audio is carried.
 */
package org.linphone.core;

/**
 * Told of each state change of a core's calls, from inside LinphoneCore.iterate().
 */
public interface LinphoneCoreListener {

    void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);
}
