package com.jalvilix.androidsdk.player.hls;

import java.util.ArrayList;

/**
 * Reads the variant playlist URLs of an HLS master playlist, in the order given.
 */
public class MasterPlaylistParser {

    private final ArrayList<String> playlistUrls = new ArrayList<>();

    public void parse(String m3u8) {
        playlistUrls.clear();
        boolean variant = false;
        for (String line : m3u8.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                variant = true;
            } else if (variant && line.length() > 0 && !line.startsWith("#")) {
                playlistUrls.add(line);
                variant = false;
            }
        }
    }

    /** @return the URL of the variant at index, or null if there is none */
    public String getPlaylistUrl(int index) {
        return index < playlistUrls.size() ? playlistUrls.get(index) : null;
    }
}
