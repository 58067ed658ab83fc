/*
 * Stand-in for the media engine's renderer builder for MP4 files, which is not served: it fetches
 * the file and has the extractor read its duration and picture size.
 */
package com.jalvilix.androidsdk.a.g;

import android.content.Context;
import android.net.Uri;

import com.jalvilix.androidsdk.a.d.a.e;

import java.io.IOException;

public class b implements d.f {

    private final String userAgent;
    private final Uri uri;
    private final e extractor;

    public b(Context context, String userAgent, Uri uri, Object debugView, e extractor) {
        this.userAgent = userAgent;
        this.uri = uri;
        this.extractor = extractor;
    }

    @Override
    public void a(d.Media media) throws IOException {
        byte[] file = c.fetch(uri.toString(), userAgent);
        long[] found = extractor.a(file);
        media.durationMs = found[0];
        media.width = (int) found[1];
        media.height = (int) found[2];
        if (found[0] > 0) media.bitrate = (int) (file.length * 8000L / found[0]);
    }
}
