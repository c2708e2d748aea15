package com.quaririx.telexapp.dto;

/**
 * Login and password of the user, as kept in the settings cache.
 */
public class Credentials {
    private final String login;
    private final String password;

    public Credentials(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }
}
