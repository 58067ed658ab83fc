/*
 * Stand-in for the SDK's obfuscated media engine (com.jalvilix.androidsdk.a.*), which is not served:
 * a plain engine without decoding. Its renderer builder fetches the media and reads the duration
 * (and size, bitrate and ID3 frames) from it; a playback clock then runs on the main looper and the
 * listeners get the playback states (1 idle, 2 preparing, 4 ready, 5 ended), the ID3 frames as
 * the clock passes them, and load errors.
 */
package com.jalvilix.androidsdk.a.g;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.jalvilix.androidsdk.a.j_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class d {

    /** Errors inside the engine. */
    public interface a {
        void a(Exception e);

        void a(com.jalvilix.androidsdk.a.a.b.c e);

        void a(com.jalvilix.androidsdk.a.a.b.d e);

        void a(j_2.a e);

        void a(MediaCodec.CryptoException e);

        void a(int sourceId, IOException e);

        void b(Exception e);
    }

    /** Information on formats and loads. */
    public interface b {
        void a(com.jalvilix.androidsdk.a.e.o discontinuity);

        void a(com.jalvilix.androidsdk.a.b.f format, int trackType, int trackSelectionReason);

        void b(com.jalvilix.androidsdk.a.b.f format, int trackType, int trackSelectionReason);

        void a(int elapsedMs, long bytes);

        void a(int sourceId, long bytesLoaded, long elapsedMs);

        void a(int sourceId, long mediaStartTimeMs, int trackType, int trackSelectionReason,
                com.jalvilix.androidsdk.a.b.f trackFormat, int dataType, int bufferSize);

        void a(int sourceId, long mediaStartTimeMs, int trackType, int trackSelectionReason,
                com.jalvilix.androidsdk.a.b.f trackFormat, int dataType, int bufferSize,
                long loadStartWallTime, long loadDurationMs);

        void a(String segmentUrl, long loadDuration, long currentTimecode);
    }

    /** ID3 frames of the stream, by frame id. */
    public interface c {
        void a(Map map);
    }

    /** Playback state, fatal errors and the video size. */
    public interface e {
        void a(boolean playWhenReady, int playbackState);

        void c(Exception e);

        void a(int width, int height, float unappliedRotationDegrees);
    }

    /** A renderer builder: fetches the media and fills in what it found. */
    public interface f {
        void a(Media media) throws IOException;
    }

    /** What a renderer builder found in the media. */
    public static class Media {
        long durationMs = -1;
        int width;
        int height;
        int bitrate;
        /** ID3 frames by media time (ms). */
        final TreeMap<Long, Map<String, Object>> cues = new TreeMap<>();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<e> listeners = new CopyOnWriteArrayList<>();
    private volatile a errorListener;
    private volatile b infoListener;
    private volatile c metadataListener;
    private f builder;
    private Media media;
    private int generation;
    private int playbackState = 1;
    private boolean playWhenReady;
    private long positionMs;
    private long startedAt;
    private long cueCursor;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            List<Map> due = new ArrayList<>();
            boolean ended = false;
            synchronized (d.this) {
                if (media == null) return;
                long position = i();
                due.addAll(media.cues.subMap(cueCursor, true, position, true).values());
                cueCursor = position + 1;
                if (running() && position >= media.durationMs) {
                    positionMs = media.durationMs;
                    playbackState = 5;
                    ended = true;
                }
                schedule();
            }
            c metadata = metadataListener;
            for (Map frames : due) {
                if (metadata != null) metadata.a(frames);
            }
            if (ended) notifyState(5);
        }
    };

    public void a(e listener) {
        listeners.add(listener);
    }

    public void b(e listener) {
        listeners.remove(listener);
    }

    public void a(a listener) {
        errorListener = listener;
    }

    public void a(b listener) {
        infoListener = listener;
    }

    public void a(c listener) {
        metadataListener = listener;
    }

    public synchronized void a(f rendererBuilder) {
        builder = rendererBuilder;
    }

    /** Prepares: the builder fetches the media on a thread of its own. */
    public synchronized void f() {
        final f source = builder;
        final int prepared = ++generation;
        media = null;
        positionMs = 0;
        cueCursor = 0;
        playbackState = 2;
        notifyState(2);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Media found = new Media();
                IOException failure = null;
                try {
                    source.a(found);
                    if (found.durationMs < 0) throw new IOException("No duration in the media");
                } catch (IOException x) {
                    failure = x;
                }
                final IOException error = failure;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loaded(prepared, found, error);
                    }
                });
            }
        }, "stand-in engine loader").start();
    }

    private void loaded(int prepared, Media found, IOException error) {
        int state;
        synchronized (this) {
            if (prepared != generation) return;
            if (error == null) {
                media = found;
                startedAt = now();
            }
            playbackState = state = error == null ? 4 : 1;
            schedule();
        }
        if (error != null) {
            a errors = errorListener;
            if (errors != null) errors.a(0, error);
            for (e listener : listeners) listener.c(error);
        } else {
            for (e listener : listeners) listener.a(found.width, found.height, 0f);
            b info = infoListener;
            if (info != null) info.a(new com.jalvilix.androidsdk.a.b.f(found.bitrate), 0, 0);
        }
        notifyState(state);
    }

    /** Play when ready. */
    public synchronized void b(boolean play) {
        positionMs = i();
        startedAt = now();
        playWhenReady = play;
        schedule();
    }

    /** The player control, which tells whether it plays. */
    public d b() {
        return this;
    }

    public synchronized boolean isPlaying() {
        return playWhenReady;
    }

    /** Seeks to a position (ms). */
    public synchronized void a(long position) {
        positionMs = Math.max(0, media == null ? position : Math.min(position, media.durationMs));
        startedAt = now();
        cueCursor = positionMs;
        if (playbackState == 5) {
            playbackState = 4;
            notifyState(4);
        }
        schedule();
    }

    /** Current position (ms). */
    public synchronized long i() {
        long position = positionMs + (running() ? now() - startedAt : 0);
        return media == null ? position : Math.min(position, media.durationMs);
    }

    /** Duration (ms), -1 while unknown. */
    public synchronized long j() {
        return media == null ? -1 : media.durationMs;
    }

    // The stand-in engine neither plays sound nor draws: volume and surface are not kept.
    public void a(float left, float right) {
    }

    public void b(Surface target) {
    }

    public void d() {
    }

    /** Stops: back to idle. */
    public synchronized void p() {
        positionMs = i();
        playbackState = 1;
        schedule();
        notifyState(1);
    }

    /** Releases: results still under way are dropped. */
    public synchronized void g() {
        generation++;
        media = null;
        playbackState = 1;
        handler.removeCallbacks(tick);
        listeners.clear();
    }

    private boolean running() {
        return playWhenReady && playbackState == 4 && media != null;
    }

    /** Runs the tick when the clock reaches the next ID3 frame or the end. */
    private void schedule() {
        handler.removeCallbacks(tick);
        if (!running()) return;
        long next = media.durationMs;
        Long cue = media.cues.ceilingKey(cueCursor);
        if (cue != null && cue < next) next = cue;
        handler.postDelayed(tick, Math.max(0, next - i()));
    }

    private void notifyState(final int state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean play;
                synchronized (d.this) {
                    play = playWhenReady;
                }
                for (e listener : listeners) listener.a(play, state);
            }
        });
    }

    private static long now() {
        return SystemClock.elapsedRealtime();
    }
}
