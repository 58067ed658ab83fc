/*
 * Downloads a TTML document and parses it with a namespace-aware DOM parser. It dispatches one
 * EVENT_NEW_METADATA_TTML event per p element, in document order. text flattens each cue's nested
 * elements, and time converts clock or unit expressions to ms. Any parse error stops the loop and
 * is logged, but cues already dispatched stay dispatched.
 */
package com.jalvilix.androidsdk.player.captions;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.EventHub;
import com.jalvilix.androidsdk.player.VideoPlaybackController;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads an external TTML caption file and hands each cue (a p element) to the player as
 * EVENT_NEW_METADATA_TTML with beginTime and endTime in ms and its text.
 */
public class CaptionLoader {

    private static final String TAG = "CaptionLoader";

    public static void load(String url) {
        if (url == null) {
            return;
        }
        // A null result means nothing was fetched, so nothing is dispatched.
        String ttml = JalvilixAsyncUtil.asyncWget(url, 5000);
        if (ttml == null) {
            AnvtLog.e(TAG, "Unable to get captions from " + url);
            return;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness getLocalName returns null, so br elements would never
            // become line breaks.
            factory.setNamespaceAware(true);
            Element root = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(ttml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            // The "*" namespace matches p in the TTML namespace or in none.
            NodeList cues = root.getElementsByTagNameNS("*", "p");
            for (int i = 0; i < cues.getLength(); i++) {
                Element p = (Element) cues.item(i);
                long begin = time(p.getAttribute("begin"));
                // A missing attribute reads as "", which time turns into 0, so a cue with neither
                // end nor dur gets end equal to begin. For example, begin="1.5s" dur="2s" gives
                // 1500 + 2000 = 3500.
                long end = p.hasAttribute("end") ? time(p.getAttribute("end")) : begin + time(p.getAttribute("dur"));
                Bundle bundle = new Bundle();
                bundle.putLong("beginTime", begin);
                bundle.putLong("endTime", end);
                bundle.putString("text", text(p).trim());
                VideoPlaybackController.dispatchInternalEvent(EventHub.InternalEvent.EVENT_NEW_METADATA_TTML, bundle);
            }
        } catch (Exception e) {
            AnvtLog.e(TAG, "Unable to parse captions from " + url + ": " + e);
        }
    }

    /** The text of a cue, a br element giving a new line. */
    private static String text(Node node) {
        StringBuilder sb = new StringBuilder();
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(n.getNodeValue().replaceAll("\\s+", " "));
            } else if ("br".equals(n.getLocalName())) {
                sb.append('\n');
            } else if (n.getNodeType() == Node.ELEMENT_NODE) {
                sb.append(text(n));
            }
        }
        return sb.toString();
    }

    /** TTML time expression to ms: hh:mm:ss(.fff), hh:mm:ss:frames (30 fps), or a number with h, m, s or ms. */
    private static long time(String expr) {
        expr = expr.trim();
        if (expr.length() == 0) {
            return 0;
        }
        if (expr.contains(":")) {
            String[] parts = expr.split(":");
            // For example, "00:01:02.5" gives 60 + 2.5 = 62.5 s, or 62500 ms, and "00:00:01:15"
            // adds 15/30 to give 1500 ms.
            double s = Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Double.parseDouble(parts[2]);
            if (parts.length > 3) {
                s += Double.parseDouble(parts[3]) / 30;
            }
            return Math.round(s * 1000);
        }
        // "ms" is tried before "m" and "s", since "250ms" also ends in "s" and would otherwise be
        // read as "250m", which fails to parse.
        String[] units = {"ms", "h", "m", "s"};
        double[] ms = {1, 3600000, 60000, 1000};
        for (int i = 0; i < units.length; i++) {
            if (expr.endsWith(units[i])) {
                return Math.round(Double.parseDouble(expr.substring(0, expr.length() - units[i].length())) * ms[i]);
            }
        }
        // A bare number counts as seconds, so "2" gives 2000. A NumberFormatException reaches the
        // catch in load and skips all remaining cues.
        return Math.round(Double.parseDouble(expr) * 1000);
    }
}
