package com.quaririx.telexapp.entity;

import java.io.Serializable;

/**
 * The other party of a call as the call screens show it.
 */
public class UserDetails implements Serializable {
    private final String name;
    private final String photoURL;
    private final String sipAddress;

    public UserDetails(String name, String photoURL, String sipAddress) {
        this.name = name;
        this.photoURL = photoURL;
        this.sipAddress = sipAddress;
    }

    public String getName() {
        return name;
    }

    public String getPhotoURL() {
        return photoURL;
    }

    public String getSIPAddress() {
        return sipAddress;
    }
}
