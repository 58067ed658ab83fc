/*
 * Checks two things that SettingsManager keeps in the application's preferences. A saved language
 * comes back through iniSettings, and the default locale follows it. The rate prompt turns on and
 * off as the first-use date, the use count, the played-video flag, the last prompt time and the
 * rated flag change. The manager comes from the application, so it reads the same preferences that
 * the rate test edits directly through the editor.
 */
package com.zalnodex.gan.data;

import android.content.SharedPreferences;

import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.models.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

    private final TomoNewsApplication app = TomoNewsApplication.getApplication();
    private final SettingsManager settings = app.getSettingsManager();

    /** The saved region comes back on the next start, whatever was chosen but not saved. */
    @Test
    public void savedRegionComesBackOnTheNextStart() {
        settings.setLanguage(Settings.Language.JAPANESE);
        // Only this value is saved. The English choice on the next line is never saved, so
        // iniSettings must bring back Japanese.
        settings.saveRegionSettingsPreferences();
        settings.setLanguage(Settings.Language.ENGLISH);
        settings.iniSettings();
        assertEquals(Settings.Language.JAPANESE, settings.getSelectedLanguage());
        assertEquals(Locale.JAPANESE, Locale.getDefault());
        settings.setLanguage(Settings.Language.ENGLISH);
    }

    /** The rate prompt follows the days, uses, a played video and the user's answers. */
    @Test
    public void rateTimeFollowsUsesDaysAndAnswers() {
        SharedPreferences preferences = app.getPreferences();
        // One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
        long day = 24 * 3600 * 1000L;
        settings.saveFirstUseDateInPreferences();
        for (int i = 0; i < 6; i++) settings.saveUsesCountInPreferences();
        assertFalse(settings.isRateTime()); // no video played, first use today
        settings.saveHasPlayedVideoInPreferences();
        assertFalse(settings.isRateTime());
        // Six uses and a played video are already saved, so moving the first-use time three days
        // back is the step that makes the prompt due.
        preferences.edit().putLong(app.getString(R.string.preferences_key_rate_firstUse), System.currentTimeMillis() - 3 * day).commit();
        assertTrue(settings.isRateTime());

        settings.saveAskToRemindInPreferences();
        assertFalse(settings.isRateTime()); // reminded today
        // Moving the last prompt two days back ends the pause that remind-me-later started today.
        preferences.edit().putLong(app.getString(R.string.preferences_key_rate_lastPrompt), System.currentTimeMillis() - 2 * day).commit();
        assertTrue(settings.isRateTime());

        settings.saveAskedToRateInPreferences();
        assertFalse(settings.isRateTime());
        settings.saveUsesCountInPreferences(); // no longer counted
        // The six come from the loop. The call after saveAskedToRateInPreferences leaves the count
        // where it was.
        assertEquals(6, preferences.getInt(app.getString(R.string.preferences_key_rate_usesCount), 0));
    }
}
