package com.quaririx.telexapp.entity;

/**
 * A media message of the media history: its id, its file path and its type.
 */
public class SimpleChatMessage {
    private long id;
    private String message;
    private int type;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
