package com.jalvilix.androidsdk.util.vmap;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parsed VMAP document: its ad breaks, each with the time offset and the VAST ads (in the JSON
 * form of VastAd).
 */
public class VmapModels {

    public static class Vmap {
        public final ArrayList<AdBreak> adBreaks = new ArrayList<>();

        /**
         * @return one object per ad break: {"timeOffset": ..., "ads": [VAST ad JSON, ...]}
         */
        public JSONArray toJson() throws JSONException {
            JSONArray ret = new JSONArray();
            for (AdBreak adBreak : adBreaks) {
                JSONObject item = new JSONObject();
                item.put("timeOffset", adBreak.timeOffset);
                item.put("ads", new JSONArray(adBreak.ads));
                ret.put(item);
            }
            return ret;
        }
    }

    public static class AdBreak {
        public String timeOffset;
        public final ArrayList<JSONObject> ads = new ArrayList<>();
    }
}
