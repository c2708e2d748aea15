/*
 * Plain stand-in for the Linphone SIP engine (a device-level engine, not rebuilt here): cores in one
 * process reach each other by their registered SIP identity; no audio is carried.
 */
package org.linphone.core;

public class LinphoneCoreException extends Exception {

    public LinphoneCoreException(String message) {
        super(message);
    }
}
