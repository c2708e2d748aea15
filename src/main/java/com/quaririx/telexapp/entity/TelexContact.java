package com.quaririx.telexapp.entity;

import com.quaririx.telexapp.StringUtils;

/**
 * A person in the contact lists: an app contact (it has a jid) or a phone-book one.
 */
public class TelexContact implements TelexEntity {
    private long id;
    private String name;
    private String jid;
    private String photoThumbnailUrl;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getPhotoThumbnailUrl() {
        return photoThumbnailUrl;
    }

    public void setPhotoThumbnailUrl(String photoThumbnailUrl) {
        this.photoThumbnailUrl = photoThumbnailUrl;
    }

    /**
     * True when the contact has an app account, that is a jid.
     */
    public boolean isTelexContact() {
        return !StringUtils.isNullOrEmpty(jid);
    }

    @Override
    public EntityType getType() {
        return EntityType.CONTACT;
    }
}
