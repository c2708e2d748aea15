/*
 * Mutable holder for a token, an XMPP server with its login and password, and a SIP server with
 * its login and password. Every field is null until its setter runs, and no setter checks its
 * input. Unlike ConfigResponse, it also carries the token and both passwords.
 */
package com.quaririx.telexapp.dto;

public class Config {
    private String token;
    private String xmpp;
    private String xmppLogin;
    private String xmppPassword;

    private String sip;
    private String sipLogin;
    private String sipPasword;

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

    public String getXmppPassword() {
        return xmppPassword;
    }

    public void setXmppPassword(String xmppPassword) {
        this.xmppPassword = xmppPassword;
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

    public String getSipPasword() {
        return sipPasword;
    }

    public void setSipPasword(String sipPasword) {
        this.sipPasword = sipPasword;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
