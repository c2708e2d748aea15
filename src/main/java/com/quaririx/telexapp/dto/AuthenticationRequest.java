package com.quaririx.telexapp.dto;

/**
 * Body of the sign-in call.
 */
public class AuthenticationRequest {
    private String login;
    private String password;

    public static AuthenticationRequest valueOf(Credentials credentials) {
        AuthenticationRequest request = new AuthenticationRequest();
        request.login = credentials.getLogin();
        request.password = credentials.getPassword();
        return request;
    }
}
