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
        Initalize init = Robolectric.buildActivity(Initalize.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) { idle(100); next = shadowOf(init).getNextStartedActivity(); }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle(4000);
        dump(main, "main");
        if (step.contains("drawer")) {
            ((android.support.v4.widget.DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(main.findViewById(R.id.drawer_side_layout_scrollview), false);
            idle(500);
            dump(main, "drawer");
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
        System.out.println("== " + name + " " + a.getClass().getSimpleName() + " " + texts(decor));
        Bitmap b = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/ui-" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
