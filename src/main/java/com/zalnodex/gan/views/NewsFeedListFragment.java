/*
 * Fills the NewsListFragment hooks for the news-feed listing. It sets the header title and
 * standard colour and wraps the plain adapter with the latest-news ad unit ids. It downloads any
 * requested page with a task and opens clicked items under the NEWS_FEED type. No category
 * applies, and the playlist id hook returns an empty string.
 */
package com.zalnodex.gan.views;

import android.os.Bundle;

import com.zalnodex.gan.R;
import com.zalnodex.gan.data.tasks.DownloadNewsFeedTask;
import com.zalnodex.gan.models.Category;
import com.zalnodex.gan.models.News;
import com.zalnodex.gan.views.adapters.AdNewsListAdapter;
import com.zalnodex.gan.views.adapters.NewsListAdapter;
import com.zalnodex.gan.views.util.MenuOptions;

import java.util.Locale;

public class NewsFeedListFragment extends NewsListFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onCreateCategoryHeaderView() {
		// The title is upper-cased with the device locale, so its casing follows the user's
		// language.
		categoryTitleTextView.setText(getString(R.string.menu_option_NewsFeed).toUpperCase(Locale.getDefault()));
		categoryTitleTextView.setBackgroundColor(getResources().getColor(R.color.category_standard_background_color));
	}

	@Override
	protected AdNewsListAdapter createNewsListAdapter() {
		// The plain adapter is kept in the inherited listAdapter field and wrapped with the same
		// ad unit ids as the latest-news list.
		listAdapter = new NewsListAdapter(getActivity(), newsList);
		return new AdNewsListAdapter(getActivity(), getString(R.string.google_dfp_ads_unitid_latestnews_1), getString(R.string.google_dfp_ads_unitid_latestnews_2), getString(R.string.google_dfp_ads_unitid_latestnews_3), listAdapter);
	}

	@Override
	protected void requestPage(int pageNumber) {
		// Every page number is downloaded by a fresh task that gets this fragment and the page
		// number.
		DownloadNewsFeedTask downloadNewsFeedTask = new DownloadNewsFeedTask(getActivity(), this, pageNumber);
		downloadNewsFeedTask.execute();
	}

	@Override
	protected void onNewsItemClick(News news) {
		gotoNewsFragment(MenuOptions.Type.NEWS_FEED, news, null);
	}
	
	@Override
	protected String getCategoryPlaylistId() {
		return "";
	}
	
	@Override
	protected String getCategoryName() {
		return getString(R.string.menu_option_NewsFeed);
	}

	@Override
	protected MenuOptions.Type getFragmentType() {
		return MenuOptions.Type.NEWS_FEED;
	}

	@Override
	protected Category getFragmentCategory() {
		// Null because this listing is a fixed menu type rather than a Category.
		return null;
	}
}
