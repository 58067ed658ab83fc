/*
 * Builds the string map of video-analytics fields for the item that is playing. handleDataEvent
 * fills the map. A video load replaces the whole map with fixed values and with fields read from
 * the video JSON. Live program metadata overwrites the air date, genres, program, season and
 * episode in the existing map. handleMvpdEvent stores the provider id that the next video load
 * writes. Each of the three getters refreshes the clock fields and then returns the same shared
 * map object, so callers also see later changes.
 */
package com.jalvilix.androidsdk.data.metadata.heart;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.adobepass.AdobePassBase;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NbcAdobeHeartMetadataManager {

    /**
     * A new map replaces this one on each successful video load, so fields from an earlier video,
     * such as videodaypart or videoairdate, don't carry over; every value put into it is a String.
     */
    private HashMap metadata = new HashMap();
    /**
     * Provider id from the last EVENT_MVPD_ID. It is read only when a video loads, so an id that
     * arrives later appears only from the next load.
     */
    private String mvpd = "";

    private static final String JALVILIX_NAME = "Jalvilix";
    private static final String PLAYER_TECH = "Mobile Operating System";
    private static final String PLATFORM = "Mobile";
    private static final String NETWORK = "NBC";
    private static final String APP = "NBC";
    private static final String LOG_TAG = "NBCAdobeHeartCustomMetadataManager";
    private static final String INITIATE_MANUAL = "Manual";
    private static final String SCREEN_FULL = "Full";

    public String getSdkName() {
        return JALVILIX_NAME;
    }

    public String getPlayerTech() {
        return PLAYER_TECH;
    }

    public String getPlatform() {
        return PLATFORM;
    }

    public String getNetwork() {
        return NETWORK;
    }

    public String getApp() {
        return APP;
    }

    public String heartbeatField(JalvilixConfig.HeartbeatFields fieldname, String defaultValue) {
        return null;
    }

    public HashMap getMetadataMap() {
        updateTimeMetadata();
        return metadata;

    }

    /**
     * Same steps as getMetadataMap: the clock fields are refreshed, then the shared map object
     * itself is returned.
     */
    public HashMap getMetadataSnapshot() {
        updateTimeMetadata();
        return metadata;

    }

    public HashMap getHeartbeatMetadata() {
        updateTimeMetadata();
        return metadata;
    }

    /**
     * Writes local wall-clock time in the device's default time zone, with hour and minute padded
     * to two digits. At 9:07, videohour is "09" and videominute holds "09:07", hour included.
     * videoday is the full US English weekday name, such as "Monday", whatever the device locale.
     */
    private void updateTimeMetadata() {
        long nowMs = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nowMs);

        int minuteOfHour = calendar.get(Calendar.MINUTE);
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);

        String hourString = hourOfDay < 10 ? "0" + Integer.toString(hourOfDay) : Integer.toString(hourOfDay);
        String minuteOfHourString = minuteOfHour < 10 ? hourString + ":0" + Integer.toString(minuteOfHour) : hourString + ":" + Integer.toString(minuteOfHour);
        String dayOfWeek = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);

        metadata.put("videominute", minuteOfHourString);
        metadata.put("videohour", hourString);
        metadata.put("videodate", formatDate(nowMs));
        metadata.put("videoday", dayOfWeek);

    }

    /**
     * On VIDEO_LOAD_SUCCESS the videoJson string is parsed first. A parse error is printed and
     * leaves the old map in place, because the new map is made only after parsing succeeds. Other
     * events are ignored, and the result is always false.
     */
    public boolean handleDataEvent(JalvilixGlobals.DataEvent event, String data, Bundle eventData) {

        if (event == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
            JSONObject videoJson;
            try {
                videoJson = new JSONObject(eventData.getString("videoJson"));
                // The map starts over here; the clock fields stay missing until the next getter
                // call adds them.
                metadata = new HashMap();

                metadata.put("videocallsign", "*****");
                metadata.put("videoplayertech", PLAYER_TECH);
                metadata.put("videoplatform",PLATFORM);
                metadata.put("videonetwork", NETWORK);
                metadata.put("videoapp", APP);
                metadata.put("videoguid", videoJson.optString("upload_id"));
                metadata.put("videoinitiate", INITIATE_MANUAL);
                metadata.put("videoscreen", SCREEN_FULL);

                String video_type = videoJson.optString("video_type");
                if (videoJson.has("custom_metadata")) {
                    try {
                        JSONArray customMetadata = videoJson.getJSONArray("custom_metadata");
                        for (int i = 0; i < customMetadata.length(); i++) {
                            JSONObject metaTag = customMetadata.getJSONObject(i);
                            // Any entry whose name contains daypart in any letter case, such as
                            // DayPart, sets videodaypart when its value is non-empty, and a later
                            // match overwrites an earlier one. An entry without a name or value
                            // throws, and the catch below ends the scan with the entries read so
                            // far.
                            if (metaTag.getString("name").toLowerCase().contains("daypart")) {
                                if (!metaTag.getString("value").equalsIgnoreCase("")) {
                                    metadata.put("videodaypart", metaTag.getString("value"));
                                }
                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // An empty id, which is also the initial value before any MVPD event, writes a
                // fixed placeholder instead. optString returns an empty string for a missing
                // video_type, which then falls into the unrestricted branch.
                if(mvpd.equalsIgnoreCase("")){
                    metadata.put("videomvpd", "******");
                }else{
                    metadata.put("videomvpd", mvpd);
                }

                // Type "2" is marked Restricted and skips every field below, so such a video has
                // no air date, program, season, episode or genre fields.
                if(video_type.equalsIgnoreCase("2")) {
                    metadata.put("videostatus", "Restricted");
                }
                else{
                    metadata.put("videostatus", "Unrestricted");
                    // ts_airdate is in seconds. When it is missing or not a number, 0 gives the
                    // epoch date in local time.
                    metadata.put("videoairdate", formatDate(videoJson.optLong("ts_airdate")* 1000L));
                    metadata.put("videoprogram", videoJson.optString("program_name"));
                    metadata.put("videoseason", videoJson.optString("season"));
                    metadata.put("videoepnumber", videoJson.optString("episode_no"));

                    // Only the first two entries of categories are used, as videosubcat1 and
                    // videosubcat2; a missing or empty array sets neither.
                    JSONArray genres = videoJson.optJSONArray("categories");
                    if(genres != null && genres.length() >= 1){
                        try {
                            String genre = (String)genres.get(0);
                            metadata.put("videosubcat1",genre );
                            if(genres.length() > 1){
                                genre = (String)genres.get(1);
                                metadata.put("videosubcat2", genre);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            AnvtLog.d(LOG_TAG, "OmintureManager: rovi_genres[0] doesn't exist");
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (event == JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA) {
            // Live program data updates the existing map in place without clearing it, so fields
            // from the video load stay. If metaDataString has no event object, programJson is null
            // and the NullPointerException catch below skips all the updates.
            try {
                JSONObject programJson = new JSONObject(eventData.getString("metaDataString")).optJSONObject("event");
                String broadcastTime = programJson.optString("ts_broadcast_start");
                try {
                    // ts_broadcast_start is in seconds. An empty or non-numeric value throws
                    // NumberFormatException, which is logged, and the previous videoairdate is
                    // kept.
                    String broadcastDate = formatDate(Long.valueOf(broadcastTime).longValue() * 1000L);
                    metadata.put("videoairdate", broadcastDate);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    AnvtLog.d(LOG_TAG, "Unable to obtain videoAirdate for live event");
                }

                // A missing custom_metadata_map or rovi_genres throws JSONException and jumps to
                // the outer catch, so program, season and episode below are not updated either.
                JSONArray genres = programJson.getJSONObject("custom_metadata_map").getJSONArray("rovi_genres");
                if (genres != null && genres.length() >= 1) {
                    try {
                        String genre = (String) genres.get(0);
                        metadata.put("videosubcat1", genre);
                        // With only one genre, get(1) throws; videosubcat1 is already set, but
                        // videosubcat2 keeps its earlier value.
                        genre = (String) genres.get(1);
                        metadata.put("videosubcat2", genre);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        AnvtLog.d(LOG_TAG, "OmintureManager: rovi_genres[0] doesn't exist");
                    }
                }
                this.metadata.put("videoprogram", programJson.optString("def_title", ""));
                this.metadata.put("videoseason", programJson.optJSONObject("custom_metadata_map").optString("rovi_season_number", ""));
                this.metadata.put("videoepnumber", programJson.optJSONObject("custom_metadata_map").optString("rovi_episode_number", ""));
            }catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }

        return false;
    }

    /**
     * Other Adobe Pass events are ignored, and the result is always false.
     */
    public boolean handleMvpdEvent(AdobePassBase.AdobePassEvent event, Bundle eventData){
        if (event == AdobePassBase.AdobePassEvent.EVENT_MVPD_ID) {
            mvpd = eventData.getString("mvpd_id");
        }
        return false;
    }
        /**
         * Formats a millisecond time as MM/DD/YYYY in the device's time zone; Calendar months
         * count from zero, hence the +1. Month 3 and day 5 give "03/05/" followed by the year; the
         * branches pad whichever of month and day is below 10.
         */
        private static String formatDate(long timeMillis){
            String date;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeMillis);

            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH) + 1;
            int year = calendar.get(Calendar.YEAR);
            date = Integer.toString(month) + "/" + Integer.toString(dayOfMonth) + "/" + Integer.toString(year);
            if(month < 10 && dayOfMonth < 10){
                date = "0" + Integer.toString(month) + "/" + "0" + Integer.toString(dayOfMonth) + "/" + Integer.toString(year);
            }else if(month < 10){
                date = "0" + Integer.toString(month) + "/" + Integer.toString(dayOfMonth) + "/" + Integer.toString(year);
            }
            else if(dayOfMonth < 10){
                date = Integer.toString(month) + "/" + "0" + Integer.toString(dayOfMonth) + "/" + Integer.toString(year);
            }
            return date;
    }
}
