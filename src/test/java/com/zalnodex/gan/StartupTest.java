package com.zalnodex.gan;

import android.content.Intent;

import com.zalnodex.gan.models.Category;
import com.zalnodex.gan.views.MainActivity;
import com.zalnodex.gan.views.Screens;
import com.zalnodex.gan.views.SetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import standin.StandInServer;
import testing.Drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher runs StartupTask; a first run goes to setup, a configured user gets the
 * categories (signed category API, cached) and themes, then the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private final TomoNewsApplication app = TomoNewsApplication.getApplication();

    @Test
    public void firstRunGoesToSetupWithoutLoadingCategories() throws Exception {
        StandInServer.start();
        StandInServer.clearRequests();
        assertEquals(SetupActivity.class.getName(), start().getComponent().getClassName());
        assertTrue(app.getDataManager().getCategories().isEmpty());
        assertFalse(StandInServer.requests().toString().contains("api.news-app.example"));
    }

    @Test
    public void configuredUserGetsCategoriesAndThemesThenMain() throws Exception {
        StandInServer.start();
        app.getPreferences().edit().putBoolean(app.getString(R.string.preferences_key_settings), true).commit();

        assertEquals(MainActivity.class.getName(), start().getComponent().getClassName());
        // sorted by the priority CategoryMetadata gives each id, with its colour
        assertEquals(Arrays.asList("U.S.", "World", "Showbiz", "Sports", "Tech", "Offbeat", "Health"), Screens.titlesOf(app.getDataManager().getCategories()));
        assertEquals("37ded7", app.getDataManager().getCategories().get(0).getColor());
        assertEquals(Arrays.asList("Breaking", "Explainer", "Viral"), Screens.titlesOf(app.getDataManager().getThemes()));
        assertTrue(app.getDataManager().getThemes().get(0).isTheme());

        // with the category API down, the cached answer stands in and the error is shown
        app.getDataManager().setCategories(new ArrayList<Category>());
        StandInServer.stop();
        try {
            assertEquals(MainActivity.class.getName(), start().getComponent().getClassName());
        } finally {
            StandInServer.start();
        }
        assertEquals(7, app.getDataManager().getCategories().size());
        assertEquals(app.getString(R.string.error_connect_movideo_ServiceIOException), ShadowToast.getTextOfLatestToast());
    }

    /** Starts the launcher and returns the activity it goes on to. */
    private static Intent start() throws Exception {
        Initalize initalize = Robolectric.buildActivity(Initalize.class).setup().get();
        Intent next = Drive.await(() -> shadowOf(initalize).getNextStartedActivity());
        assertTrue(initalize.isFinishing());
        return next;
    }
}
