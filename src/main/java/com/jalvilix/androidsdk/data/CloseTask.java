/*
 * Runnable that stops and then releases the given SDK's player, used by close2's threaded close.
 */
package com.jalvilix.androidsdk.data;

class CloseTask implements Runnable {

    final JalvilixCoreSDK sdk;

    CloseTask(JalvilixCoreSDK sdk) {
        this.sdk = sdk;
    }

    public void run() {
        sdk.stopPlayer();
        sdk.releasePlayer();
    }
}
