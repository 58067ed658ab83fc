package com.zalnodex.gan.views.util;

import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Scroll listener that requests the next page of data when the user nears the end of a list.
 * Abstract because onLoadMore has to be implemented by the caller. The list counterpart of
 * EndlessPageChangeListener.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
	// Page index of the first request; callers pass it when they load or reload the first page
	public static final int startingPageIndex = 0;
	// Number of items left below the visible ones at which more data is requested
	private int visibleThreshold = 5;
	// The page of data last loaded; the first completed load makes it startingPageIndex
	private int currentPage = startingPageIndex - 1;
	// The number of data items in the list after the last load
	private int previousTotalItemCount = 0;
	// true while waiting for a page to arrive
	private boolean loading = true;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Header and footer rows (pull-to-refresh, a news page's own news) are not data
		int itemCount = totalItemCount;
		if (view instanceof ListView) {
			itemCount -= ((ListView) view).getHeaderViewsCount() + ((ListView) view).getFooterViewsCount();
		}
		// If the item count shrank, the list was cleared for a reload of the first page
		if (itemCount < previousTotalItemCount) {
			currentPage = startingPageIndex - 1;
			previousTotalItemCount = itemCount;
			loading = true;
		}
		// If the item count grew, a page has arrived (the list's own first page or a requested one)
		if (itemCount > previousTotalItemCount) {
			loading = false;
			previousTotalItemCount = itemCount;
			currentPage++;
		}
		// Near the end of a list that has a page: request the next one and wait until the count grows
		if (!loading && currentPage >= startingPageIndex && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
			onLoadMore(currentPage + 1, totalItemCount);
			loading = true;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	// Loads the given page; totalItemsCount is the number of items the list holds now.
	public abstract void onLoadMore(int page, int totalItemsCount);

	/**
	 * @return the number of the current page of loaded data
	 */
	public int getCurrentPage() {
		return currentPage;
	}

	public void setIsLoading(boolean isLoading) {
		this.loading = isLoading;
	}
}
