package com.zalnodex.gan.views.util;

import android.support.v4.view.ViewPager;

/**
 *  Page change listener that requests more data when the user nears the end of the pager.
 *	Abstract because onLoadMore has to be implemented by the caller.
 */
public abstract class EndlessPageChangeListener implements ViewPager.OnPageChangeListener {
	// The viewpager instance
	private ViewPager viewPager;
	// Number of remaining pages at which more data is requested, default 2.
	private int visibleThreshold = 2;
	// The number of the current page of data you have been loaded
	private int currentPage = -1;
	// The total number of items in the dataset after the last load
	private int previousTotalItemCount = 0;
	// true if we are still waiting for the last set of data to load or page to render.
	private boolean loading = true;
	// Sets the starting page index
	private int startingPageIndex = 0;
	// The pager is needed to read the adapter's item count on every page change.
	public EndlessPageChangeListener(ViewPager pageView) {
		this.viewPager = pageView;
	}

	public EndlessPageChangeListener(ViewPager pageView, int visibleThreshold) {
		this.viewPager = pageView;
		this.visibleThreshold = visibleThreshold;
	}

	public EndlessPageChangeListener(ViewPager pageView, int visibleThreshold, int startPage) {
		this.viewPager = pageView;
		this.visibleThreshold = visibleThreshold;
		this.startingPageIndex = startPage;
		// The first completed load then advances currentPage to startPage + 1.
		this.currentPage = startPage;
	}
	// Note the position passed to this is the current page
	@Override
	public void onPageSelected(int position) {
		// If the item count shrank, the dataset was invalidated, so start over from the starting page
		if(!loading && viewPager.getAdapter().getCount() < previousTotalItemCount) {
			this.currentPage = this.startingPageIndex;
			previousTotalItemCount = viewPager.getAdapter().getCount();
			if(viewPager.getAdapter().getCount() == 0) {
				// An empty adapter re-arms loading, so the next growth counts as a finished load.
				loading = true;
			}
		}
		// If the item count grew while loading, the load has finished
		if(loading && (viewPager.getAdapter().getCount() > previousTotalItemCount)) {
			loading = false;
			previousTotalItemCount = viewPager.getAdapter().getCount();
			// With the default currentPage of -1, the first completed load makes it 0.
			currentPage++;
		}
		// i.e. if the count of pages left to consume is less than the threshold
		if(!loading && (viewPager.getAdapter().getCount() - position - 1) <= visibleThreshold) {
			// Request the next page and wait until the item count updates
			onLoadMore(currentPage + 1, viewPager.getAdapter().getCount());
			// Blocks further requests until the adapter count grows past previousTotalItemCount.
			loading = true;
		}
	}

	@Override
	public void onPageScrolled(int pageInTransition , float offset, int offsetPxls) {
	}

	@Override
	public void onPageScrollStateChanged(int status) {
	}

	// Defines the process for actually loading more data using the page offset and optional item count.
    // Note: onLoadMore is just a stub to be implemented in the usecase.
	public abstract void onLoadMore(int page, int totalItemsCount);

	/**
	 * @return the number of the current page of loaded data
	 */
	public int getCurrentPage() {
		return currentPage;
	}
}
