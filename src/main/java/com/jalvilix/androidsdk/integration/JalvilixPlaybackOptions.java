/*
 * Collects the options for one playback request into four groups of public fields plus a free-form
 * JSON object, with callers filling them by direct assignment. getInstance goes through the
 * private constructor, so each options set is built separately and no state is shared between
 * instances.
 */
package com.jalvilix.androidsdk.integration;

import android.os.Bundle;

import org.json.JSONObject;

public class JalvilixPlaybackOptions {
    /**
     * The group references are final and created along with the outer object, so callers can
     * change the groups' fields but cannot replace the groups themselves.
     */
    public final JalvilixPlaybackOptionsContentInfo contentInfo = new JalvilixPlaybackOptionsContentInfo();
    public final JalvilixPlaybackOptionsEntitlementInfo entitlementInfo = new JalvilixPlaybackOptionsEntitlementInfo();
    public final JalvilixPlaybackOptionsUserInfo userInfo = new JalvilixPlaybackOptionsUserInfo();
    public final JalvilixPlaybackOptionsVideoInfo videoInfo = new JalvilixPlaybackOptionsVideoInfo();
    /**
     * Not final, unlike the groups above, so callers may replace the whole object.
     */
    public JSONObject customData = new JSONObject();

    private JalvilixPlaybackOptions() {
    }

    /**
     * Builds a new object on every call instead of caching one, so two calls yield independent
     * option sets.
     */
    public static JalvilixPlaybackOptions getInstance() {
        return new JalvilixPlaybackOptions();
    }

    /**
     * The nested classes are non-static, so they can only be created through an
     * JalvilixPlaybackOptions instance.
     */
    @Deprecated
    public class JalvilixPlaybackOptionsUserInfo {
        /**
         * The empty-string defaults mean fields that are never set read as "" rather than null.
         */
        public String geoZip = "";
        public String gst = "";
        public String homeZip = "";
        public String hst = "";
        public JSONObject localizationInfo = new JSONObject();
        public String mvpdID = "";
        public String mvpdToken = "";
        public String maxRating = "";
    }

    public class JalvilixPlaybackOptionsVideoInfo {
        public long startFromInSec = 0;
        public boolean isMute = false;
    }

    public class JalvilixPlaybackOptionsContentInfo {
        public String description = "";
        public String title = "";
    }

    public class JalvilixPlaybackOptionsEntitlementInfo {
        /**
         * Starts as an empty Bundle, so it is never null unless a caller assigns null.
         */
        public Bundle adOpsInfo = new Bundle();
        @Deprecated
        public boolean enforcedAdobePassAuth = false;
        @Deprecated
        public boolean enforcedTVEAuth = false;
        @Deprecated
        public boolean isPreview = false;
    }
}
