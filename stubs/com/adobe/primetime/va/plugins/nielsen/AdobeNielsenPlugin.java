/*
 * Stand-in for the Adobe Primetime video heartbeat library, which is not served: see Heartbeat.
 * This plugin reports the events to the Nielsen App SDK made by AdobeNielsenAPI.configure: play
 * with the channel and content metadata, ad metadata during ads, the playhead on progress, and
 * stop on pause and completion.
 */
package com.adobe.primetime.va.plugins.nielsen;

import com.nielsen.app.sdk.AppSdk;

import java.util.Map;
import java.util.function.BiConsumer;

import org.json.JSONObject;

public class AdobeNielsenPlugin implements BiConsumer<String, Map<String, String>> {
    private final AdobeNielsenPluginDelegate delegate;

    public AdobeNielsenPlugin(AdobeNielsenPluginDelegate delegate) {
        this.delegate = delegate;
    }

    public void configure(AdobeNielsenPluginConfig config) {
    }

    @Override
    public void accept(String event, Map<String, String> params) {
        AppSdk appSdk = AdobeNielsenAPI.appSdk;
        if (appSdk == null) {
            return;
        }
        switch (event) {
            case "play":
                appSdk.play(json(delegate.getChannelInfo()));
                appSdk.loadMetadata(json(delegate.getMetadataInfo()));
                break;
            case "adStart":
                appSdk.loadMetadata(json(delegate.getAdMetadataInfo()));
                break;
            case "adComplete":
                appSdk.loadMetadata(json(delegate.getMetadataInfo()));
                break;
            case "progress":
                appSdk.setPlayheadPosition((long) Double.parseDouble(params.get("video.playhead")));
                break;
            case "pause":
            case "complete":
                appSdk.stop();
                break;
            default:
                break;
        }
    }

    private static String json(Map<String, String> map) {
        return map == null ? "{}" : new JSONObject(map).toString();
    }
}
