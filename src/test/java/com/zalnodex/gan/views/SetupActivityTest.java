package com.zalnodex.gan.views;

import android.widget.ListView;

import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testing.Drive.await;

/** First-run setup, region then categories, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    @Test
    public void regionThenChosenCategoriesAreSavedAndMainOpens() throws Exception {
        StandInServer.start();
        TomoNewsApplication app = TomoNewsApplication.getApplication();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        setup.findViewById(R.id.settings_region_us_textview).performClick();

        // The region's categories are downloaded and listed; a tap on a row ticks it.
        final ListView list = await(() -> {
            ListView l = (ListView) setup.findViewById(R.id.settings_categories_listview);
            // Returning null keeps the await going until the adapter holds 7 categories and at
            // least 3 rows are laid out, since getChildAt(2) is read next.
            return l != null && l.getCount() == 7 && l.getChildCount() > 2 ? l : null;
        });
        // The titles come from the first shown text of rows 0 and 2, the same rows ticked below.
        assertEquals(Arrays.asList("U.S.", "Showbiz"), Arrays.asList(Screens.texts(list.getChildAt(0)).get(0), Screens.texts(list.getChildAt(2)).get(0)));
        list.getChildAt(0).performClick();
        list.getChildAt(2).performClick();
        setup.findViewById(R.id.settings_categories_done_button).performClick();

        // Compared as a set, so the order of the taps does not matter.
        assertEquals(new HashSet<>(Arrays.asList("U.S.", "Showbiz")),
                app.getPreferences().getStringSet(app.getString(R.string.preferences_key_settings_selectedCategories), null));
        // Picking the US region stores the language as ENGLISH.
        assertEquals("ENGLISH", app.getPreferences().getString(app.getString(R.string.preferences_key_settings_language), null));
        // Done ends setup by starting MainActivity, read back from Robolectric's record of started
        // activities.
        assertEquals(MainActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }
}
