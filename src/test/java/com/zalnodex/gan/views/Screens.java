package com.zalnodex.gan.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalnodex.gan.Initalize;
import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.models.News;

import org.robolectric.Robolectric;

import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;
import static testing.Drive.await;
import static testing.Drive.find;
import static testing.Drive.views;

/** Drives the app's screens in the app's tests (not a test). */
public final class Screens {

    /** The US categories the configured profile has chosen. */
    static final String[] SAVED = {"U.S.", "Sports"};

    /** Saves a configured profile: set up, with the SAVED categories chosen. */
    public static void configure() {
        TomoNewsApplication app = TomoNewsApplication.getApplication();
        app.getPreferences().edit()
                .putBoolean(app.getString(R.string.preferences_key_settings), true)
                .putStringSet(app.getString(R.string.preferences_key_settings_selectedCategories), new HashSet<>(Arrays.asList(SAVED)))
                .commit();
    }

    /** Starts the app from its launcher with a configured profile and returns the main screen. */
    public static MainActivity startConfigured() throws Exception {
        StandInServer.start();
        configure();
        final Initalize initalize = Robolectric.buildActivity(Initalize.class).setup().get();
        Intent main = await(() -> shadowOf(initalize).getNextStartedActivity());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Runs the lists' delayed start of their refresh spinner (150 ms) before the test scrolls them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return activity;
    }

    /** The news list of the pager's current page. */
    public static ListView newsList(Activity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.drawer_content_viewpager);
        for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() != pager.getCurrentItem() * pager.getWidth() || pager.getWidth() == 0) continue;
            PullToRefreshListView list = find(page, PullToRefreshListView.class);
            if (list != null) return list.getRefreshableView();
        }
        return null;
    }

    /** The row view of a list's news at the given index (among news rows). */
    static View row(ListView list, int index) {
        for (int i = 0, n = -1; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 0 && ++n == index) return list.getChildAt(i - list.getFirstVisiblePosition());
        }
        return null;
    }

    /** The news of a list's news rows (not its header, footer or ad rows). */
    static List<News> items(ListView list) {
        List<News> items = new ArrayList<>();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 0) items.add((News) list.getAdapter().getItem(i));
        }
        return items;
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (News news : items(list)) titles.add(news.getTitle());
        return titles;
    }

    public static List<String> titlesOf(List<com.zalnodex.gan.models.Category> categories) {
        List<String> titles = new ArrayList<>();
        for (com.zalnodex.gan.models.Category category : categories) titles.add(category.getTitle());
        return titles;
    }

    /** The title bar text of the news list page that holds the list. */
    static String header(ListView list) {
        for (View v = list; v != null; v = (View) v.getParent()) {
            View title = v.findViewById(R.id.newslist_category_title_textview);
            if (title != null) return ((TextView) title).getText().toString();
        }
        return null;
    }

    static View shown(Activity activity, int id) {
        for (View v : views(activity.getWindow().getDecorView(), View.class)) if (v.getId() == id && v.isShown()) return v;
        return null;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (TextView v : views(view, TextView.class)) if (v.isShown() && v.getText().length() > 0) texts.add(v.getText().toString());
        return texts;
    }

}
