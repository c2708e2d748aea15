package com.quaririx.telexapp.dto;

/**
 * Answer of the sign-in call: the session token and the account state (VERIFY_PHONE while the
 * phone is not verified).
 */
public class AuthenticationResponse extends BaseResponse {
    private String token;
    private String state;

    public String getToken() {
        return token;
    }

    public String getState() {
        return state;
    }
}
