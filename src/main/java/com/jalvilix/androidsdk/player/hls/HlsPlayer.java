package com.jalvilix.androidsdk.player.hls;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The timeline of an HLS VOD stream with ad pods stitched in: content chapters between the pods.
 * It maps the player's stream time to content time (pods left out) and back, tells its listener
 * where the playback is (pods, ads, chapters), and makes a seek over a pod not yet watched play
 * that pod first, unless a pod ended less than the grace period ago.
 */
public class HlsPlayer {

    private static class Ad {
        double start;
        double duration;
        HashMap<String, String> info;
    }

    private static class Pod {
        double start;
        double duration;
        double offset; // content time at which the pod plays
        String type;
        ArrayList<Ad> ads = new ArrayList<>();
        boolean watched;
    }

    private static class Chapter {
        double start;
        double duration;
        double offset;
    }

    private final HlsPlayerListener listener;
    private final ArrayList<Pod> pods = new ArrayList<>();
    private final ArrayList<Chapter> chapters = new ArrayList<>();
    private double contentDuration;
    private double streamDuration;

    private boolean started;
    private double lastTime;
    private int curPod = -1;
    private int curAd = -1;
    private int curChapter = -1;
    private boolean seeking;
    private double pendingSeek = -1; // stream time to go on to after a pod played on a seek
    private long lastPodEnd = -1; // wall clock ms

    public HlsPlayer(ArrayList<MediaPlaylistParser.Segment> segments, HlsPlayerListener listener) {
        this.listener = listener;
        Pod pod = null;
        Chapter chapter = null;
        for (MediaPlaylistParser.Segment s : segments) {
            if (s.inPod) {
                if (pod == null || s.podType != null) {
                    pod = new Pod();
                    pod.start = streamDuration;
                    pod.offset = contentDuration;
                    pod.type = s.podType == null ? "" : s.podType;
                    pods.add(pod);
                }
                if (pod.ads.isEmpty() || s.ad != null) {
                    Ad ad = new Ad();
                    ad.start = streamDuration;
                    ad.info = s.ad == null ? new HashMap<String, String>() : s.ad;
                    pod.ads.add(ad);
                }
                pod.ads.get(pod.ads.size() - 1).duration += s.duration;
                pod.duration += s.duration;
                chapter = null;
            } else {
                if (chapter == null) {
                    chapter = new Chapter();
                    chapter.start = streamDuration;
                    chapter.offset = contentDuration;
                    chapters.add(chapter);
                }
                chapter.duration += s.duration;
                contentDuration += s.duration;
                pod = null;
            }
            streamDuration += s.duration;
        }
    }

    /** @return the content duration in seconds, pods left out */
    public double getDuration() {
        return contentDuration;
    }

    /**
     * Called with the player's position (stream time, seconds) on every tick.
     */
    public void updatePlaybackTime(double t) {
        if (!started) {
            started = true;
            listener.onDurationUpdated(contentDuration);
            double[] durations = new double[pods.size()];
            double[] offsets = new double[pods.size()];
            for (int i = 0; i < pods.size(); i++) {
                durations[i] = pods.get(i).duration;
                offsets[i] = contentDuration > 0 ? pods.get(i).offset * 100 / contentDuration : 0;
            }
            listener.onAdListReceived(durations, offsets);
        }
        lastTime = t;
        boolean played = !seeking;
        seeking = false;
        int pod = -1;
        for (int i = 0; i < pods.size(); i++) {
            if (pods.get(i).start <= t && t < pods.get(i).start + pods.get(i).duration) {
                pod = i;
            }
        }
        int ad = -1;
        int chapter = -1;
        if (pod >= 0) {
            for (int i = 0; i < pods.get(pod).ads.size(); i++) {
                if (pods.get(pod).ads.get(i).start <= t) {
                    ad = i;
                }
            }
        } else {
            for (int i = 0; i < chapters.size(); i++) {
                if (chapters.get(i).start <= t && t < chapters.get(i).start + chapters.get(i).duration) {
                    chapter = i;
                }
            }
        }

        if (curAd >= 0 && (pod != curPod || ad != curAd)) {
            listener.onAdEnded(curAd);
        }
        if (curPod >= 0 && pod != curPod) {
            Pod p = pods.get(curPod);
            if (played && t >= p.start + p.duration) {
                p.watched = true;
                lastPodEnd = System.currentTimeMillis();
            }
            listener.onAdPodEnded();
            if (played && pendingSeek >= 0) {
                // the pod played on a seek is over: go on to where the seek asked
                double target = pendingSeek;
                pendingSeek = -1;
                curPod = -1;
                curAd = -1;
                seeking = true;
                listener.onSeekRequested(target, blockAt(t), blockAt(target));
                return;
            }
        }
        if (curChapter >= 0 && chapter != curChapter) {
            listener.onChapterEnded(curChapter, played);
        }
        if (pod >= 0 && pod != curPod) {
            Pod p = pods.get(pod);
            listener.onAdPodStarted(pod, p.ads.size(), p.duration, durations(p), p.type);
        }
        if (ad >= 0 && (pod != curPod || ad != curAd)) {
            Pod p = pods.get(pod);
            Ad a = p.ads.get(ad);
            listener.onAdStarted(ad, a.duration, new JSONObject(a.info));
            listener.onVastAdStarted(a.info, pod, p.ads.size(), p.offset, p.duration, p.type, durations(p), ad, a.duration);
        }
        if (chapter >= 0 && chapter != curChapter) {
            Chapter c = chapters.get(chapter);
            listener.onChapterStarted(chapter, c.duration, c.offset);
        }
        curPod = pod;
        curAd = ad;
        curChapter = chapter;
        listener.onMediaTimeUpdate(toContent(t), streamDuration, t, ad, pod < 0 ? 0 : pods.get(pod).ads.size());
    }

    /**
     * Seeks to a content time (seconds). A pod not yet watched between here and there plays
     * first, unless a pod ended less than gracePeriodMs ago.
     */
    public void seek(double seconds, long gracePeriodMs) {
        double target = 0;
        for (Pod p : pods) {
            if (p.offset < seconds) {
                target += p.duration;
            }
        }
        target += seconds;
        Pod skipped = null;
        for (Pod p : pods) {
            if (!p.watched && p.start >= lastTime && p.start < target) {
                skipped = p;
            }
        }
        double to = target;
        pendingSeek = -1;
        if (skipped != null && (lastPodEnd < 0 || System.currentTimeMillis() - lastPodEnd > gracePeriodMs)) {
            pendingSeek = target;
            to = skipped.start;
        }
        seeking = true;
        listener.onSeekRequested(to, blockAt(lastTime), blockAt(to));
    }

    /** The chapter a stream time belongs to; a pod belongs to the chapter after it. */
    private int blockAt(double t) {
        int n = 0;
        for (Chapter c : chapters) {
            if (c.start + c.duration <= t) {
                n++;
            }
        }
        return n;
    }

    private double toContent(double t) {
        double c = t;
        for (Pod p : pods) {
            if (p.start <= t) {
                c -= Math.min(p.duration, t - p.start);
            }
        }
        return c;
    }

    private static double[] durations(Pod p) {
        double[] ret = new double[p.ads.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = p.ads.get(i).duration;
        }
        return ret;
    }
}
