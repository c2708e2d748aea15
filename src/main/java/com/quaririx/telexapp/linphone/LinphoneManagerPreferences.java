/*
 * Holds a SIP address and password for startLinphone. The private constructor makes
 * createLinphonePreferences the only way to build one, and with no setters the values stay fixed.
 */
package com.quaririx.telexapp.linphone;

public class LinphoneManagerPreferences {
    private String SIPAddress;
    private String Password;

    public String getSIPAddress() {
        return SIPAddress;
    }

    public String getPassword() {
        return Password;
    }

    private LinphoneManagerPreferences(String SIPAddress, String password) {
        this.SIPAddress = SIPAddress;
        Password = password;
    }

    public static LinphoneManagerPreferences createLinphonePreferences(String SIPAddress, String password) {
        return new LinphoneManagerPreferences(SIPAddress, password);
    }
}
