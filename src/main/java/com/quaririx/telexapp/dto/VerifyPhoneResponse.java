/*
 * Adds an integer lifetime to VerifyResponse; it is 0 until set.
 */
package com.quaririx.telexapp.dto;

public class VerifyPhoneResponse extends VerifyResponse {
    private int lifetime;

    public int getLifetime() {
        return lifetime;
    }

    public void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }
}
