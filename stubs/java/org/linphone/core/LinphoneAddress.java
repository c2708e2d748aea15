/*
 * Plain stand-in for the Linphone SIP engine (a device-level engine, not rebuilt here): cores in one
 * process reach each other by their registered SIP identity; no audio is carried.
 */
package org.linphone.core;

/**
 * A SIP address: "sip:user@domain", "user@domain" or a bare user name.
 */
public class LinphoneAddress {

    private final String userName;
    private final String domain;

    LinphoneAddress(String address) throws LinphoneCoreException {
        String rest = address.startsWith("sip:") ? address.substring(4) : address;
        int at = rest.indexOf('@');
        userName = at < 0 ? rest : rest.substring(0, at);
        domain = at < 0 ? null : rest.substring(at + 1);
        if (userName.isEmpty()) {
            throw new LinphoneCoreException("Invalid SIP address: " + address);
        }
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }

    public String asStringUriOnly() {
        return "sip:" + userName + (domain == null ? "" : "@" + domain);
    }
}
