/*
 * Stand-in for the Adobe Pass AccessEnabler library, which is not served: the answer to a metadata
 * request, a plain text (a TTL) or a user metadata value, which may come encrypted.
 */
package com.adobe.adobepass.accessenabler.models;

import java.io.Serializable;

public class MetadataStatus implements Serializable {
    private final String simpleResult;
    private final Object userMetadataResult;
    private final boolean encrypted;

    public MetadataStatus(String simpleResult, Object userMetadataResult, boolean encrypted) {
        this.simpleResult = simpleResult;
        this.userMetadataResult = userMetadataResult;
        this.encrypted = encrypted;
    }

    public Object getUserMetadataResult() {
        return userMetadataResult;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    @Override
    public String toString() {
        return simpleResult;
    }
}
