/*
 * Stand-in for the Adobe Pass AccessEnabler library, which is not served: its exception, unchecked,
 * as the SDK catches it around calls that declare none.
 */
package com.adobe.adobepass.accessenabler.api;

public class AccessEnablerException extends RuntimeException {
    public AccessEnablerException(String message) {
        super(message);
    }

    public AccessEnablerException(String message, Throwable cause) {
        super(message, cause);
    }
}
