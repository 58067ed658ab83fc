package com.jalvilix.androidsdk.player.playlist;

import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.vmap.VmapModels;
import com.jalvilix.androidsdk.util.vmap.VmapParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VastLoader {
    final static String VAST_LOG_TAG = "Playable Vast";
    /**
     * Get a list of ad Playables that have been built from a VMAP feed. All ad items are included.
     *
     * @param vmapUrl     points to a VMAP feed
     * @param isVod       -- if vod is true then the asset is vod and not live
     * @return ArrayList of Playables that have been returned, or null if there are problems.
     */
    public static ArrayList loadVastAds(String vmapUrl, boolean isVod) {
        // Same as the full overload with prerollOnly false, so ads from every time offset are
        // included.
        return loadVastAds(vmapUrl ,false, isVod);
    }

    /**
     * Get a list of ad Playables that have been built from a VMAP feed.
     *
     * @param vmapUrl     points to a VMAP feed
     * @param prerollOnly -- if prerollOnly is true then non pre-roll items are skipped
     * @param isVod       -- if vod is true then the asset is vod and not live
     * @return ArrayList of Playables that have been returned, or null if there are problems.
     */
    public static ArrayList loadVastAds(String vmapUrl, boolean prerollOnly, boolean isVod) {
         // Stays null when fetching or parsing fails. A feed whose ads all lack usable play URLs
         // gives an empty list instead.
         ArrayList vast = null;

        String vmapStr = JalvilixAsyncUtil.asyncWget(vmapUrl, 2000);
        if (vmapStr == null) {
            AnvtLog.e(VAST_LOG_TAG, "Unable get wmap string from: " + vmapUrl);
        } else {
            try {
                // parse the string into a VMAP models object
                VmapModels.Vmap vmap = parseVmap(vmapStr);
                if (vmap == null) {
                    AnvtLog.e(VAST_LOG_TAG, "Unable parse wmap string from: " + vmapStr);
                } else {
                    JSONArray adBreaks = vmap.toJson();

                    // scan the items and build playables from their ads, pre-roll items only if requested
                    ArrayList vast_items = new ArrayList();
                    for (int i = 0; i < adBreaks.length(); i++) {
                        JSONObject item = adBreaks.getJSONObject(i);
                        // Pre-roll offsets are "start", "00:00:00" or "00", compared ignoring
                        // case. timeOffset is read only when prerollOnly is set, and a missing one
                        // then throws JSONException.
                        if (prerollOnly && !item.getString("timeOffset").equalsIgnoreCase("start") && !item.getString("timeOffset").equalsIgnoreCase("00:00:00") && !item.getString("timeOffset").equalsIgnoreCase("00")) {
                            continue; // skip non pre-roll items
                        }

                        JSONArray jsonList = item.getJSONArray("ads");
                        // create an playable object for any item in the array
                        for (int j = 0; j < jsonList.length(); j++) {
                            JSONObject vmapitem = jsonList.getJSONObject(j);
                            AnvtLog.d(VAST_LOG_TAG, "JSON " + j + "\n" + vmapitem.toString());
                            // Ads that createNewUsingVast cannot turn into a Playable are dropped
                            // without error.
                            Playable adPlayable = Playable.createNewUsingVast(vmapitem, isVod);
                            if (adPlayable != null) {
                                vast_items.add(adPlayable);
                            }
                        }
                    }
                    // Assigned only after every item is processed. A JSONException anywhere
                    // discards the ads already built, and null is returned.
                    vast = vast_items;
                    AnvtLog.d(VAST_LOG_TAG, "There are " + vast_items.size() + " ads in the array");
                }
            } catch (UnsupportedEncodingException e) {
                AnvtLog.e(VAST_LOG_TAG, "Unable get wmap stream: " + e.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return vast;
    }

    private static VmapModels.Vmap parseVmap(String vmapStr) throws UnsupportedEncodingException {
        // UTF-8 is a charset every Java platform must support, so this exception is not expected
        // in practice.
        InputStream vmapStream = new ByteArrayInputStream(vmapStr.getBytes("UTF-8"));
        return VmapParser.getVmap(vmapStream);
    }
}
