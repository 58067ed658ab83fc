/*
 * Dispatches each message posted by AccessEnablerDelegate to the matching on... hook of
 * AdobePassManager's current static instance, passing the message's data Bundle unchanged.
 */
package com.jalvilix.androidsdk.data.adobepass;

import android.os.Handler;
import android.os.Message;

/**
 * Runs the AccessEnabler answers that {@link AccessEnablerDelegate} posts, on the looper of the
 * thread that created the manager, as hooks of the current {@link AdobePassManager}.
 */
class EventHandler extends Handler {
    /**
     * These what codes must match the ones AccessEnablerDelegate posts; each selects exactly one
     * hook below.
     */
    static final int INIT_STATUS = 0;
    static final int AUTHENTICATION_STATUS = 1;
    static final int MVPD_ID = 2;
    static final int NEED_MVPD = 3;
    static final int NAVIGATE = 4;
    static final int AUTHZ_SUCCESS = 5;
    static final int AUTHZ_FAILURE = 6;
    static final int METADATA = 7;
    static final int PREFLIGHT = 8;
    static final int TRACKING_DATA = 9;

    @Override
    public void handleMessage(Message msg) {
        // The manager is looked up on every message, not kept, so answers go to whichever instance
        // is current; with no instance the answer is dropped.
        AdobePassBase manager = AdobePassManager.instance;
        if (manager == null)
            return;
        // A what code with no case here is ignored without error.
        switch (msg.what) {
            case INIT_STATUS:
                manager.onInitStatus(msg.getData());
                break;
            case AUTHENTICATION_STATUS:
                manager.onAuthenticationStatus(msg.getData());
                break;
            case MVPD_ID:
                manager.onMvpdIdResult(msg.getData());
                break;
            case NEED_MVPD:
                manager.onNeedMvpd(msg.getData());
                break;
            case NAVIGATE:
                manager.onNavigate(msg.getData());
                break;
            case AUTHZ_SUCCESS:
                manager.onAuthzSuccess(msg.getData());
                break;
            case AUTHZ_FAILURE:
                manager.onAuthzFailure(msg.getData());
                break;
            case METADATA:
                manager.onMetadataResult(msg.getData());
                break;
            case PREFLIGHT:
                manager.onPreflightResult(msg.getData());
                break;
            case TRACKING_DATA:
                manager.onTrackingData(msg.getData());
                break;
        }
    }
}
