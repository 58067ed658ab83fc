/*
 * Stand-in for the Cast companion library, which is not served: the consumer base class whose
 * callbacks VideoCastManager's stand-in calls on the main thread. Each does nothing until overridden.
 */
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.common.ConnectionResult;

public class VideoCastConsumerImpl {

    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
    }

    public void onApplicationConnectionFailed(int errorCode) {
    }

    public void onApplicationDisconnected(int errorCode) {
    }

    public void onRemoteMediaPlayerStatusUpdated() {
    }

    public void onDataMessageSendFailed(int error) {
    }

    public void onDataMessageReceived(String message) {
    }

    public void onDisconnected() {
    }

    public void onConnectionFailed(ConnectionResult result) {
    }

    public void onCastAvailabilityChanged(boolean castPresent) {
    }
}
