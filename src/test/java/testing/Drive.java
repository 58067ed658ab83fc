package testing;

import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the Robolectric tests share (not a test): the main looper run until a condition holds, a
 * view finder, a recorder of the SDK's events, the device surface the player draws on, and the ad
 * network.
 */
public final class Drive {

    private Drive() {
    }

    /**
     * Runs the main looper, its clock going on step ms at a time (and real time for the background
     * threads and the stand-in server), until the value is there (not null, not false); 30 s at most.
     */
    public static <T> T await(long step, Callable<T> value) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            T v = value.call();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    public static <T> T await(Callable<T> value) throws Exception {
        return await(50, value);
    }

    /** The view and its descendants of the type, depth first. */
    public static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> views = new ArrayList<>();
        if (type.isInstance(view)) views.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return views;
    }

    /** The first of the view and its descendants of the type, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        List<T> views = views(view, type);
        return views.isEmpty() ? null : views.get(0);
    }

    /** The first text view under the view with this text, or null. */
    public static TextView text(View view, String text) {
        for (TextView v : views(view, TextView.class)) if (text.contentEquals(v.getText())) return v;
        return null;
    }

    /** Records the SDK's video and data events in order; next() takes them one by one. */
    public static final class Events implements JalvilixGlobals.JalvilixVideoEventListener, JalvilixGlobals.JalvilixDataEventListener {
        private final List<Object[]> events = Collections.synchronizedList(new ArrayList<Object[]>());
        private int taken;

        @Override
        public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle extra) {
            events.add(new Object[]{event, extra});
            return false;
        }

        @Override
        public boolean onDataEvent(JalvilixGlobals.DataEvent event, String source, Bundle extra) {
            events.add(new Object[]{event, extra});
            return false;
        }

        /** The types of the events so far, in order. */
        public List<Object> types() {
            List<Object> types = new ArrayList<>();
            synchronized (events) {
                for (Object[] e : events) types.add(e[0]);
            }
            return types;
        }

        public boolean has(Enum<?> type) {
            return types().contains(type);
        }

        /** The extras of the events of the type so far, in order. */
        public List<Bundle> extras(Enum<?> type) {
            List<Bundle> extras = new ArrayList<>();
            synchronized (events) {
                for (Object[] e : events) if (e[0] == type) extras.add((Bundle) e[1]);
            }
            return extras;
        }

        /** The extra of the last event of the type, or an empty one before the first. */
        public Bundle last(Enum<?> type) {
            List<Bundle> extras = extras(type);
            return extras.isEmpty() ? new Bundle() : extras.get(extras.size() - 1);
        }

        public void clear() {
            synchronized (events) {
                events.clear();
                taken = 0;
            }
        }

        /** Waits for the next event of the type after the last one taken, and returns its extra. */
        public Bundle next(Enum<?> type) throws Exception {
            int at = await(0, () -> {
                synchronized (events) {
                    for (int i = taken; i < events.size(); i++) if (events.get(i)[0] == type) return i;
                }
                return null;
            });
            taken = at + 1;
            return (Bundle) events.get(at)[1];
        }
    }

    /** The device's display surface, which Robolectric's SurfaceView does not have. */
    @Implements(SurfaceView.class)
    public static class DeviceSurface extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** The ad network, which Robolectric cannot reach: every ad request is filled. */
    @Implements(PublisherAdView.class)
    public static class AdNetwork extends ShadowViewGroup {
        @RealObject
        private PublisherAdView adView;

        @Implementation
        protected void loadAd(PublisherAdRequest request) {
            new android.os.Handler(Looper.getMainLooper()).post(() -> adView.getAdListener().onAdLoaded());
        }
    }
}
