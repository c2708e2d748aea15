/*
 * TelexContact plus a numeric internalId, with a factory that copies from a Contact.
 */
package com.quaririx.telexapp.entity;

import com.quaririx.telexapp.dto.Contact;

public class TelexInternalContact extends TelexContact{
    private long internalId;

    public long getInternalId() {
        return internalId;
    }

    public void setInternalId(long internalId) {
        this.internalId = internalId;
    }

    /**
     * Copies the name, the avatar as the thumbnail URL and the login as the jid; internalId stays
     * 0 until setInternalId runs.
     */
    public static TelexInternalContact valueOf(Contact contact) {
        TelexInternalContact telexInternalContact = new TelexInternalContact();
        telexInternalContact.setName(contact.getName());
        telexInternalContact.setPhotoThumbnailUrl(contact.getAvatar());
        telexInternalContact.setJid(contact.getLogin());
        return telexInternalContact;
    }
}
