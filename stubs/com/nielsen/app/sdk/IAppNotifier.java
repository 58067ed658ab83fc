/*
 * Stand-in for the Nielsen App SDK, which is not served: see AppSdk.
 */
package com.nielsen.app.sdk;

public interface IAppNotifier {
    void onAppSdkEvent(long timestamp, int code, String description);
}
