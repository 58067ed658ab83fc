/*
 * Stand-in for the Adobe Primetime video heartbeat library, which is not served: see Heartbeat.
 */
package com.adobe.primetime.va.plugins.aa;

public class AdobeAnalyticsPluginDelegate {
}
