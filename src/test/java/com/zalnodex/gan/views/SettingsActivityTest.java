package com.zalnodex.gan.views;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.models.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import standin.PushServer;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Drive.await;

/** Settings change the region (its categories asked for), the categories, and push off and on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void regionChangeAsksForTheNewRegionsCategoriesAndPushTurnsOffAndOn() throws Exception {
        StandInServer.start();
        TomoNewsApplication app = TomoNewsApplication.getApplication();
        Screens.configure();
        // configure() writes the profile to preferences before iniSettings runs and before the
        // activity is built.
        app.getSettingsManager().iniSettings();
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView preferences = (ListView) settings.findViewById(android.R.id.list);
        // texts keeps only shown, non-empty TextViews, so this exact list pins Region, Categories
        // and Push to rows 0, 1 and 2, the positions the clicks below use.
        assertEquals(Arrays.asList("Region", "Categories", "Push notifications"), Screens.texts(preferences));

        // Off channels are counted before any click and compared against this baseline rather than
        // zero, so channels left off by earlier state do not break the check.
        final int off = Collections.frequency(PushServer.channels().values(), false);
        preferences.performItemClick(preferences.getChildAt(2), 2, 2);
        await(() -> Collections.frequency(PushServer.channels().values(), false) > off);
        // The second click on the push row must bring the off count back to the baseline, showing
        // push turned on again.
        preferences.performItemClick(preferences.getChildAt(2), 2, 2);
        await(() -> Collections.frequency(PushServer.channels().values(), false) == off);

        preferences.performItemClick(preferences.getChildAt(0), 0, 0);
        // The Japan entry is awaited because the region picker appears only after the row click is
        // handled.
        await(() -> (android.view.View) settings.findViewById(R.id.settings_region_ja_textview)).performClick();
        // The categories of Japan are loaded, then the screen starts again to ask for them.
        final Intent again = await(() -> shadowOf(settings).getNextStartedActivity());
        // By the time the restart intent is seen, the selected language is already Japanese.
        assertEquals(Settings.Language.JAPANESE, app.getSettingsManager().getSelectedLanguage());
        // Robolectric records the restart intent without running it, so a fresh activity is built
        // from it here.
        final SettingsActivity asking = Robolectric.buildActivity(SettingsActivity.class, again).setup().get();
        final ListView categories = await(() -> (ListView) asking.findViewById(R.id.settings_categories_listview));
        categories.getChildAt(1).performClick();
        // The chosen row's first shown text is its title, so the saved set must be exactly that
        // one title.
        String chosen = Screens.texts(categories.getChildAt(1)).get(0);
        asking.findViewById(R.id.settings_categories_done_button).performClick();

        assertEquals(Collections.singleton(chosen), new HashSet<>(Screens.titlesOf(app.getSettingsManager().getSavedCategories())));
        assertTrue(app.getDataManager().isRefreshRequired());
        // Holds until the category page has left the back stack at one entry and the preference
        // list is shown again.
        await(() -> asking.getFragmentManager().getBackStackEntryCount() == 1 && asking.findViewById(android.R.id.list) != null);

        // a region picked, the screen closes before its categories arrive: no loading dialog stays
        ActivityController<SettingsActivity> leaving = Robolectric.buildActivity(SettingsActivity.class).setup();
        ListView list = (ListView) leaving.get().findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        await(() -> (android.view.View) leaving.get().findViewById(R.id.settings_region_us_textview)).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        leaving.pause().stop().destroy();
        // Destroying the screen while the region's categories are still loading must dismiss the
        // dialog it opened.
        assertFalse(loading.isShowing());
    }
}
