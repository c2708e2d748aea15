/*
 * Plain JUnit checks, run without Robolectric, of the phone and e-mail rules in Validator and of
 * when a TelexContact counts as having an app account.
 */
package com.quaririx.telexapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quaririx.telexapp.entity.TelexContact;

import org.junit.Test;

/**
 * The rules that sign-in, settings, the dialer and the friends list rest on.
 */
public class RulesTest {

    @Test
    public void aPhoneNumberIsSevenToFifteenDigitsWithAnOptionalLeadingPlus() {
        assertTrue(Validator.isPhoneNumberValid("+447946095812"));
        assertTrue(Validator.isPhoneNumberValid("5551234"));
        // Six digits is one too few, and 16 digits is one too many.
        assertFalse(Validator.isPhoneNumberValid("555123"));
        assertFalse(Validator.isPhoneNumberValid("1234567890123456"));
        // A plus is allowed only at the start, and a dash is not a digit.
        assertFalse(Validator.isPhoneNumberValid("44+7946095812"));
        assertFalse(Validator.isPhoneNumberValid("555-1234"));
        assertFalse(Validator.isPhoneNumberValid(""));
        assertFalse(Validator.isPhoneNumberValid(null));
    }

    @Test
    public void anEmailHasALocalPartAndADomainWithATopLevel() {
        assertTrue(Validator.validEmail("ann.friend@example.com"));
        // A domain with no dot has no top-level part.
        assertFalse(Validator.validEmail("ann@localhost"));
        assertFalse(Validator.validEmail("5551234"));
        assertFalse(Validator.validEmail("@example.com"));
        assertFalse(Validator.validEmail(null));
    }

    @Test
    public void onlyAContactWithAJidHasAnAppAccount() {
        TelexContact contact = new TelexContact();
        assertFalse(contact.isTelexContact());
        // An empty address counts the same as no address.
        contact.setJid("");
        assertFalse(contact.isTelexContact());
        contact.setJid("ann@localhost");
        assertTrue(contact.isTelexContact());
    }
}
