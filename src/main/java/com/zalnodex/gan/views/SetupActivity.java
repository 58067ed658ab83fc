/*
 * Runs first-time setup in one content frame: it initializes the settings, shows the region
 * picker, then the category picker on request, and finally hands off to MainActivity. The region
 * picker is placed without a back stack entry while category selection is pushed onto it, so
 * goBack returns from categories to regions. Resume and pause report foreground state to
 * analytics.
 */
package com.zalnodex.gan.views;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.comscore.analytics.comScore;
import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;

public class SetupActivity extends Activity {

    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Intialize Fragments
        setContentView(R.layout.activity_fragment_frame);

        TomoNewsApplication.getApplication().getSettingsManager().iniSettings();

        // A fresh start adds the region picker; after recreation the framework restores the
        // fragments itself, so adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            RegionSelectionFragment regionSelectionFragment = new RegionSelectionFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_content_frame, regionSelectionFragment,
                    getString(R.string.tag_setup_region));
            fragmentTransaction.commit();
        } else {

            String currentFragmentTag = savedInstanceState.getString(getString(R.string.tag_fragment));

            getFragmentManager().findFragmentByTag(currentFragmentTag);
        }
    }

    public void gotoCategorySelectionFragment() {
        CategoriesSelectionFragment categoriesSelectionFragment = new CategoriesSelectionFragment();

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_content_frame, categoriesSelectionFragment,
                getString(R.string.tag_setup_category));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void goBack() {
        getFragmentManager().popBackStack();
    }

    public void gotoMainActivity() {
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        startActivity(mainActivityIntent);
        // Finishing keeps setup off the back stack, so back from MainActivity does not return
        // here.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TomoNewsApplication.getApplication().trackNGSOnActivityResume();
        comScore.onEnterForeground();
    }

    @Override
    protected void onPause() {
        TomoNewsApplication.getApplication().trackNGSOnActivityPause();
        super.onPause();
        comScore.onExitForeground();
    }


}
