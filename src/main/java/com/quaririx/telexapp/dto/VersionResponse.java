package com.quaririx.telexapp.dto;

/**
 * Answer of the service root: the versioned base path and the last released app version.
 */
public class VersionResponse extends BaseResponse {
    private String baseUrl;
    private String lastVersion;

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getLastVersion() {
        return lastVersion;
    }
}
