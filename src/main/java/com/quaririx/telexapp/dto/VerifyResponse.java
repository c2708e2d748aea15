package com.quaririx.telexapp.dto;

/**
 * Answer of the verification calls; timestamp is when the code was sent, in milliseconds.
 */
public class VerifyResponse extends BaseResponse {
    private String result;
    private long timestamp;

    public String getResult() {
        return result;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
