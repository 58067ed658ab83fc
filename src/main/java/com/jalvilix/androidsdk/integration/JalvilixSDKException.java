package com.jalvilix.androidsdk.integration;

/**
 * Unchecked exception for SDK set-up failures. Config errors carry a JSON message with code,
 * dev_msg and default_msg.
 */
public class JalvilixSDKException extends RuntimeException {

    public JalvilixSDKException(String message) {
        super(message);
    }
}
