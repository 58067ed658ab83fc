package com.zalnodex.gan.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnodex.gan.Initalize;
import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiScratch {

    @Test
    public void main() throws Exception {
        StandInServer.start();
        TomoNewsApplication app = TomoNewsApplication.getApplication();
        app.getPreferences().edit()
                .putBoolean(app.getString(R.string.preferences_key_settings), true)
                .putStringSet(app.getString(R.string.preferences_key_settings_selectedCategories), new HashSet<>(Arrays.asList("U.S.", "Sports")))
                .commit();
        String step = System.getProperty("step", "");
        if (step.contains("setup")) { setup(); return; }
        if (step.contains("settings")) { settings(); return; }
        if (step.contains("rate")) app.getPreferences().edit().putBoolean(app.getString(R.string.preferences_key_rate_hasPlayedVideo), true)
                .putLong(app.getString(R.string.preferences_key_rate_firstUse), System.currentTimeMillis() - 10L * 24 * 3600 * 1000)
                .putInt(app.getString(R.string.preferences_key_rate_usesCount), 9).commit();
        if (step.contains("push")) { com.urbanairship.richpush.RichPushManager.shared().getRichPushUser().getInbox().refresh(); Thread.sleep(1500);
            System.out.println("UNREAD " + com.urbanairship.richpush.RichPushManager.shared().getRichPushUser().getInbox().getUnreadCount()); }
        Initalize init = Robolectric.buildActivity(Initalize.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) { idle(100); next = shadowOf(init).getNextStartedActivity(); }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle(4000);
        dump(main, "main");
        if (step.contains("news")) {
            android.widget.ListView list = firstList(main.getWindow().getDecorView()).getRefreshableView();
            list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
            idle(3000);
            dump(main, "news");
            android.widget.ListView related = (android.widget.ListView) main.findViewById(R.id.news_listview);
            System.out.println("RELATED " + (related == null ? null : related.getCount()));
            main.onBackPressed();
            idle(2000);
            dump(main, "back");
        }
        if (step.contains("land")) {
            org.robolectric.RuntimeEnvironment.setQualifiers("+land");
            main.onConfigurationChanged(main.getResources().getConfiguration());
            idle(3000);
            dump(main, "land");
        }
        if (step.contains("search")) {
            org.robolectric.fakes.RoboMenuItem item = new org.robolectric.fakes.RoboMenuItem(R.id.action_search);
            main.onOptionsItemSelected(item);
            idle(500);
            dump(main, "searchbar");
            android.widget.SearchView sv = (android.widget.SearchView) main.findViewById(R.id.search_view);
            sv.setQuery("storm", true);
            idle(3000);
            dump(main, "searched");
            sv.setQuery("zzzzqqq", true);
            idle(3000);
            dump(main, "searchednone");
            main.findViewById(R.id.btn_close).performClick();
            idle(3000);
            dump(main, "searchclosed");
        }
        if (step.contains("rate") || step.contains("push")) {

            System.out.println("PUSH frags=" + main.getFragmentManager().findFragmentByTag("RICH PUSH NOTIFICATION") + " unread=" + com.urbanairship.richpush.RichPushManager.shared().getRichPushUser().getInbox().getUnreadCount());
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            System.out.println("DIALOG " + d + " " + (d == null ? "" : d.isShowing() + " " + texts(d.getWindow().getDecorView())));
            if (d != null) {
                View decor = d.getWindow().getDecorView();
                Bitmap b = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(b));
                try (FileOutputStream out = new FileOutputStream("/tmp/ui-dialog.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
            }
        }
        if (step.contains("share")) {
            View decor = main.getWindow().getDecorView();
            for (int id : new int[] {R.id.news_share_facebook_imagebutton, R.id.news_share_twitter_imagebutton, R.id.news_share_system_imagebutton, R.id.news_comment_relativelayout}) {
                decor.findViewById(id).performClick();
                idle(500);
                Intent n = shadowOf(main).getNextStartedActivity();
                System.out.println("SHARE " + main.getResources().getResourceEntryName(id) + " -> " + n + " " + (n == null ? "" : n.getExtras() + " " + n.getData()));
            }
            System.out.println("DISQUS " + main.getFragmentManager().findFragmentByTag("TAG"));
            android.webkit.WebView w = (android.webkit.WebView) ((android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("TAG")).getDialog().findViewById(R.id.webview_webview);
            System.out.println("DISQUS URL " + shadowOf(w).getLastLoadedUrl());
        }
        if (step.contains("drawer")) {
            ((android.support.v4.widget.DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(main.findViewById(R.id.drawer_side_layout_scrollview), false);
            idle(500);
            dump(main, "drawer");
            ViewGroup menu = (ViewGroup) main.findViewById(R.id.drawer_side_layout_linearlayout);
            for (int i = 0; i < menu.getChildCount(); i++) {
                View ind = menu.getChildAt(i).findViewById(R.id.menu_indicator_imageview);
                View t = menu.getChildAt(i).findViewById(R.id.menu_option_textview);
                if (ind != null) System.out.println("IND " + ((TextView) t).getText() + " vis=" + ind.getVisibility() + " h=" + ind.getHeight() + " w=" + ind.getWidth() + " rowh=" + menu.getChildAt(i).getHeight());
            }
            idle(3000);
            dump(main, "drawer2");
        }
    }

    void setup() throws Exception {
        TomoNewsApplication app = TomoNewsApplication.getApplication();
        app.getPreferences().edit().clear().commit();
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        a.findViewById(R.id.settings_region_us_textview).performClick();
        idle(3000);
        dump(a, "setup-cats");
        android.widget.ListView list = (android.widget.ListView) a.findViewById(R.id.settings_categories_listview);
        System.out.println("LIST " + list.getCount() + " children " + list.getChildCount());
        list.getChildAt(0).performClick();
        list.getChildAt(2).performClick();
        idle(300);
        dump(a, "setup-ticked");
        a.findViewById(R.id.settings_categories_done_button).performClick();
        idle(300);
        System.out.println("SAVED " + app.getPreferences().getAll());
        System.out.println("NEXT " + shadowOf(a).getNextStartedActivity());
    }

    void settings() throws Exception {
        TomoNewsApplication app = TomoNewsApplication.getApplication();
        app.getPreferences().edit().putBoolean(app.getString(R.string.preferences_key_settings), true)
                .putStringSet(app.getString(R.string.preferences_key_settings_selectedCategories), new HashSet<>(Arrays.asList("U.S.", "Sports"))).commit();
        app.getSettingsManager().iniSettings();
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle(500);
        dump(a, "settings");
        a.gotoRegionSettingsScreen();
        idle(300);
        a.findViewById(R.id.settings_region_ja_textview).performClick();
        idle(5000);
        Intent next = shadowOf(a).getNextStartedActivity();
        System.out.println("NEXT " + next + " " + (next == null ? "" : next.getExtras()));
        if (next != null) {
            SettingsActivity b = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
            idle(3000);
            dump(b, "settings-after");
            System.out.println("BACKSTACK " + b.getFragmentManager().getBackStackEntryCount());
        }
    }

    static void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
    }

    static void dump(Activity a, String name) throws Exception {
        View decor = a.getWindow().getDecorView();
        ptr(decor);
        System.out.println("== " + name + " " + a.getClass().getSimpleName() + " " + texts(decor));
        Bitmap b = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/ui-" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    static com.handmark.pulltorefresh.library.PullToRefreshListView firstList(View v) {
        if (v instanceof com.handmark.pulltorefresh.library.PullToRefreshListView) return (com.handmark.pulltorefresh.library.PullToRefreshListView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { com.handmark.pulltorefresh.library.PullToRefreshListView r = firstList(((ViewGroup) v).getChildAt(i)); if (r != null) return r; }
        return null;
    }

    static void ptr(View v) {
        if (v instanceof com.handmark.pulltorefresh.library.PullToRefreshListView) {
            com.handmark.pulltorefresh.library.PullToRefreshListView p = (com.handmark.pulltorefresh.library.PullToRefreshListView) v;
            System.out.println("PTR refreshing=" + p.isRefreshing() + " count=" + p.getRefreshableView().getCount() + " shown=" + p.isShown());
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) ptr(((ViewGroup) v).getChildAt(i));
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
