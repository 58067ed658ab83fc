/*
 * Stand-in for the Adobe Primetime video heartbeat library, which is not served: see Heartbeat.
 */
package com.adobe.primetime.va.plugins.nielsen;

import java.util.Map;

/**
 * The Nielsen plugin pulls its content, ad and channel metadata from here.
 */
public abstract class AdobeNielsenPluginDelegate {
    public abstract Map<String, String> getMetadataInfo();

    public abstract Map<String, String> getAdMetadataInfo();

    public abstract Map<String, String> getChannelInfo();
}
