/*
 * Stand-in for the Adobe Primetime video heartbeat library, which is not served: see Heartbeat.
 * This plugin adds the analytics channel and the video's (and, on ad and chapter events, the
 * ad's or chapter's) custom metadata to each event's parameters.
 */
package com.adobe.primetime.va.plugins.aa;

import java.util.Map;
import java.util.function.BiConsumer;

public class AdobeAnalyticsPlugin implements BiConsumer<String, Map<String, String>> {
    private String channel;
    private Map<String, String> videoMetadata;
    private Map<String, String> adMetadata;
    private Map<String, String> chapterMetadata;

    public AdobeAnalyticsPlugin(AdobeAnalyticsPluginDelegate delegate) {
    }

    public void configure(AdobeAnalyticsPluginConfig config) {
        channel = config.channel;
    }

    public void setVideoMetadata(Map<String, String> metadata) {
        videoMetadata = metadata;
    }

    public void setAdMetadata(Map<String, String> metadata) {
        adMetadata = metadata;
    }

    public void setChapterMetadata(Map<String, String> metadata) {
        chapterMetadata = metadata;
    }

    @Override
    public void accept(String event, Map<String, String> params) {
        params.put("aa.channel", channel);
        put(params, videoMetadata);
        if (event.startsWith("ad")) {
            put(params, adMetadata);
        } else if (event.startsWith("chapter")) {
            put(params, chapterMetadata);
        }
    }

    private static void put(Map<String, String> params, Map<String, String> metadata) {
        if (metadata != null) {
            for (Map.Entry<String, String> entry : metadata.entrySet()) {
                params.put("meta." + entry.getKey(), entry.getValue());
            }
        }
    }
}
