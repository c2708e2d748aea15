package com.quaririx.telexapp.dto;

/**
 * A contact as the backend describes it.
 */
public class Contact {
    private String login;
    private String name;
    private String avatar;

    public String getLogin() {
        return login;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }
}
