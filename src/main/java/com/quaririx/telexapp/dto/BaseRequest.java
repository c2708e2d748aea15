package com.quaririx.telexapp.dto;

/**
 * Body of the backend calls that need the session token.
 */
public class BaseRequest {
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
