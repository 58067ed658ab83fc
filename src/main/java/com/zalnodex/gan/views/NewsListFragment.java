/*
 * Abstract base fragment for a pull-to-refresh news list that runs in one of three modes: the
 * plain paged listing (subclass `requestPage`), a keyword search (`DownloadSearchNewsTask`) or a
 * "read more" query (`DownloadMoreOnNewsTask`). Results from this class's search and read-more
 * tasks come back through `onDownloadCompleted`, which either replaces `newsList` and builds a new
 * adapter or appends to it. `moreOnSearchString` and `isInSearchView` pick the mode. `onLoadMore`
 * and `onResume` test the read-more query first, then search, while pull-to-refresh tests search
 * first. The list and the pending queries are shared with the app-wide `DataManager` and the
 * `DataStore` singleton, so they can be restored when the view is rebuilt. Two local broadcasts,
 * registered in `onResume` and unregistered in `onPause`, let the hosting screen toggle search and
 * report page selection.
 */
package com.zalnodex.gan.views;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.data.DataManager;
import com.zalnodex.gan.data.tasks.DownloadMoreOnNewsTask;
import com.zalnodex.gan.data.tasks.DownloadSearchNewsTask;
import com.zalnodex.gan.data.tasks.DownloadTask;
import com.zalnodex.gan.models.Category;
import com.zalnodex.gan.models.News;
import com.zalnodex.gan.views.adapters.AdNewsListAdapter;
import com.zalnodex.gan.views.adapters.NewsListAdapter;
import com.zalnodex.gan.views.util.DataStore;
import com.zalnodex.gan.views.util.EndlessScrollListener;
import com.zalnodex.gan.views.util.MenuOptions;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * 
 * 
 * NewsListFragment
 * 
 * This Fragment shows a list of news of a given category
 * 
 * 
 */
public abstract class NewsListFragment extends Fragment implements
		DownloadTask.DownloadListener<ArrayList<News>>,
		SearchView.OnQueryTextListener {

	/**
	 * Tag used by the `Log.e` calls in this class; the `Log.d` calls pass an empty tag.
	 */
	private static final String logtag = "NewsListFragment";

	/**
	 * Set once in `onCreate` from the subclass hooks. With `fragmentType`, it is matched against
	 * `DataManager`'s current playlist to decide whether this fragment is the visible page.
	 */
	protected Category fragmentCategory;
	protected MenuOptions.Type fragmentType;

	/**
	 * True while the search bar is shown, which makes paging and refreshing go through
	 * `searchNews` with `lastSearchString`.
	 */
	protected boolean isInSearchView = false;
	/**
	 * When true, the next `onDownloadCompleted` replaces the list instead of appending. It is set
	 * before every first-page request and cleared when a result arrives.
	 */
	protected boolean isRefreshing;

	// Search
	protected LinearLayout searchLayout;
	protected SearchView searchView;
	protected ImageView btnClose;
	/**
	 * Query that search paging uses. A non-empty value means that closing the search bar must
	 * reload the plain listing.
	 */
	protected String lastSearchString = "";
	/**
	 * Non-empty while a read-more query is active. It routes paging to `DownloadMoreOnNewsTask`,
	 * and `setRelatedCategoryHeaderTitle` shows it as the header title.
	 */
	protected String moreOnSearchString = "";

	// Layout Components
	protected TextView categoryTitleTextView;
	protected TextView noNewsTextView;

	protected PullToRefreshListView listView;

	/**
	 * Backing data for the adapter. The same object is handed to `DataManager` as the playlist and
	 * to the news activity.
	 */
	protected ArrayList<News> newsList;

	protected NewsListAdapter listAdapter;
	/**
	 * Rebuilt through `createNewsListAdapter` whenever the whole list is replaced, and notified
	 * whenever the list is cleared or appended in place.
	 */
	protected AdNewsListAdapter adsListAdapter;
	/**
	 * Paging listener; its current page is also saved as the playlist page number in
	 * `savePlaylistData`.
	 */
	protected EndlessScrollListener endlessScrollListener = new EndlessScrollListener() {

		@Override
		public void onLoadMore(int page, int totalItemsCount) {
			Log.e(logtag, "search page : " + page + " totalItemsCount : "
					+ totalItemsCount);
			// The read-more query takes precedence over search, and only the plain listing records
			// the load-more analytics event.
			if (!moreOnSearchString.isEmpty()) {
				Log.d("", "search moreOnSearchString : " + moreOnSearchString);
				searchReadMore(page);
			} else if (isInSearchView) {
				Log.d("", "search lastSearchString : " + lastSearchString);
				searchNews(lastSearchString, page);
			} else {
				trackLoadingMore(totalItemsCount, getCategoryName());
				requestPage(page);
			}
		}
	};
	/**
	 * App-wide store of the current playlist, its type and category, and the news item last
	 * visible in a list.
	 */
	protected DataManager dataManager;
	private Typeface listTitleFont;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentType = getFragmentType();
		fragmentCategory = getFragmentCategory();
		dataManager = TomoNewsApplication.getApplication().getDataManager();
		// The stored playlist is reused only if it belongs to this fragment: it must be non-empty
		// and of the same type, the type must be one of the five listed, and for `NEWS_CATEGORY`
		// the category IDs must also match. Every other case starts with an empty list.
		if (dataManager.getCurrentNewsPlaylist() != null
				&& !dataManager.getCurrentNewsPlaylist().isEmpty()
				&& dataManager.getCurrentPlaylistType() != null
				&& dataManager.getCurrentPlaylistType() == fragmentType
				&& (fragmentType == MenuOptions.Type.NEWS_MOST_VIEWED
						|| fragmentType == MenuOptions.Type.NEWS_FEED
						|| fragmentType == MenuOptions.Type.NEWS_MYTOMO
						|| fragmentType == MenuOptions.Type.NEWS_LATEST || (fragmentType == MenuOptions.Type.NEWS_CATEGORY
						&& dataManager.getCurrentPlaylistCategory() != null
						&& fragmentCategory != null && dataManager
						.getCurrentPlaylistCategory().getCategoryID()
						.equals(fragmentCategory.getCategoryID())))) {
			// Elements are copied into a fresh list rather than sharing the playlist's list
			// object.
			newsList = new ArrayList<News>();
			newsList.addAll(dataManager.getCurrentNewsPlaylist());
		} else {
			// An empty list makes `onResume` start a first-page load.
			newsList = new ArrayList<News>();
		}
		// Loaded in `onCreate` because `onCreateView` and `setupSearchView` apply this typeface to
		// the header and the search text.
		listTitleFont = Typeface.createFromAsset(getResources().getAssets(),
				"Gotham-Medium.otf");
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_newslist, container, false);

		categoryTitleTextView = (TextView) rootView
				.findViewById(R.id.newslist_category_title_textview);
		noNewsTextView = (TextView) rootView
				.findViewById(R.id.newslist_nonews_textview);
		listView = (PullToRefreshListView) rootView
				.findViewById(R.id.newslist_listview);

		categoryTitleTextView.setTypeface(listTitleFont);

		// Search
		searchLayout = (LinearLayout) rootView.findViewById(R.id.searchLayout);
		searchView = (SearchView) rootView.findViewById(R.id.search_view);
		btnClose = (ImageView) rootView.findViewById(R.id.btn_close);
		// Needs `searchLayout`, `searchView`, `btnClose` and `listTitleFont` to be set first.
		setupSearchView();

		listView.setOnScrollListener(endlessScrollListener);
		// Pull-to-refresh clears the list and sets `isRefreshing` so the result replaces the list.
		// It forgets the remembered visible news so `onResume` will not scroll to it. It then
		// reloads the first page of the search, of a read-more query still pending in `DataStore`,
		// or of the plain listing, in that order.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				newsList.clear();
				if (adsListAdapter != null) {
					adsListAdapter.notifyDataSetChanged();
				}
				isRefreshing = true;
				dataManager.setCurrentVisibleNews(null);
				if (isInSearchView) {
					searchNews(lastSearchString,
							EndlessScrollListener.startingPageIndex);
				} else if (!DataStore.getInstance().getReadMoreQuery()
						.isEmpty()) {
					moreOnSearchString = DataStore.getInstance()
							.getReadMoreQuery();
					searchReadMore(EndlessScrollListener.startingPageIndex);
				} else {
					requestPage(EndlessScrollListener.startingPageIndex);
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> list, View view,
					int position, long id) {
				if (newsList != null && !newsList.isEmpty()) {
					// List positions are one ahead of adapter positions, matching the `+ 1` in
					// `onResume`'s `setSelection`. The adapter's item ID is then used as the index
					// into `newsList`.
					int itemIndex = (int) adsListAdapter.getItemId(position - 1);
					onNewsItemClick(newsList.get(itemIndex));
				}
			}
		});
		// The subclass header is built before the restore steps so that
		// `setRelatedCategoryHeaderTitle` can then override its title.
		onCreateCategoryHeaderView();

		// Restore a pending search result
		if (!DataStore.getInstance().getSearchQuery().isEmpty()) {

			if (fragmentType.equals(MenuOptions.Type.NEWS_CATEGORY)) {

				Category category = dataManager.getCurrentPlaylistCategory();
				if (category != null && fragmentCategory != null
						&& category.getCategoryID().equals(
								fragmentCategory.getCategoryID())) {
					lastSearchString = DataStore.getInstance().getSearchQuery();
					showSearchViewAndFocus(true, false);
					setRelatedCategoryHeaderTitle();
				}

			} else if (fragmentType.equals(dataManager
					.getCurrentPlaylistType())) {

				lastSearchString = DataStore.getInstance().getSearchQuery();
				showSearchViewAndFocus(true, false);
				setRelatedCategoryHeaderTitle();

			}
		}

		// Restore a pending "read more" result
		if (!DataStore.getInstance().getReadMoreQuery().isEmpty()) {

			if (fragmentType.equals(MenuOptions.Type.NEWS_CATEGORY)) {

				Category category = dataManager.getCurrentPlaylistCategory();
				if (category != null && fragmentCategory != null
						&& category.getCategoryID().equals(
								fragmentCategory.getCategoryID())) {

					moreOnSearchString = DataStore.getInstance()
							.getReadMoreQuery();
					setRelatedCategoryHeaderTitle();

					if (DataStore.getInstance().isReadMoreSearch()) {
						moreOnSearch();
					}
				}

			} else if (fragmentType.equals(dataManager
					.getCurrentPlaylistType())) {

				moreOnSearchString = DataStore.getInstance()
						.getReadMoreQuery();
				setRelatedCategoryHeaderTitle();
				if (DataStore.getInstance().isReadMoreSearch()) {
					moreOnSearch();
				}

			}
		}

		return rootView;
	}

	/**
	 * Consumes the one-shot flag so the list is cleared only once per request. The empty list then
	 * makes `onResume` issue `searchReadMore` at the starting page.
	 */
	private void moreOnSearch() {
		DataStore.getInstance().setReadMoreSearch(false);
		newsList.clear();
		setRelatedCategoryHeaderTitle();
	}

	protected abstract void onCreateCategoryHeaderView();

	protected abstract void onNewsItemClick(News news);

	/**
	 * Does nothing unless attached, since it uses `getActivity()`. The analytics label is
	 * "`newsID` - `title`", and the whole current list goes to the news screen along with the
	 * chosen item.
	 */
	protected void gotoNewsFragment(MenuOptions.Type visibleType, News news,
			Category category) {
		if (isAdded()) {
			String label = news.getNewsID() + " - " + news.getTitle();
			TomoNewsApplication
					.getApplication()
					.trackEvent(
							R.string.google_analytics_category_VideoPage,
							R.string.google_analytics_action_VideoPage_Enter,
							label);
			((MainActivity) getActivity()).gotoNewsActivity(visibleType, news,
					category, newsList);
		}
	}

	@Override
	public void onResume() {

		// These registrations are paired with the unregistrations in `onPause`, so the receivers
		// only act while this fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				searchClickReceiver, new IntentFilter("search_click"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				onPageSelectReceiver, new IntentFilter("on_page_select"));
		((MainActivity) getActivity()).setSearchIconVisibility(true);
		super.onResume();
		if (isAdded()) {
			// Stops any refresh spinner left over from before the pause.
			listView.onRefreshComplete();

			// With no data, the spinner is shown after a 150 ms delay and the first page is
			// requested. The request uses the same mode order as `onLoadMore`, with `isRefreshing`
			// set so the result replaces the list.
			if (newsList.isEmpty()) {

				listView.postDelayed(new Runnable() {
					@Override
					public void run() {
						listView.setRefreshing();
					}
				}, 150);
				isRefreshing = true;
				if (!moreOnSearchString.isEmpty()) {
					searchReadMore(EndlessScrollListener.startingPageIndex);
				} else if (isInSearchView) {
					searchNews(lastSearchString,
							EndlessScrollListener.startingPageIndex);
				} else {
					requestPage(EndlessScrollListener.startingPageIndex);
				}

			} else {

				// With data already present, a new adapter is attached and the list scrolls back
				// to the remembered visible news. The `+ 1` moves past the extra leading row that
				// the click handler also skips.
				adsListAdapter = createNewsListAdapter();
				listView.setAdapter(adsListAdapter);

				News visiableStateNews = dataManager.getCurrentVisibleNews();
				if (visiableStateNews != null) {
					listView.getRefreshableView().setSelection(
							adsListAdapter
									.getPositionOfNews(visiableStateNews
											.getNewsID()) + 1);
				}

			}

			// Keeps the search view from taking focus on resume; `showSearchViewAndFocus(true,
			// true)` makes it focusable again.
			searchView.setFocusable(false);

		}

		TomoNewsApplication.getApplication().trackScreen(
				getString(R.string.ga_screen_category_list_portrait));

	}

	protected abstract AdNewsListAdapter createNewsListAdapter();

	/**
	 * Called when a download task has finished.
	 **/
	@Override
	public void onDownloadCompleted(ArrayList<News> newsList) {

		Log.d("", "search news downloaded : " + newsList.size());

		if (isAdded()) {

			if (this.newsList == null || this.newsList.isEmpty() || isRefreshing) {
				
				Log.d("", "search new list ");
				
				this.newsList = newsList;
				adsListAdapter = createNewsListAdapter();
				listView.setAdapter(adsListAdapter);
				listView.onRefreshComplete();
				
				isRefreshing = false;
				
			} else {
				
				Log.d("", "search append list ");
				
				this.newsList.addAll(newsList);
				// The adapter notification is posted to the UI thread.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adsListAdapter.notifyDataSetChanged();
					}
				});
				
				isRefreshing = false;
			}
			
			// Sets the no-news message for the current mode; the branch below shows it only when
			// the list is still empty.
			setNoNewsContent();
			
			if(this.newsList.isEmpty()){
				noNewsTextView.setVisibility(View.VISIBLE);
			}else{
				noNewsTextView.setVisibility(View.GONE);
			}

			savePlaylistData(false);
		}
	}

	/**
	 * Records an analytics event only when the item count falls in one of four windows, each
	 * labelled with the category name. For example, 18 items (in 16–20) sends `LoadMore40` and 37
	 * items sends `LoadMore60`, while 25 or 90 items send nothing.
	 */
	private void trackLoadingMore(int totalItemsCount, String categoryNameLabel) {
		if (totalItemsCount > 15 && totalItemsCount <= 20) {
			TomoNewsApplication
					.getApplication()
					.trackEvent(
							R.string.google_analytics_category_ListingPage,
							R.string.google_analytics_action_ListingPage_LoadMore40,
							categoryNameLabel);
		} else if (totalItemsCount > 35 && totalItemsCount <= 40) {
			TomoNewsApplication
					.getApplication()
					.trackEvent(
							R.string.google_analytics_category_ListingPage,
							R.string.google_analytics_action_ListingPage_LoadMore60,
							categoryNameLabel);
		} else if (totalItemsCount > 55 && totalItemsCount <= 60) {
			TomoNewsApplication
					.getApplication()
					.trackEvent(
							R.string.google_analytics_category_ListingPage,
							R.string.google_analytics_action_ListingPage_LoadMore80,
							categoryNameLabel);
		} else if (totalItemsCount > 75 && totalItemsCount <= 80) {
			TomoNewsApplication
					.getApplication()
					.trackEvent(
							R.string.google_analytics_category_ListingPage,
							R.string.google_analytics_action_ListingPage_LoadMore100,
							categoryNameLabel);
		}
	}

	/**
	 * Loads one page of the plain listing: `startingPageIndex` for a fresh load, or the scroll
	 * listener's page when loading more.
	 */
	protected abstract void requestPage(int page);

	protected abstract String getCategoryName();

	protected abstract MenuOptions.Type getFragmentType();

	protected abstract Category getFragmentCategory();

	protected abstract String getCategoryPlaylistId();

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Remembers the first fully visible news item so `onResume` can scroll back to it. The `- 1`
	 * skips the extra leading row: position 0 gives -1, which is clamped to 0, and position 5
	 * gives item 4.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (isAdded() && isVisible() && isVisiblePageFragment()) {
			int firstVisiblePosition = listView.getRefreshableView()
					.getFirstVisiblePosition() - 1;
			if (firstVisiblePosition <= -1) {
				firstVisiblePosition = 0;
			}
			if (adsListAdapter != null && !newsList.isEmpty()) {
				dataManager.setCurrentVisibleNews((News) adsListAdapter
						.getItem(firstVisiblePosition));
			}
		}
	}

	/**
	 * True only when attached and `DataManager`'s current playlist type is this fragment's type,
	 * with a matching category ID as well for `NEWS_CATEGORY`.
	 */
	private boolean isVisiblePageFragment() {

		if (isAdded()) {
			if (dataManager.getCurrentPlaylistType().equals(fragmentType)) {
				if (fragmentType.equals(MenuOptions.Type.NEWS_CATEGORY)) {
					Category category = dataManager
							.getCurrentPlaylistCategory();
					if (category != null && fragmentCategory != null
							&& category.getCategoryID().equals(
									fragmentCategory.getCategoryID())) {
						return true;
					}
				} else {
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Passing true stores the data even before `DataManager` names this fragment as the current
	 * playlist; this is used when a page becomes selected. It stores the type, the category, this
	 * same list object and the current page.
	 */
	public void savePlaylistData(boolean isRecentlySetVisiblePageFragment) {

		if ((isVisiblePageFragment() || isRecentlySetVisiblePageFragment)
				&& dataManager != null && fragmentType != null) {
			dataManager.setCurrentPlaylistType(fragmentType);
			dataManager.setCurrentPlaylistCategory(fragmentCategory);
			dataManager.setCurrentNewsPlaylist(newsList);
			dataManager.setCurrentPlaylistPageNumber(endlessScrollListener
					.getCurrentPage());
		}

	}

	/**
	 * Toggles the search bar, but only on the attached, visible page fragment. Opening it also
	 * focuses the view and shows the keyboard, while closing it does not.
	 */
	private BroadcastReceiver searchClickReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("search_click")) {

				if (NewsListFragment.this.isAdded()
						&& NewsListFragment.this.isVisible()
						&& NewsListFragment.this.isVisiblePageFragment()) {

					if (NewsListFragment.this.searchLayout.getVisibility() == View.VISIBLE) {

						NewsListFragment.this.showSearchViewAndFocus(false,
								false);

					} else if (NewsListFragment.this.searchLayout
							.getVisibility() == View.GONE) {
						NewsListFragment.this
								.showSearchViewAndFocus(true, true);
					}

				}

			}

		}
	};

	/**
	 * Reflective handle to the support `Fragment`'s private `mChildFragmentManager`. It stays null
	 * if the field is not present, in which case `onDetach` skips the reset.
	 */
	private static final Field sChildFragmentManagerField;
	static {
		Field f = null;
		try {
			f = Fragment.class.getDeclaredField("mChildFragmentManager");
			f.setAccessible(true);
		} catch (NoSuchFieldException e) {
		}
		sChildFragmentManagerField = f;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// After detaching, the child fragment manager field is set back to null; any failure is
		// ignored.
		if (sChildFragmentManagerField != null) {
			try {
				sChildFragmentManagerField.set(this, null);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Runs when a page is selected and this fragment is the visible page. It forces a playlist
	 * save, then leaves search mode, or drops an active read-more query and reloads the plain
	 * listing from the first page with the default header.
	 */
	private BroadcastReceiver onPageSelectReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("on_page_select")) {

				if (NewsListFragment.this.isAdded()
						&& NewsListFragment.this.isVisible()
						&& NewsListFragment.this.isVisiblePageFragment()) {

					savePlaylistData(true);

					if (NewsListFragment.this.isInSearchView) {

						NewsListFragment.this.showSearchViewAndFocus(false,
								false);

					} else if (!moreOnSearchString.isEmpty()) {

						DataStore.getInstance().setReadMoreQuery("");

						moreOnSearchString = "";

						newsList.clear();
						if (adsListAdapter != null) {
							adsListAdapter.notifyDataSetChanged();
						}

						NewsListFragment.this.listView.setRefreshing();
						NewsListFragment.this
								.requestPage(EndlessScrollListener.startingPageIndex);

						onCreateCategoryHeaderView();// Reset category header
														// title
					}

				}
			}

		}
	};

	/**
	 * Looks up the platform search view's internal children by their `"android:id/..."` names.
	 * `getIdentifier` yields 0 when no such name exists, and the plate and text lookups are
	 * null-checked before use.
	 */
	private void setupSearchView() {

		// Must run before the plate lookup below, because it paints the plate with the same colour
		// that is then overridden with a lighter one.
		setSearchBarBackround(Color.parseColor("#F2F2F2"));
		searchView.setIconifiedByDefault(false);

		int searchPlateId = searchView.getContext().getResources()
				.getIdentifier("android:id/search_plate", null, null);
		View searchPlate = searchView.findViewById(searchPlateId);
		if (searchPlate != null) {

			searchPlate.setBackgroundColor(Color.parseColor("#FAFAFA"));

			int searchTextId = searchPlate.getContext().getResources()
					.getIdentifier("android:id/search_src_text", null, null);
			TextView searchText = (TextView) searchPlate
					.findViewById(searchTextId);
			if (searchText != null) {
				searchText.setTypeface(listTitleFont);
			}

		}

		// Removing search icon
		int magId = getResources().getIdentifier("android:id/search_mag_icon",
				null, null);
		ImageView magImage = (ImageView) searchView.findViewById(magId);
		// Collapsing the magnifier icon to 0×0 hides it while keeping it in the layout.
		magImage.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

		searchView.setOnQueryTextListener(this);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSearchViewAndFocus(false, false);
			}
		});

	}

	/**
	 * Paints the outer layout, the search view and, if found, its internal plate with one colour.
	 */
	public void setSearchBarBackround(int color) {
		searchLayout.setBackgroundColor(color);
		searchView.setBackgroundColor(color);
		int searchPlateId = searchView.getContext().getResources()
				.getIdentifier("android:id/search_plate", null, null);
		View searchPlate = searchView.findViewById(searchPlateId);
		if (searchPlate != null) {
			searchPlate.setBackgroundColor(color);
		}
	}

	/**
	 * Typing only logs; searches start on submit.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		Log.d("", "onQueryTextChange : " + newText);
		return true;
	}

	/**
	 * Blank or whitespace-only input is ignored. The query is stored in `DataStore` before
	 * `showSearchViewAndFocus`, because that method fills the view's text from `DataStore`. Hiding
	 * the keyboard is best effort, and returning true marks the submit as handled.
	 */
	@Override
	public boolean onQueryTextSubmit(String text) {

		if (text.trim().length() > 0) {

			newsList.clear();

			if (adsListAdapter != null) {
				adsListAdapter.notifyDataSetChanged();
			}

			isRefreshing = true;

			DataStore.getInstance().setSearchQuery(text);
			showSearchViewAndFocus(true, false);
			lastSearchString = text;
			searchNews(text, EndlessScrollListener.startingPageIndex);

			listView.setRefreshing();

			setRelatedCategoryHeaderTitle();

			try {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
			} catch (Exception e) {

			}

		}

		return true;
	}

	private void searchNews(String text, int page) {

		// Clearing the read-more query, here and in DataStore, makes later onLoadMore, refresh
		// and rebuilt-view calls page through this search or the plain listing.
		moreOnSearchString = "";
		DataStore.getInstance().setReadMoreQuery("");
		Log.e(logtag, "search text : " + text);
		// For example, a query of "  " trims to length 0, so no task starts and no result arrives.
		if (text.trim().length() > 0) {
			DownloadSearchNewsTask task = new DownloadSearchNewsTask(
					getActivity(), this, text, page);
			task.execute();
		}

	}

	/**
	 * Loads one page of results for the active read-more query; a blank query starts no task.
	 */
	private void searchReadMore(int page) {
		Log.e(logtag, "search read more text : " + moreOnSearchString);
		if (moreOnSearchString.trim().length() > 0) {
			DownloadMoreOnNewsTask task = new DownloadMoreOnNewsTask(
					getActivity(), this, moreOnSearchString, page);
			task.execute();
		}
	}

	/**
	 * Unregistering here matches the registration in `onResume`. The soft keyboard is also hidden
	 * when leaving.
	 */
	@Override
	public void onPause() {

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				searchClickReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				onPageSelectReceiver);

		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		super.onPause();
	}

	/**
	 * Resets the scroll listener's loading flag so that paging in the new mode is not blocked, and
	 * hides the no-news text. Showing sets the view's text from `DataStore` without submitting it.
	 * Hiding reloads the plain listing from the first page only if a search had been made,
	 * clearing both the local and the stored query.
	 */
	public void showSearchViewAndFocus(boolean isShown, boolean focus) {

		endlessScrollListener.setIsLoading(false);
		noNewsTextView.setVisibility(View.GONE);
		if (isShown) {

			isInSearchView = true;

			searchLayout.setVisibility(View.VISIBLE);
			
			if (focus) {
				searchView.setFocusable(true);
				searchView.setIconified(false);
				
				Configuration config = getResources().getConfiguration();
				// With a hardware keyboard available, focusing is enough. Otherwise the soft
				// keyboard is forced open after requesting focus.
				if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
				{
				    searchView.requestFocusFromTouch();
				}
				else {
					searchView.requestFocus();
					((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
						.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
			searchView.setQuery(DataStore.getInstance().getSearchQuery(),
					false);

		} else {

			isInSearchView = false;

			searchLayout.setVisibility(View.GONE);

			if (!lastSearchString.isEmpty()) {

				lastSearchString = "";
				newsList.clear();
				if (adsListAdapter != null) {
					adsListAdapter.notifyDataSetChanged();
				}
				
				searchView.setQuery("", false);
				DataStore.getInstance().setSearchQuery("");

				isRefreshing = true;

				listView.setRefreshing();

				isInSearchView = false;
				searchLayout.setVisibility(View.GONE);

				requestPage(EndlessScrollListener.startingPageIndex);

				onCreateCategoryHeaderView();

			}
		}
		
		setNoNewsContent();
	}

	/**
	 * First restores the subclass header, then replaces the title with the search-result string in
	 * search mode or with the read-more query text.
	 */
	private void setRelatedCategoryHeaderTitle() {
		onCreateCategoryHeaderView();
		if (isInSearchView) {
			categoryTitleTextView.setText(getString(R.string.search_result));
		} else if (!moreOnSearchString.isEmpty()) {
			categoryTitleTextView.setText(moreOnSearchString);
		}
	}
	
	/**
	 * Only sets the message text for the current mode; callers decide whether the view is visible.
	 */
	private void setNoNewsContent(){
		if (isInSearchView) {
			noNewsTextView.setText(getString(R.string.error_newslist_nonews_search));
		} else {
			noNewsTextView.setText(getString(R.string.error_newslist_nonews));
		}
	}
}
