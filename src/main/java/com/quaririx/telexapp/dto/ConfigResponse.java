/*
 * Carries XMPP and SIP server and login strings on top of what BaseResponse holds. It has no token
 * or passwords, which Config carries. Each field stays null until its setter runs.
 */
package com.quaririx.telexapp.dto;

public class ConfigResponse extends BaseResponse {

    private String xmpp;
    private String xmppLogin;

    private String sip;
    private String sipLogin;

    public String getXmpp() {
        return xmpp;
    }

    public void setXmpp(String xmpp) {
        this.xmpp = xmpp;
    }

    public String getXmppLogin() {
        return xmppLogin;
    }

    public void setXmppLogin(String xmppLogin) {
        this.xmppLogin = xmppLogin;
    }

    public String getSip() {
        return sip;
    }

    public void setSip(String sip) {
        this.sip = sip;
    }

    public String getSipLogin() {
        return sipLogin;
    }

    public void setSipLogin(String sipLogin) {
        this.sipLogin = sipLogin;
    }
}
