/*
 * Stand-in for the Adobe Primetime video heartbeat library, which is not served: see Heartbeat.
 */
package com.adobe.primetime.va.plugins.ah;

public class AdobeHeartbeatPluginConfig {
    public final String trackingServer;
    public final String publisher;
    public String ovp;
    public String sdk;
    public boolean debugLogging;

    public AdobeHeartbeatPluginConfig(String trackingServer, String publisher) {
        this.trackingServer = trackingServer;
        this.publisher = publisher;
    }
}
