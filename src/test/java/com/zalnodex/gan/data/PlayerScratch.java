package com.zalnodex.gan.data;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.player.PlaybackTest;
import com.jalvilix.androidsdk.player.VideoPlaybackController;
import com.zalnodex.gan.Initalize;
import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.views.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.DeviceSurface.class)
public class PlayerScratch {
    final List<VideoEvent> events = Collections.synchronizedList(new ArrayList<VideoEvent>());

    static <T extends View> List<T> find(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view) && view.isShown()) out.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, out);
        return out;
    }

    void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20); }
    }

    @Test
    public void explore() throws Exception {
        StandInServer.start();
        TomoNewsApplication app = TomoNewsApplication.getApplication();
        app.getPreferences().edit()
                .putBoolean(app.getString(R.string.preferences_key_settings), true)
                .putStringSet(app.getString(R.string.preferences_key_settings_selectedCategories), new HashSet<>(Arrays.asList("U.S.", "Sports")))
                .commit();
        Initalize initalize = Robolectric.buildActivity(Initalize.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) { idle(50); next = shadowOf(initalize).getNextStartedActivity(); }
        System.out.println("NEXT " + next);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        VideoPlaybackController.getInstance().addVideoEventListener((e, b) -> { events.add(e); return false; });
        idle(5000);
        List<ListView> lists = find(main.getWindow().getDecorView(), ListView.class, new ArrayList<>());
        System.out.println("LISTS " + lists.size() + " " + (lists.isEmpty() ? "" : lists.get(0).getCount()));
        ListView list = lists.get(0);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        idle(3000);
        View image = null;
        for (View v : find(main.getWindow().getDecorView(), View.class, new ArrayList<>())) if (v.getId() == R.id.news_image_imageview) image = v;
        System.out.println("IMAGE " + image);
        image.performClick();
        idle(8000);
        List<JalvilixPlayerUI> players = find(main.getWindow().getDecorView(), JalvilixPlayerUI.class, new ArrayList<>());
        System.out.println("PLAYERS " + players.size() + " EVENTS " + events);
    }
}
