/*
 * Plain stand-in for the Linphone SIP engine (a device-level engine, not rebuilt here): cores in one
 * process reach each other by their registered SIP identity; no audio is carried.
 */
package org.linphone.core;

public class LinphoneCoreFactory {

    private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory();

    public static LinphoneCoreFactory instance() {
        return INSTANCE;
    }

    public LinphoneCore createLinphoneCore(LinphoneCoreListener listener) {
        return new LinphoneCore(listener);
    }

    public LinphoneAddress createLinphoneAddress(String address) throws LinphoneCoreException {
        return new LinphoneAddress(address);
    }
}
