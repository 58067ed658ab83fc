/*
 * Hosts the settings screens in one content frame, swapping the preference list, the region picker
 * and the category picker as fragments that each go on the back stack. onCreate sets fullscreen in
 * landscape and shows the preference list. onStart checks the launch intent for the
 * category-selection extra that RegionSelectionFragment sets before relaunching, clears it, and
 * stacks the region and category screens when no categories are saved. onBackPressed pops
 * fragments until only the first remains, then finishes; resume and pause report foreground state
 * to analytics.
 */
package com.zalnodex.gan.views;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.comscore.analytics.comScore;
import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;

public class SettingsActivity extends AppCompatActivity {

    private static final String logtag = "SettingsActivity";

    /**
     * Intent extra key; a true value asks onStart to route into category selection once, after
     * which onStart resets it to false.
     */
    public static final String INTENT_REQUIRES_CATEGORY_SELECTION = "gotoCategorySelection";

    private CategoriesSelectionFragment categoriesSelectionFragment;
    private RegionSelectionFragment regionSelectionFragment;
    private SettingsFragment settingsFragment;

    @SuppressWarnings("deprecation")
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final int screenOrientation = getResources().getConfiguration().orientation;
        // Orientation is read only at creation, so the fullscreen flag matches the orientation the
        // activity was created in.
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.activity_fragment_frame);

        gotoSettingsScreen();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Open the correct flow according to the intent
        if (getIntent().hasExtra(INTENT_REQUIRES_CATEGORY_SELECTION)
                && getIntent().getExtras().getBoolean(INTENT_REQUIRES_CATEGORY_SELECTION)) {

            // Clear the intents
            getIntent().putExtra(INTENT_REQUIRES_CATEGORY_SELECTION, false);

            // Region has changed, check if categories selection is needed
            if (TomoNewsApplication.getApplication().getSettingsManager().getSavedCategories().isEmpty()) {
                // Region has changed stack 2 fragments
                // Back from category selection will open region settings
                gotoRegionSettingsScreen();
                // Order matters: the region transaction must come first so that popping the
                // category transaction reveals it, leaving settings, region and category on the
                // back stack.
                gotoCategorySettingsScreen();
            }
        }
    }

    private void gotoSettingsScreen() {

        // Skipped when a fragment with the settings tag already exists, as after recreation, so
        // the list is not added twice.
        if (getFragmentManager().findFragmentByTag(getString(R.string.tag_settings_fragment)) == null) {

            settingsFragment = new SettingsFragment();

            final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_content_frame, settingsFragment,
                    getString(R.string.tag_settings_fragment));
            // Putting the list itself on the back stack makes the count 1 on the first screen,
            // which is why onBackPressed treats 1 rather than 0 as the bottom.
            fragmentTransaction.addToBackStack(null);
            // Unlike commit, this does not throw when called after the activity saved its state;
            // the change may then be lost on restore.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    public void gotoRegionSettingsScreen() {

        regionSelectionFragment = new RegionSelectionFragment();

        final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_content_frame, regionSelectionFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void gotoCategorySettingsScreen() {

        categoriesSelectionFragment = new CategoriesSelectionFragment();

        final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_content_frame, categoriesSelectionFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Called when the current device configuration changes.
     */
    public void onConfigurationChanged(final Configuration newConfig) {

        // Call super
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onBackPressed() {

        FragmentManager fragmentManager = getFragmentManager();
        // Example: settings, region and category give a count of 3, so back pops to region; with
        // the list alone the count is 1 and the activity finishes instead of popping to an empty
        // frame.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStack();
            fragmentManager.beginTransaction().commitAllowingStateLoss();
        } else {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TomoNewsApplication.getApplication().trackNGSOnActivityResume();
        comScore.onEnterForeground();

        TomoNewsApplication.getApplication().trackComScoreView(getString(R.string.comScore_analytics_label_section_settings), null, 0);
    }

    @Override
    protected void onPause() {
        TomoNewsApplication.getApplication().trackNGSOnActivityPause();
        super.onPause();
        comScore.onExitForeground();
    }


}
