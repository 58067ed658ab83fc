/*
 * Lets the user tick news categories and store the choice. onCreateView either shows the
 * categories the data manager already holds or starts a download behind a progress dialog, whose
 * result arrives in onDownloadCompleted. Both paths go through showCategories, which marks the
 * saved ones and fills the list. The Done click gathers the ticked rows, saves them and hands
 * control back to whichever activity hosts the fragment.
 */
package com.zalnodex.gan.views;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.data.DataManager;
import com.zalnodex.gan.data.SettingsManager;
import com.zalnodex.gan.data.tasks.DownloadCategoriesListTask;
import com.zalnodex.gan.data.tasks.DownloadTask;
import com.zalnodex.gan.models.Category;
import com.zalnodex.gan.models.Settings;
import com.zalnodex.gan.views.adapters.CategoriesListViewAdapter;

import java.util.ArrayList;

/**
 * Category picker shared by the first-run setup and the settings flow. The categories of the
 * selected region are downloaded when none are loaded (a region change clears them). Done saves
 * the ticked ones; setup then opens MainActivity, settings returns to the settings list.
 */
public class CategoriesSelectionFragment extends Fragment implements View.OnClickListener, DownloadTask.DownloadListener<ArrayList<Category>> {

    private SettingsManager settingsManager;
    private DataManager dataManager;

    private ListView categoriesListView;
    private Button doneButton;
    private ProgressDialog progressDialog;

    /**
     * The list on screen; it stays null until showCategories runs, so Done is ignored before then,
     * for example while the download is running.
     */
    private ArrayList<Category> categories;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both managers come from the application object here, before onCreateView needs them.
        settingsManager = TomoNewsApplication.getApplication().getSettingsManager();
        dataManager = TomoNewsApplication.getApplication().getDataManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_settings_categories, container, false);
        categoriesListView = (ListView) rootView.findViewById(R.id.settings_categories_listview);
        doneButton = (Button) rootView.findViewById(R.id.settings_categories_done_button);
        doneButton.setOnClickListener(this);

        if (dataManager.getCategories().isEmpty()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("");
            progressDialog.setMessage(getString(R.string.progress_dialog_loading));
            progressDialog.show();

            // This fragment is the listener, so the result comes back through onDownloadCompleted.
            DownloadCategoriesListTask downloadCategoriesListTask = new DownloadCategoriesListTask(getActivity(), this);
            downloadCategoriesListTask.execute();
        } else {
            showCategories(dataManager.getCategories());
        }
        return rootView;
    }

    /**
     * Ticks the categories saved before (they are kept by title) and lists them all.
     */
    private void showCategories(ArrayList<Category> categories) {
        this.categories = categories;
        for (Category category : categories) {
            // Cleared first, so only a title match decides the tick; titles are compared without
            // case, so a saved "sports" ticks "Sports".
            category.setSelected(false);
            for (Category saved : settingsManager.getSavedCategories()) {
                if (saved.getTitle() != null && saved.getTitle().equalsIgnoreCase(category.getTitle())) {
                    category.setSelected(true);
                }
            }
        }
        categoriesListView.setAdapter(new CategoriesListViewAdapter(getActivity(), categories));
    }

    @Override
    public void onDownloadCompleted(ArrayList<Category> data) {
        // The dialog exists only on the download path, hence the null check.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The download can finish after the fragment was detached; its views and activity are then
        // left alone.
        if (isAdded()) {
            showCategories(data);
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks before the list is shown, or after detaching, change nothing.
        if (view != doneButton || categories == null || !isAdded()) {
            return;
        }
        ArrayList<Category> selected = new ArrayList<Category>();
        for (Category category : categories) {
            if (category.isSelected()) {
                selected.add(category);
            }
        }
        // Compares title sets, so order and duplicates do not count: saved [A, B] and ticked [B,
        // A] give equal sets and changed is false. Read before the new selection is stored below.
        boolean changed = !Settings.getSelectedCategoriesSet(selected).equals(Settings.getSelectedCategoriesSet(settingsManager.getSavedCategories()));
        settingsManager.setSelectedCategories(selected);
        settingsManager.saveCategorySettingsPreferences();

        Activity parent = getActivity();
        // A host that is neither activity still gets the save, but no navigation.
        if (parent instanceof SetupActivity) {
            ((SetupActivity) parent).gotoMainActivity();
        } else if (parent instanceof SettingsActivity) {
            // MainActivity rebuilds its menu and pages when it resumes.
            if (changed) {
                // Only a real change sets the flag, so Done with an unchanged set leaves it as it
                // was.
                dataManager.setRefreshRequired(true);
            }
            // popBackStack with entry 0's id and flags 0 pops every entry above it and leaves that
            // first entry on top.
            FragmentManager fragmentManager = getFragmentManager();
            // Back to the settings list, the first back stack entry.
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // SetupActivity reads this key on recreation to find the current fragment.
        outState.putString(getString(R.string.tag_fragment), getString(R.string.tag_setup_category));
    }
}
