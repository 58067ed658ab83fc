package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.EventHub;

/**
 * The player's analytics component. The analytics plugins run in data.AnalyticsManager, which
 * JalvilixSDKImpl feeds with every event of the player; a second plugin host here would send each
 * beacon twice, so this one takes part in the listener chain without consuming any event.
 */
public class AnalyticsManager extends BaseComponent implements EventHub.InternalEventListener {

    @Override
    public boolean onInternalEvent(EventHub.InternalEvent event, Bundle extra) {
        return false;
    }
}
