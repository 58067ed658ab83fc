/*
 * Stand-in for the media engine's MP4 extractor, which is not served: it reads no samples, only the
 * movie duration (mvhd) and the picture size (tkhd) from the boxes of the file.
 */
package com.jalvilix.androidsdk.a.d.a;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class e {

    /** Returns {duration ms (-1 if none), width, height}. */
    public long[] a(byte[] file) throws IOException {
        long[] found = {-1, 0, 0};
        boxes(ByteBuffer.wrap(file), 0, file.length, found);
        return found;
    }

    private void boxes(ByteBuffer data, int from, int to, long[] found) throws IOException {
        for (int at = from; at + 8 <= to; ) {
            long size = data.getInt(at) & 0xffffffffL;
            String type = new String(data.array(), at + 4, 4, StandardCharsets.ISO_8859_1);
            int header = 8;
            if (size == 1) {
                size = data.getLong(at + 8);
                header = 16;
            } else if (size == 0) {
                size = to - at;
            }
            if (size < header || at + size > to) throw new IOException("Broken MP4 box " + type);
            int body = at + header;
            if (type.equals("moov") || type.equals("trak")) {
                boxes(data, body, (int) (at + size), found);
            } else if (type.equals("mvhd")) {
                boolean v1 = data.get(body) == 1;
                long timescale = data.getInt(body + (v1 ? 20 : 12)) & 0xffffffffL;
                long duration = v1 ? data.getLong(body + 24) : data.getInt(body + 16) & 0xffffffffL;
                if (timescale > 0) found[0] = duration * 1000 / timescale;
            } else if (type.equals("tkhd") && data.getInt((int) (at + size - 8)) != 0) {
                found[1] = data.getInt((int) (at + size - 8)) >>> 16;
                found[2] = data.getInt((int) (at + size - 4)) >>> 16;
            }
            at += size;
        }
    }
}
