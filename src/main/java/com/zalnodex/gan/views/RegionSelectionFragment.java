/*
 * Lets the user pick English or Japanese as the region and saves the choice through the shared
 * SettingsManager. What happens next depends on the host activity. Under SetupActivity a tap
 * always advances to category selection. Under SettingsActivity the new language is compared with
 * the one read in onCreate, and only a change starts a categories download; when that completes,
 * SettingsActivity is relaunched with the category-selection extra set. A progress dialog covers
 * the work and is dismissed on each exit path, including onDestroyView.
 */
package com.zalnodex.gan.views;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.data.SettingsManager;
import com.zalnodex.gan.data.tasks.DownloadCategoriesListTask;
import com.zalnodex.gan.data.tasks.DownloadTask;
import com.zalnodex.gan.models.Category;
import com.zalnodex.gan.models.Settings;

import java.util.ArrayList;

public class RegionSelectionFragment extends Fragment implements View.OnClickListener, DownloadTask.DownloadListener<ArrayList<Category>> {

    private TomoNewsApplication application;

    private TextView usImageButton;
    private TextView jpImageButton;
    private ProgressDialog progressDialog;

    private SettingsManager settingsManger;
    /**
     * Language in effect when the fragment was created; updateRegionCategories compares the newly
     * saved choice against it to decide whether a download is needed.
     */
    private Settings.Language previousRegion;

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = TomoNewsApplication.getApplication();
        settingsManger = application.getSettingsManager();
        previousRegion = settingsManger.getSelectedLanguage();

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_settings_region, container, false);
        usImageButton = (TextView) rootView.findViewById(R.id.settings_region_us_textview);
        jpImageButton = (TextView) rootView.findViewById(R.id.settings_region_ja_textview);

        usImageButton.setOnClickListener(this);
        jpImageButton.setOnClickListener(this);

        // The dialog needs the activity as its context, so it is built only while attached;
        // otherwise it stays null, and every later use checks for null.
        if (isAdded()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("");
            progressDialog.setMessage(getString(R.string.progress_dialog_loading));
        }

        return rootView;
    }

    @Override
    public void onClick(final View view) {

        if (isAdded() && progressDialog != null) {
            progressDialog.show();
        }

        // Views are compared by identity; a click from any other view leaves the language as it
        // was but still saves and rereads the settings.
        if (view == usImageButton) {
            settingsManger.setLanguage(Settings.Language.ENGLISH);
        } else if (view == jpImageButton) {
            settingsManger.setLanguage(Settings.Language.JAPANESE);
        }

        settingsManger.saveRegionSettingsPreferences();
        settingsManger.readSettingsFromPreferences();

        if (isAdded()) {
            Activity parent = getActivity();
            if (parent instanceof SetupActivity) {
                ((SetupActivity) parent).gotoCategorySelectionFragment();

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            } else if (parent instanceof SettingsActivity) {
                // The dialog is left showing here; updateRegionCategories, onDownloadCompleted or
                // onDestroyView dismisses it.
                updateRegionCategories();
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records this fragment's tag under the tag_fragment key, which SetupActivity reads back
        // from the saved bundle when it is recreated.
        outState.putString(getString(R.string.tag_fragment), getString(R.string.tag_setup_region));
    }

    private void updateRegionCategories() {

        // Example: created while ENGLISH, the user taps the Japanese view, so JAPANESE differs and
        // a download starts with this fragment as listener; tapping English instead leaves them
        // equal and just goes back. The cast below relies on onClick calling this only under
        // SettingsActivity.
        if (!settingsManger.getSelectedLanguage().equals(previousRegion)) {
            // Region has changed, download the categories list.
            DownloadCategoriesListTask downloadCategoriesListTask = new DownloadCategoriesListTask(getActivity(), this);
            downloadCategoriesListTask.execute();
        } else {
            // Region has not changed, finish.
            ((SettingsActivity) getActivity()).onBackPressed();

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onDownloadCompleted(final ArrayList<Category> data) {

        // If the download finishes after the fragment detached, nothing happens: the activity is
        // not relaunched, and the dialog went with the view in onDestroyView.
        if (isAdded()) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Notify parent activity that its time to go to Category selection
            final Intent intent = getActivity().getIntent();
            intent.putExtra(SettingsActivity.INTENT_REQUIRES_CATEGORY_SELECTION, true);
            getActivity().finish();
            // Finishing and restarting with the same intent rebuilds SettingsActivity, whose
            // onStart reads the extra set above.
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports this screen to analytics each time the fragment resumes, including on return
        // from another screen.
        TomoNewsApplication.getApplication().trackComScoreView(getString(R.string.comScore_analytics_label_section_regionSettings), null, 0);
    }

    @Override
    public void onDestroyView() {
        // Dismissing here keeps the dialog from outliving the view, since a dialog still showing
        // when its activity is destroyed leaks its window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroyView();
    }
}
