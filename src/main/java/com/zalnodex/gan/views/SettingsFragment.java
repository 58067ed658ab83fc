/*
 * Shows the preference list inflated from the settings_screen resource over a gray background.
 * Taps on the region and category entries go to the matching SettingsActivity screens, and the
 * checkbox entry turns push notifications on or off. Navigation taps are reported as handled;
 * anything else, the checkbox included, falls through to the default handling.
 */
package com.zalnodex.gan.views;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnodex.gan.R;
import com.urbanairship.push.PushManager;

public class SettingsFragment extends PreferenceFragment {

    private Preference regionPreference;
    private Preference categoryPreference;
    private CheckBoxPreference pushNotificationsPreference;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings_screen);

        PreferenceScreen preferenceScreen = getPreferenceScreen();
        regionPreference = preferenceScreen.findPreference(getString(R.string.preferences_settings_language));
        categoryPreference = preferenceScreen.findPreference(getString(R.string.preferences_settings_selectedCategories));
        // The cast requires this key in the settings resource to name a checkbox preference; any
        // other type throws ClassCastException here.
        pushNotificationsPreference = (CheckBoxPreference) preferenceScreen.findPreference(getString(R.string.preferences_key_settings_pushNotifications));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        v.setBackgroundResource(R.drawable.img_background_gray);
        return v;
    }

    @Override
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {

        boolean processed = false;

        // Preferences are matched by identity against those looked up in onCreate, and the casts
        // below require SettingsActivity as host.
        if (preference == regionPreference) {
            processed = true;
            ((SettingsActivity) getActivity()).gotoRegionSettingsScreen();

        } else if (preference == categoryPreference) {
            processed = true;
            ((SettingsActivity) getActivity()).gotoCategorySettingsScreen();
        } else if(preference == pushNotificationsPreference) {
            // Push follows the checkbox: enabled when checked, disabled otherwise; processed stays
            // false, so the base class still handles the click.
            if(pushNotificationsPreference.isChecked()) {
                PushManager.enablePush();
            } else {
                PushManager.disablePush();
            }
        }

        if (!processed) {
            processed = super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return processed;
    }

}
