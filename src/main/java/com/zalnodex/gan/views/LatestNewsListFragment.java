/*
 * Fills the NewsListFragment hooks for the latest-news listing. It sets the header title and
 * colour, wraps the plain list adapter in an ad adapter, starts a download task for each requested
 * page, and opens a clicked item under the NEWS_LATEST type. Latest news is a fixed menu type, so
 * no category applies and the playlist id hook returns an empty string.
 */
package com.zalnodex.gan.views;

import android.os.Bundle;

import com.zalnodex.gan.R;
import com.zalnodex.gan.data.tasks.DownloadLatestNewsTask;
import com.zalnodex.gan.models.Category;
import com.zalnodex.gan.models.News;
import com.zalnodex.gan.views.adapters.AdNewsListAdapter;
import com.zalnodex.gan.views.adapters.NewsListAdapter;
import com.zalnodex.gan.views.util.MenuOptions;

import java.util.Locale;

public class LatestNewsListFragment extends NewsListFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onCreateCategoryHeaderView() {
		// The title is upper-cased with the device locale, so its casing follows the user's
		// language; only this listing uses the news-feed colour.
		categoryTitleTextView.setText(getString(R.string.menu_option_LatestNews).toUpperCase(Locale.getDefault()));
		categoryTitleTextView.setBackgroundColor(getResources().getColor(R.color.newsfeed_color));
	}

	@Override
	protected AdNewsListAdapter createNewsListAdapter() {
		// The plain adapter is kept in the inherited listAdapter field and also wrapped by the ad
		// adapter, which gets three ad unit ids.
		listAdapter = new NewsListAdapter(getActivity(), newsList);
		return new AdNewsListAdapter(getActivity(), getString(R.string.google_dfp_ads_unitid_latestnews_1), getString(R.string.google_dfp_ads_unitid_latestnews_2), getString(R.string.google_dfp_ads_unitid_latestnews_3), listAdapter);
	}

	@Override
	protected void requestPage(int pageNumber) {
		// Every page number is downloaded, with no limit, by a fresh task that gets this fragment
		// and the page number.
		DownloadLatestNewsTask downloadLatestNewsTask = new DownloadLatestNewsTask(getActivity(), this, pageNumber);
		downloadLatestNewsTask.execute();
	}

	@Override
	protected void onNewsItemClick(News news) {
		gotoNewsFragment(MenuOptions.Type.NEWS_LATEST, news, null);
	}
	
	@Override
	protected String getCategoryPlaylistId() {
		return "";
	}
	
	@Override
	protected String getCategoryName() {
		return getString(R.string.menu_option_LatestNews);
	}

	@Override
	protected MenuOptions.Type getFragmentType() {
		return MenuOptions.Type.NEWS_LATEST;
	}

	@Override
	protected Category getFragmentCategory() {
		// Null because this listing is a fixed menu type rather than a Category.
		return null;
	}
}
