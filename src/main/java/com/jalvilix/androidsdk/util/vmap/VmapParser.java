/*
 * Turns a VMAP XML stream into VmapModels and converts each inline VAST ad into the JSON shape
 * VastAd reads. getVmap walks every AdBreak, and parseAd builds one ad's JSON from its InLine and
 * Linear elements, with first, text, add, put and seconds as helpers. Elements are matched by
 * local name in any namespace, so prefixed and unprefixed tags both match. Any parse error makes
 * the whole result null, while an ad without a linear is only skipped.
 */
package com.jalvilix.androidsdk.util.vmap;

import com.jalvilix.androidsdk.util.AnvtLog;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a VMAP document whose ad breaks carry their VAST inline (vmap:VASTAdData).
 */
public class VmapParser {

    private static final String TAG = "VmapParser";

    /**
     * @return the VMAP, or null if the stream is not a readable VMAP document
     */
    public static VmapModels.Vmap getVmap(InputStream in) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Needed for getLocalName and getElementsByTagNameNS; without namespace awareness
            // getLocalName gives null and the VMAP check below fails.
            factory.setNamespaceAware(true);
            Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
            if (!"VMAP".equals(root.getLocalName())) {
                AnvtLog.e(TAG, "Not a VMAP document: " + root.getLocalName());
                return null;
            }
            VmapModels.Vmap vmap = new VmapModels.Vmap();
            // Searches all descendants in document order, not only direct children.
            NodeList breaks = root.getElementsByTagNameNS("*", "AdBreak");
            for (int i = 0; i < breaks.getLength(); i++) {
                Element br = (Element) breaks.item(i);
                VmapModels.AdBreak adBreak = new VmapModels.AdBreak();
                // An absent attribute gives an empty string, which is stored as it is.
                adBreak.timeOffset = br.getAttribute("timeOffset");
                NodeList ads = br.getElementsByTagNameNS("*", "Ad");
                for (int j = 0; j < ads.getLength(); j++) {
                    JSONObject ad = parseAd((Element) ads.item(j));
                    if (ad != null) {
                        adBreak.ads.add(ad);
                    }
                }
                // A break is kept even when none of its ads parsed, so its ads list can be empty.
                vmap.adBreaks.add(adBreak);
            }
            return vmap;
        } catch (Exception e) {
            AnvtLog.e(TAG, "Unable to parse VMAP: " + e);
            return null;
        }
    }

    /** A VAST InLine ad in the JSON form of VastAd; null for a wrapper or an ad without a linear. */
    private static JSONObject parseAd(Element ad) throws JSONException {
        // first searches descendants, so Linear is the first one anywhere under InLine, whichever
        // Creative holds it.
        Element inline = first(ad, "InLine");
        Element linear = inline == null ? null : first(inline, "Linear");
        if (linear == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("ad_id", ad.getAttribute("id"));
        json.put("ad_title", text(first(inline, "AdTitle")));
        json.put("duration", seconds(text(first(linear, "Duration"))));

        // a progressive mp4 plays in the player; a VPAID creative only when there is none
        Element media = null;
        NodeList files = linear.getElementsByTagNameNS("*", "MediaFile");
        // Files [VPAID, mp4] select the VPAID first, then the mp4 replaces it and the loop stops;
        // [VPAID, webm] keeps the VPAID; with neither, media stays null and no media_url key is
        // written.
        for (int i = 0; i < files.getLength(); i++) {
            Element f = (Element) files.item(i);
            boolean vpaid = "VPAID".equalsIgnoreCase(f.getAttribute("apiFramework"));
            if (!vpaid && "video/mp4".equalsIgnoreCase(f.getAttribute("type"))) {
                media = f;
                break;
            } else if (vpaid && media == null) {
                media = f;
            }
        }
        if (media != null) {
            json.put("media_url", text(media));
            json.put("vpaid", "VPAID".equalsIgnoreCase(media.getAttribute("apiFramework")));
        }

        JSONObject trackers = new JSONObject();
        add(trackers, "impression", inline.getElementsByTagNameNS("*", "Impression"));
        add(trackers, "error", inline.getElementsByTagNameNS("*", "Error"));
        NodeList events = linear.getElementsByTagNameNS("*", "Tracking");
        for (int i = 0; i < events.getLength(); i++) {
            Element t = (Element) events.item(i);
            // The event attribute names the list exactly as written; VastAd lowercases the keys
            // when it reads them.
            put(trackers, t.getAttribute("event"), text(t));
        }
        // The click URLs go into the same tracker map as the event lists.
        add(trackers, "clickthrough", linear.getElementsByTagNameNS("*", "ClickThrough"));
        add(trackers, "clicktracking", linear.getElementsByTagNameNS("*", "ClickTracking"));
        json.put("trackers", trackers);

        JSONArray companions = new JSONArray();
        NodeList comps = inline.getElementsByTagNameNS("*", "Companion");
        for (int i = 0; i < comps.getLength(); i++) {
            Element c = (Element) comps.item(i);
            Element res = first(c, "StaticResource");
            JSONObject comp = new JSONObject();
            comp.put("width", c.getAttribute("width"));
            comp.put("height", c.getAttribute("height"));
            // Without a StaticResource, type and resource are both empty strings.
            comp.put("type", res == null ? "" : res.getAttribute("creativeType"));
            comp.put("resource", text(res));
            comp.put("click_through", text(first(c, "CompanionClickThrough")));
            companions.put(comp);
        }
        json.put("companions", companions);
        return json;
    }

    private static void add(JSONObject trackers, String name, NodeList urls) throws JSONException {
        for (int i = 0; i < urls.getLength(); i++) {
            put(trackers, name, text((Element) urls.item(i)));
        }
    }

    private static void put(JSONObject trackers, String name, String url) throws JSONException {
        // Appends to the array under name, creating it on first use; a repeated URL is added
        // again.
        JSONArray list = trackers.optJSONArray(name);
        if (list == null) {
            list = new JSONArray();
            trackers.put(name, list);
        }
        list.put(url);
    }

    private static Element first(Element parent, String localName) {
        NodeList list = parent.getElementsByTagNameNS("*", localName);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    private static String text(Element e) {
        // Absent elements give an empty string, so the JSON holds "" rather than a missing value.
        return e == null ? "" : e.getTextContent().trim();
    }

    /** "HH:MM:SS" or "HH:MM:SS.mmm" to whole seconds, rounded; 0 when unreadable. */
    private static int seconds(String hms) {
        String[] parts = hms.split(":");
        if (parts.length != 3) {
            return 0;
        }
        try {
            // "00:01:30" gives 60 + 30 = 90; "00:00:15.500" gives 15.5, rounded to 16; a value
            // without exactly three parts, or with an unreadable part, gives 0.
            return (int) Math.round(Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
                    + Double.parseDouble(parts[2]));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
