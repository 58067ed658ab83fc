/*
 * Stand-in for the Adobe Pass AccessEnabler library, which is not served: a TV provider of the
 * requestor's list.
 */
package com.adobe.adobepass.accessenabler.models;

import java.io.Serializable;

public class Mvpd implements Serializable {
    private final String id;
    private final String displayName;

    public Mvpd(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return id;
    }
}
