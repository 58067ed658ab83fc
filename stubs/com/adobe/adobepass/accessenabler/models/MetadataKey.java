/*
 * Stand-in for the Adobe Pass AccessEnabler library, which is not served: a metadata request
 * (0 authentication TTL, 1 authorization TTL, 2 device id, 3 user metadata) and its arguments.
 */
package com.adobe.adobepass.accessenabler.models;

import com.adobe.adobepass.accessenabler.utils.SerializableNameValuePair;

import java.io.Serializable;
import java.util.ArrayList;

public class MetadataKey implements Serializable {
    private final int key;
    private final ArrayList<SerializableNameValuePair> arguments = new ArrayList<>();

    public MetadataKey(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    public void addArgument(SerializableNameValuePair argument) {
        arguments.add(argument);
    }

    public String getArgument(String name) {
        for (SerializableNameValuePair argument : arguments)
            if (argument.getName().equals(name))
                return argument.getValue();
        return null;
    }
}
