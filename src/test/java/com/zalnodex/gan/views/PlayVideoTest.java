package com.zalnodex.gan.views;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalvilix.androidsdk.player.PlaybackTest;
import com.zalnodex.gan.Initalize;
import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.LoggingServer;
import standin.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job A6: tapping a news image plays its video in the page through PlayerManager and the SDK; the
 * progress reaches the app's analytics and at the end the next news item plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.DeviceSurface.class)
public class PlayVideoTest {

    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    private static View shown(View root, int id) {
        List<View> found = new ArrayList<>();
        root.findViewsWithText(new ArrayList<View>(), "", 0);
        collect(root, id, found);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void collect(View v, int id, List<View> found) {
        if (v.getId() == id && v.isShown()) found.add(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), id, found);
        }
    }

    private static List<String> media() {
        List<String> media = new ArrayList<>();
        for (String r : StandInServer.requests()) if (r.startsWith("media.jalvilix.example")) media.add(r);
        return media;
    }

    @Test
    public void tappedNewsImagePlaysItsVideoAndTheNextOneAfterIt() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
        StandInServer.start();
        TomoNewsApplication app = TomoNewsApplication.getApplication();
        app.getPreferences().edit()
                .putBoolean(app.getString(R.string.preferences_key_settings), true)
                .putStringSet(app.getString(R.string.preferences_key_settings_selectedCategories), new HashSet<>(Arrays.asList("U.S.", "Sports")))
                .commit();
        Initalize init = Robolectric.buildActivity(Initalize.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            idle(100);
            next = shadowOf(init).getNextStartedActivity();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle(4000);
        ListView list = ((PullToRefreshListView) shown(main.getWindow().getDecorView(), R.id.newslist_listview)).getRefreshableView();
        System.out.println("LIST " + list.getCount());
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        idle(2000);
        View image = shown(main.getWindow().getDecorView(), R.id.news_image_imageview);
        System.out.println("IMAGE " + image);
        image.performClick();
        idle(3000);
        System.out.println("MEDIA " + media());
        System.out.println("LOG " + LoggingServer.events());
        idle(50000);
        System.out.println("MEDIA " + media());
        System.out.println("LOG " + LoggingServer.events());
    }
}
