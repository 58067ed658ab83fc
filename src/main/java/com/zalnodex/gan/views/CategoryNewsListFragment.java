package com.zalnodex.gan.views;

import android.graphics.Color;
import android.os.Bundle;

import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.data.DataManager;
import com.zalnodex.gan.data.tasks.DownloadNewsTask;
import com.zalnodex.gan.models.Category;
import com.zalnodex.gan.models.News;
import com.zalnodex.gan.views.adapters.AdNewsListAdapter;
import com.zalnodex.gan.views.adapters.NewsListAdapter;
import com.zalnodex.gan.views.util.MenuOptions;

import java.util.Locale;

/**
 * Shows the news of one category or theme. The category travels in the arguments as its ID and is
 * looked up among the loaded categories, then themes. It reuses the latest-news ad unit ids.
 */
public class CategoryNewsListFragment extends NewsListFragment {

	private static final String KEY_CATEGORY_ID = "com.zalnodex.gan.views.CategoryNewsListFragment.categoryID";

	public static CategoryNewsListFragment newInstance(Category category) {
		CategoryNewsListFragment fragment = new CategoryNewsListFragment();
		Bundle args = new Bundle();
		args.putString(KEY_CATEGORY_ID, category.getCategoryID());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void onCreateCategoryHeaderView() {
		categoryTitleTextView.setText(getCategoryName().toUpperCase(Locale.getDefault()));
		try {
			// Category colours are stored without the leading '#'.
			categoryTitleTextView.setBackgroundColor(Color.parseColor("#" + fragmentCategory.getColor()));
		} catch (Exception e) {
			categoryTitleTextView.setBackgroundColor(getResources().getColor(R.color.category_standard_background_color));
		}
	}

	@Override
	protected AdNewsListAdapter createNewsListAdapter() {
		// The category is passed so the rows hide their category tab.
		listAdapter = new NewsListAdapter(getActivity(), fragmentCategory, newsList);
		return new AdNewsListAdapter(getActivity(), getString(R.string.google_dfp_ads_unitid_latestnews_1), getString(R.string.google_dfp_ads_unitid_latestnews_2), getString(R.string.google_dfp_ads_unitid_latestnews_3), listAdapter);
	}

	@Override
	protected void requestPage(int pageNumber) {
		// Without a known category there is no feed to ask.
		if (fragmentCategory != null) {
			DownloadNewsTask downloadNewsTask = new DownloadNewsTask(getActivity(), this, fragmentCategory, pageNumber);
			downloadNewsTask.execute();
		}
	}

	@Override
	protected void onNewsItemClick(News news) {
		gotoNewsFragment(MenuOptions.Type.NEWS_CATEGORY, news, fragmentCategory);
	}

	@Override
	protected String getCategoryPlaylistId() {
		return fragmentCategory != null ? fragmentCategory.getCategoryID() : "";
	}

	@Override
	protected String getCategoryName() {
		return fragmentCategory != null && fragmentCategory.getTitle() != null ? fragmentCategory.getTitle() : "";
	}

	@Override
	protected MenuOptions.Type getFragmentType() {
		return MenuOptions.Type.NEWS_CATEGORY;
	}

	/**
	 * Called from NewsListFragment.onCreate before its dataManager field is set, so the data
	 * manager is taken from the application here. Null when the ID is not among the loaded
	 * categories and themes.
	 */
	@Override
	protected Category getFragmentCategory() {
		String categoryID = getArguments() != null ? getArguments().getString(KEY_CATEGORY_ID) : null;
		if (categoryID == null) {
			return null;
		}
		DataManager dataManager = TomoNewsApplication.getApplication().getDataManager();
		for (Category category : dataManager.getCategories()) {
			if (categoryID.equals(category.getCategoryID())) {
				return category;
			}
		}
		for (Category theme : dataManager.getThemes()) {
			if (categoryID.equals(theme.getCategoryID())) {
				return theme;
			}
		}
		return null;
	}
}
