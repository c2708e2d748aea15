package com.quaririx.telexapp.dto;

/**
 * Body of the call that checks a received verification code.
 */
public class VerifyCodeRequest extends BaseRequest {
    private String code;

    public VerifyCodeRequest(String token, String code) {
        setToken(token);
        this.code = code;
    }
}
