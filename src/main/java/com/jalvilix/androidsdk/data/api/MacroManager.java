/*
 * Fills {{...}} placeholders in tracking URLs from a table of current values. The table starts
 * with the player name, the player version and defaults. Handlers inherited from BaseEventHandler
 * update it on ad start (ad id, pod type), on video load (duration) and on the MVPD id event, and
 * a background task adds the advertising id and its MD5 once. onInternalEvent passes ping URLs
 * through replaceMacros, which refreshes date and time values first, then hands the request to
 * BEACONS. Each constructor call replaces the static instance that getInstance returns.
 */
package com.jalvilix.androidsdk.data.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.jalvilix.androidsdk.data.EventHub;
import com.jalvilix.androidsdk.data.JalvilixCoreSDK;
import com.jalvilix.androidsdk.data.adobepass.AdobePassBase;
import com.jalvilix.androidsdk.data.analytics.BaseEventHandler;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MacroManager - A simple class for the sole purpose of replacing macros
 * with supported names. MacroManager will then return the macro value associated
 * with the specific macro passed into it.
 */
public class MacroManager extends BaseEventHandler {
    /**
     * Maps placeholder text to replacement text. Guarded by this object's lock in replaceMacros,
     * in the event handlers and where the advertising id is stored.
     */
    private HashMap macroValues;
    private long lastUpdate = -1;
    /**
     * Set by the constructor and returned by getInstance. It is null until one MacroManager is
     * built, and after that it is the most recently built one.
     */
    static MacroManager instance;
    private static final String LOG_PREFIX = "MacroManager: ";

    public MacroManager() {
        macroValues = new HashMap();
        // AD_POD_TYPE, VIDEO_LENGTH, the date and time macros, ADVERTISING_ID and UNIQUE_MD5 get
        // no entry here. Their placeholders stay in URLs until an event, the first replaceMacros
        // call or the advertising id task sets them.
        macroValues.put(MacroKey.PLAYER_NAME.getPlaceholder(), JalvilixCoreSDK.getPlayerName());
        macroValues.put(MacroKey.PLAYER_VERSION.getPlaceholder(), JalvilixCoreSDK.getSDKVersion());
        macroValues.put(MacroKey.CHAPTER_POSITION.getPlaceholder(), "-1");
        macroValues.put(MacroKey.AD_POD_POSITION.getPlaceholder(), "-1");
        macroValues.put(MacroKey.AD_LENGTH.getPlaceholder(), "-1");
        macroValues.put(MacroKey.AD_ID.getPlaceholder(), "-1");
        macroValues.put(MacroKey.MVPD_ID.getPlaceholder(), "");
        macroValues.put(MacroKey.VIDEO_PLAY_TYPE.getPlaceholder(), "manual");
        instance = this;

        // AsyncTask runs the lookup in the background and delivers the result on the main thread.
        // URLs filled before then keep {{AdvertisingID}} and {{UNIQUE_MD5}} as they are.
        new AdvertisingIdTask().execute();
    }

    public static MacroManager getInstance(){
        return instance;
    }

    /**
     * Example: "x?t={{TIME_HOUR}}:{{TIME_MINUTE}}" at 9:05 becomes "x?t=09:05". The method is
     * synchronized, so refreshTimeMacros and the loop over the map run under the same lock that
     * the event handlers take.
     */
    public synchronized String replaceMacros(String url){

        refreshTimeMacros();

        Iterator iter = macroValues.keySet().iterator();
        while(iter.hasNext()){
            String macro = (String)iter.next();
            String value = (String)macroValues.get(macro);
            // Plain text replacement of every occurrence; an entry without a value (no advertising
            // id) leaves its placeholder as it is.
            if (value != null) url = url.replace(macro, value);
        }

        return url;
    }
    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle data) {
        // Only the ad start event is handled; the ad id and the pod type are each stored only when
        // the bundle carries them.
        if (event == JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED) {

            if(data.containsKey("adid")){
                synchronized (this) {
                    macroValues.put(MacroKey.AD_ID.getPlaceholder(), data.getString("adid"));
                }
            }

            if(data.containsKey("type")){
                synchronized (this) {
                    macroValues.put(MacroKey.AD_POD_TYPE.getPlaceholder(), data.getString("type"));
                }
            }

        }
        return false;
    }


    /**
     * Sends the tracking pings the player asks for (VAST events, ad break impressions), macros
     * filled in, one after another.
     */
    @Override
    public boolean onInternalEvent(EventHub.InternalEvent event, Bundle data) {
        if (event == EventHub.InternalEvent.EVENT_PING_REQUEST && data.getString("url") != null) {
            // Macros are filled on the calling thread, so the ping sends the values that are
            // current when the event arrives, even if BEACONS runs it later.
            final String url = replaceMacros(data.getString("url"));
            BEACONS.execute(new Runnable() {
                @Override
                public void run() {
                    JalvilixNetwork.wgetText(url, 1);
                }
            });
        }
        return false;
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String videoId, Bundle data) {
        if (event == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
            try {
                JSONObject json = new JSONObject(data.getString("videoJson"));
                // A video JSON without "duration" stores "-1" as the length.
                int duration = json.optInt("duration", -1);
                synchronized (this) {
                    macroValues.put(MacroKey.VIDEO_LENGTH.getPlaceholder(), "" + duration);
                }

            } catch (JSONException e) {
                // the video JSON could not be parsed; the length stays unchanged
            }
        }
        return false;
    }

    @Override
    public boolean handleAdobePassEvent(AdobePassBase.AdobePassEvent event, Bundle data) {
        if (event == AdobePassBase.AdobePassEvent.EVENT_MVPD_ID) {
            synchronized (this) {
                // A bundle without "mvpd_id" stores null, which makes replaceMacros leave {{MVPD}}
                // unreplaced.
                macroValues.put(MacroKey.MVPD_ID.getPlaceholder(), data.getString("mvpd_id"));
            }
        }
        return false;
    }
    /**
     * Builds month/day/year with a zero-padded month and day in the default time zone. For
     * example, month 3 and day 7 give "03/07/" followed by the year.
     */
    private static String formatDate(){

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(new Date().getTime());
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR);
        String date = Integer.toString(month) + "/" + Integer.toString(day) + "/" + Integer.toString(year);
        if(month < 10 && day < 10){
            date = "0" + Integer.toString(month) + "/0" + Integer.toString(day) + "/" + Integer.toString(year);
        }else if(month < 10){
            date = "0" + Integer.toString(month) + "/" + Integer.toString(day) + "/" + Integer.toString(year);
        }else if(day < 10){
            date = Integer.toString(month) + "/0" + Integer.toString(day) + "/" + Integer.toString(year);
        }
        return date;
    }

    /**
     * Not synchronized itself; replaceMacros, its caller, already holds the lock when it runs.
     */
    private void refreshTimeMacros(){

        // Time macros are refreshed when no update is recorded or the last one is older than 30 seconds
        long now = System.currentTimeMillis();
        if( lastUpdate == -1 || now - lastUpdate > 30000 ) {

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(now);

            int min = cal.get(Calendar.MINUTE);
            // HOUR_OF_DAY gives the 24-hour clock, so 3 PM becomes "15".
            int hr = cal.get(Calendar.HOUR_OF_DAY);

            String hourStr = hr < 10 ? "0" + Integer.toString(hr) : Integer.toString(hr);
            String minStr = min < 10 ? "0" + Integer.toString(min) : Integer.toString(min);

            // Locale.US makes the day name English, for example "Tuesday", whatever the device
            // language.
            String dayOfWeek = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);
            macroValues.put(MacroKey.DATE_DAY.getPlaceholder(), dayOfWeek);
            macroValues.put(MacroKey.DATE.getPlaceholder(), formatDate() );
            macroValues.put(MacroKey.TIME_HOUR.getPlaceholder(), hourStr);
            macroValues.put(MacroKey.TIME_MIN.getPlaceholder(), minStr);
        }

    }

    /**
     * Returns the digest as lowercase hex, or null for a null input, which leaves UNIQUE_MD5
     * unfilled. getBytes uses the platform's default charset.
     */
    private String md5(String s) {
        if( s == null ) {
            return null;
        }

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            BigInteger no = new BigInteger(1,messageDigest);
            String hexString = no.toString(16);

            // BigInteger drops leading zero digits; for example, a digest whose first byte is 0x0a
            // prints as 31 characters, so zeros are added back on the left to reach 32.
            while(hexString.length() < 32){
                hexString = "0" + hexString;
            }
            return hexString;

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }


    private class AdvertisingIdTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
           return fetchAdvertisingId(params);
        }

        @Override
        protected void onPostExecute(String advert_id) {
          storeAdvertisingId(advert_id);
        }

        /**
         * Any Play services or I/O error leaves adInfo null. getId then throws
         * NullPointerException, which is caught, so the result is null.
         */
        protected String fetchAdvertisingId(Void... params) {

            // get the advertising id - must be fetched from a
            // background thread!
            AdvertisingIdClient.Info adInfo = null;
            try {
               adInfo = AdvertisingIdClient.getAdvertisingIdInfo((Context) JalvilixConfig.getInstance().context.get());

            }catch(GooglePlayServicesNotAvailableException e) {
              e.printStackTrace();
            }catch(GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }catch(IOException e){
                e.printStackTrace();
            }
            String advert_id = null;
            try {
                advert_id = adInfo.getId();
            }catch(NullPointerException e){
                e.printStackTrace();
            }
            return advert_id;
        }
        /**
         * Locks the outer MacroManager, the same lock replaceMacros uses, so a URL never sees the
         * id stored without its hash.
         */
        protected void storeAdvertisingId(String advert_id) {
            synchronized (MacroManager.this) {
                macroValues.put(MacroKey.ADVERTISING_ID.getPlaceholder(), advert_id);
                AnvtLog.d(LOG_PREFIX,"AdverID is " + (String)macroValues.get(MacroKey.ADVERTISING_ID.getPlaceholder()));
                macroValues.put(MacroKey.UNIQUE_MD5.getPlaceholder(), md5(advert_id));
                AnvtLog.d(LOG_PREFIX,"MD5 hash of AdverID is " + (String)macroValues.get(MacroKey.UNIQUE_MD5.getPlaceholder()));
            }
        }
    }

    /**
     * Two placeholders differ from their constant names: TIME_MIN uses {{TIME_MINUTE}} and MVPD_ID
     * uses {{MVPD}}.
     */
    private enum MacroKey{
         PLAYER_NAME("{{PLAYER_NAME}}"),
         PLAYER_VERSION("{{PLAYER_VERSION}}"),
         CHAPTER_POSITION("{{CHAPTER_POSITION}}"),
         AD_POD_POSITION("{{AD_POD_POSITION}}"),
         AD_POD_TYPE("{{AD_POD_TYPE}}"),
         AD_LENGTH("{{AD_LENGTH}}"),
         AD_ID("{{AD_ID}}"),
         MVPD_ID("{{MVPD}}"),
         VIDEO_PLAY_TYPE("{{VIDEO_PLAY_TYPE}}"),
         DATE("{{DATE}}"),
         DATE_DAY("{{DATE_DAY}}"),
         TIME_HOUR("{{TIME_HOUR}}"),
         TIME_MIN("{{TIME_MINUTE}}"),
         ADVERTISING_ID("{{AdvertisingID}}"),
         UNIQUE_MD5("{{UNIQUE_MD5}}"),
         VIDEO_LENGTH("{{VIDEO_LENGTH}}");

         private final String placeholder;

         MacroKey(String placeholder){
             this.placeholder = placeholder;
         }

         private String getPlaceholder(){
             return placeholder;
         }

    }

}
