package com.jalvilix.androidsdk.data;

import android.content.Context;

import com.jalvilix.androidsdk.data.adobepass.AdobePassBase;
import com.jalvilix.androidsdk.data.adobepass.AdobePassManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;

/**
 * Posted to the main looper by initAdobePass: creates the SDK's AdobePassManager there (its
 * answers then arrive on the main thread) and starts its initialization. A manager that cannot be
 * created or started is reported as EVENT_INIT_FAILED; success comes later as EVENT_INIT_SUCCESS.
 */
class AdobePassManagerInitializer implements Runnable {
    private final JalvilixSDKImpl sdk;

    AdobePassManagerInitializer(JalvilixSDKImpl sdk) {
        this.sdk = sdk;
    }

    @Override
    public void run() {
        Context context = (Context) sdk.contextRef.get();
        if (context != null)
            sdk.adobePassManager = AdobePassManager.createNew(context, sdk);
        if (sdk.adobePassManager != null)
            sdk.adobePassManager.setWhiteList(JalvilixConfig.getInstance().adobepass.getAdobeWhiteList());
        if (sdk.adobePassManager == null || !sdk.initAdobePassManager())
            sdk.handleAdobePassEvent(AdobePassBase.AdobePassEvent.EVENT_INIT_FAILED, null);
    }
}
