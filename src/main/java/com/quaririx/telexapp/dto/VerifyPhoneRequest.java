package com.quaririx.telexapp.dto;

/**
 * Body of the call that sends a verification code to a phone.
 */
public class VerifyPhoneRequest extends BaseRequest {
    private String phone;

    public VerifyPhoneRequest(String token, String phone) {
        setToken(token);
        this.phone = phone;
    }
}
