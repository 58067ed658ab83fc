/*
 * Feeds a ViewPager with one fragment per news item of the current playlist and, in the small
 * landscape layout, inserts ad pages at indices supplied by LandscapeAdManager. The constructor
 * either restores the playlist saved in DataManager and jumps to the last visible news, or starts
 * a fresh page-0 download for the saved type (Latest News when none). Download tasks report back
 * through onDownloadCompleted, which appends the page, saves the playlist to DataManager and
 * refreshes the pager. getNewsItem and getPositionOfNews translate between pager positions and
 * list indices by accounting for the ad pages before them. setPrimaryItem records the visible
 * news, and the tracking methods send analytics for the selected page.
 */
package com.zalnodex.gan.views.adapters;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.data.DataManager;
import com.zalnodex.gan.data.tasks.DownloadLatestNewsTask;
import com.zalnodex.gan.data.tasks.DownloadMostViewedNewsTask;
import com.zalnodex.gan.data.tasks.DownloadMyTOMONewsTask;
import com.zalnodex.gan.data.tasks.DownloadNewsFeedTask;
import com.zalnodex.gan.data.tasks.DownloadNewsTask;
import com.zalnodex.gan.data.tasks.DownloadTask;
import com.zalnodex.gan.models.Category;
import com.zalnodex.gan.models.News;
import com.zalnodex.gan.views.MainActivity;
import com.zalnodex.gan.views.NewsLandscapeAdFragment;
import com.zalnodex.gan.views.NewsLandscapeFragment;
import com.zalnodex.gan.views.NewsPortraitFragment;
import com.zalnodex.gan.views.util.LandscapeAdManager;
import com.zalnodex.gan.views.util.MenuOptions;

import java.util.ArrayList;

public class ViewPagerNewsAdapter extends FragmentPagerAdapter implements DownloadTask.DownloadListener<ArrayList<News>>
{
    private Activity context;
    private ArrayList<News> newsList;

    private ViewPager viewPager;
    /**
     * Maps a pager position to the tag of the news fragment currently instantiated there; filled
     * in instantiateItem and cleared in destroyItem, so only live news pages have entries.
     */
    private SparseArray<String> fragmentTags;
    private FragmentManager fragmentManager;

    private Category category;
    private MenuOptions.Type currentType;
    /**
     * Index of the last playlist page requested; it is saved with the playlist so paging can
     * resume from it.
     */
    private int playlistPageNumber;
    private DataManager dataManager;
    private LandscapeAdManager adManager;
    /**
     * Id of the news that was visible when the adapter was built; used to select that page again
     * after a restore or once the first downloaded page arrives.
     */
    private String initialNewsID;
    private TomoNewsApplication.LayoutStyle layoutStyle;

    public ViewPagerNewsAdapter(Activity context, ViewPager viewPager, FragmentManager fragmentManager)
    {
        super(fragmentManager);

        this.context = context;
        this.viewPager = viewPager;
        this.fragmentManager = fragmentManager;
        this.category = new Category();
        this.playlistPageNumber = 0;

        dataManager = TomoNewsApplication.getApplication().getDataManager();
        layoutStyle = TomoNewsApplication.getApplication().getLayoutStyle();
        adManager = LandscapeAdManager.getInstance(context);
        // Only the small landscape layout interleaves ad pages, so only that layout registers this
        // adapter with the ad manager.
        if (layoutStyle.equals(TomoNewsApplication.LayoutStyle.LANDSCAPE_SMALL)) adManager.setCurrentAdapter(this);
        fragmentTags = new SparseArray<String>();

        News news = dataManager.getCurrentVisibleNews();

        if (news != null) initialNewsID = news.getNewsID();

        currentType = dataManager.getCurrentPlaylistType();
        category = dataManager.getCurrentPlaylistCategory();
        newsList = dataManager.getCurrentNewsPlaylist();
        playlistPageNumber = dataManager.getCurrentPlaylistPageNumber();

        // Restoring needs all four values: a type, a non-empty list and a visible news id;
        // otherwise the playlist is rebuilt from page 0.
        if (currentType == null || newsList == null || newsList.isEmpty() || initialNewsID == null)
        {
            // A fresh download starts with an empty list, so the ad position goes back to the
            // first page.
            adManager.setCurrentPosition(0);

            if (currentType != null)
            {
                switch (currentType)
                {
                    case NEWS_LATEST:
                        displayLatestNews();
                        break;
                    case NEWS_FEED:
                        displayNewsFeed();
                        break;
                    case NEWS_MOST_VIEWED:
                        displayMostViewed();
                        break;
                    case NEWS_MYTOMO:
                        displayMyTomoNews();
                        break;
                    case NEWS_CATEGORY:
                        displayCategoryNews(category);
                        break;
                    default:
                        loadFirstMenuOption();
                }
            }
            else
            {
                loadFirstMenuOption();
            }

            // Stores type, category, list and page number at once so DataManager reflects the new
            // playlist before its first page has arrived.
            savePlaylistData(playlistPageNumber);
        }
        else
        {
            // getPositionOfNews returns 0 when the id is not found, so a restore always lands on a
            // valid page.
            viewPager.setCurrentItem(getPositionOfNews(initialNewsID));
            adManager.setCurrentPosition(getPositionOfNews(initialNewsID));
        }

        // Placed after the branch because loadFirstMenuOption may have replaced currentType.
        adManager.setCurrentType(currentType);
        if (layoutStyle.equals(TomoNewsApplication.LayoutStyle.LANDSCAPE_SMALL)) adManager.preloadAdView();
    }

    /**
     * Starts a Latest News download, updates the menu indicator (the context must be a
     * MainActivity) and sets currentType so later saves and next-page requests use Latest News.
     */
    private void loadFirstMenuOption()
    {
        displayLatestNews();
        ((MainActivity) context).updateMenuLatestNewsIndicator();
        currentType = MenuOptions.Type.NEWS_LATEST;
    }

    @Override
    public Fragment getItem(int position)
    {
        Fragment fragment;

        // Portrait layouts always get a plain news fragment; landscape layouts also report the
        // position to the ad manager, and small landscape returns an ad fragment at any of the
        // three ad indices.
        if (layoutStyle.equals(TomoNewsApplication.LayoutStyle.PORTRAIT_SMALL) ||
            layoutStyle.equals(TomoNewsApplication.LayoutStyle.PORTRAIT_LARGE))
            fragment = NewsPortraitFragment.newInstance(getNewsItem(position));
        else
        {
            adManager.setCurrentPosition(position);
            fragment =
                layoutStyle.equals(TomoNewsApplication.LayoutStyle.LANDSCAPE_SMALL)
                  && (position == adManager.getAdIndex1()
                   || position == adManager.getAdIndex2()
                   || position == adManager.getAdIndex3())
                    ? NewsLandscapeAdFragment.newInstance(currentType.name(), position)
                    : NewsLandscapeFragment.newInstance(getNewsItem(position));
        }

        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // The superclass reuses a fragment already held by the FragmentManager or otherwise calls
        // getItem; the tag is read after that, once the fragment has one.
        Object obj = super.instantiateItem(container, position);

        // Ad fragments are not recorded, so getFragment returns null for ad positions.
        if (obj instanceof NewsPortraitFragment || obj instanceof NewsLandscapeFragment)
        {
            Fragment fragment = (Fragment) obj;
            String tag = fragment.getTag();
            fragmentTags.put(position, tag);
        }
        
        return obj;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // Dropping the tag keeps getFragment from handing out a fragment the pager has released.
        fragmentTags.remove(position);
        super.destroyItem(container,  position,  object);
    }

    public Fragment getFragment(int position)
    {
        String tag = fragmentTags.get(position);

        // Even with a tag, the manager may return null if it no longer holds that fragment.
        return tag == null ? null : fragmentManager.findFragmentByTag(tag);
    }

    @Override
    public int getItemPosition(Object object)
    {
        // Returning POSITION_NONE makes every notifyDataSetChanged rebuild all pages, so pages
        // follow the list after it is cleared or extended instead of keeping stale items.
        return POSITION_NONE;
    }

    /**
     * Converts a pager position to a list index by removing the ad pages before it; an ad index of
     * -1 means that slot is absent, and the highest index is checked first so only one shift
     * applies. Example with ad indices 5 and 11 and no third ad: position 12 gives 12-2=10, and
     * position 7 gives 6.
     */
    private News getNewsItem(int position)
    {
        News news;

        if (newsList != null && !newsList.isEmpty())
        {
            if (layoutStyle.equals(TomoNewsApplication.LayoutStyle.LANDSCAPE_SMALL))
            {
                if (adManager.getAdIndex3() != -1 && position > adManager.getAdIndex3()) 
                {
                    position -= 3;
                }
                else if (adManager.getAdIndex2() != -1 && position > adManager.getAdIndex2())
                {
                    position -= 2;
                }
                else if (adManager.getAdIndex1() != -1 && position > adManager.getAdIndex1())
                {
                    position -= 1;
                }
            }

            // Out-of-range indices fall back to the first item; e.g. with 10 items, index 10
            // returns item 0.
            if (position < 0 || position > newsList.size()-1) position = 0;

            news = newsList.get(position);
        }
        else
        {
            // With no list, a blank News is returned instead of null, so callers must check its
            // id, as the tracking methods do.
            news = new News();
        }

        return news;
    }

    @Override
    public int getCount()
    {
        int pageCount;

        // An empty playlist yields no pages at all, so ads are never shown without news.
        if (newsList != null && !newsList.isEmpty())
        {
            pageCount = newsList.size();

            if (layoutStyle.equals(TomoNewsApplication.LayoutStyle.LANDSCAPE_SMALL))
            {
                pageCount += adManager.getNoOfAds();
            }
        }
        else
        {
            pageCount = 0;
        }

        return pageCount;
    }


    @Override
    public void onDownloadCompleted(ArrayList<News> data)
    {
        try
        {
            // Captured before appending: only the first page of a new playlist moves the pager to
            // initialNewsID, while later pages keep the current position.
            boolean setInitialPosition = newsList.isEmpty();

            newsList.addAll(data);

            // The playlist is saved after every appended page so DataManager always holds
            // everything loaded so far.
            savePlaylistData(playlistPageNumber);
            notifyDataSetChanged();

            if (setInitialPosition && initialNewsID != null)
            {
                viewPager.setCurrentItem(getPositionOfNews(initialNewsID));
            }
        }
        catch (Exception e)
        {}
    }

    /**
     * Copies the adapter's playlist state into DataManager; the argument also becomes the stored
     * page number.
     */
    public void savePlaylistData(int lastPagedIndexed)
    {
        playlistPageNumber = lastPagedIndexed;

        dataManager.setCurrentPlaylistType(currentType);
        dataManager.setCurrentPlaylistCategory(category);
        dataManager.setCurrentNewsPlaylist(newsList);
        dataManager.setCurrentPlaylistPageNumber(playlistPageNumber);
    }

    public void displayMyTomoNews()
    {
        // Each display method clears the list and notifies first, so the pager drops to zero pages
        // immediately, then requests page 0, whose result arrives in onDownloadCompleted.
        newsList.clear();
        notifyDataSetChanged();
        requestMyTOMONewsPage(0);
    }

    public void displayLatestNews()
    {
        newsList.clear();
        notifyDataSetChanged();
        requestLatestNewsPage(0);
    }

    public void displayNewsFeed()
    {
        newsList.clear();
        notifyDataSetChanged();
        requestNewsFeedPage(0);
    }

    public void displayMostViewed()
    {
        newsList.clear();
        notifyDataSetChanged();
        requestMostViewedPage(0);
    }

    public void displayCategoryNews(Category category)
    {
        newsList.clear();
        notifyDataSetChanged();

        // The field must be set before the request, because requestCategoryNewsPage reads it
        // rather than taking the category as a parameter.
        this.category = category;
        requestCategoryNewsPage(0);
    }

    /**
     * Records the page index, logs a load-more event with the current playlist's label and
     * downloads that page for the current type; it does nothing while currentType is null.
     */
    public void requestNextPage(int pageIndexed, int dataCount)
    {
        if (currentType != null)
        {
            playlistPageNumber = pageIndexed;

            if (currentType.equals(MenuOptions.Type.NEWS_MYTOMO))
            {
                trackLoadingMore(dataCount, context.getString(R.string.menu_option_MyTomoNews));
                requestMyTOMONewsPage(pageIndexed);
            }
            else if (currentType.equals(MenuOptions.Type.NEWS_LATEST))
            {
                trackLoadingMore(dataCount, context.getString(R.string.menu_option_LatestNews));
                requestLatestNewsPage(pageIndexed);
            }
            else if (currentType.equals(MenuOptions.Type.NEWS_FEED))
            {
                trackLoadingMore(dataCount, context.getString(R.string.menu_option_NewsFeed));
                requestNewsFeedPage(pageIndexed);
            }
            else if (currentType.equals(MenuOptions.Type.NEWS_MOST_VIEWED))
            {
                trackLoadingMore(dataCount, context.getString(R.string.menu_option_Most_Viewed));
                requestMostViewedPage(pageIndexed);
            }
            else if (currentType.equals(MenuOptions.Type.NEWS_CATEGORY))
            {
                trackLoadingMore(dataCount, category.getTitle());
                requestCategoryNewsPage(pageIndexed);
            }
        }
    }

    private void requestMyTOMONewsPage(int pageIndex)
    {
        // Each request task receives this adapter as its listener, so its result is appended by
        // onDownloadCompleted.
        DownloadMyTOMONewsTask downloadNewsTask = new DownloadMyTOMONewsTask(context, this, pageIndex);
        downloadNewsTask.execute();
    }

    private void requestLatestNewsPage(int pageIndex)
    {
        DownloadLatestNewsTask downloadNewsTask = new DownloadLatestNewsTask(context, this, pageIndex);
        downloadNewsTask.execute();
    }

    private void requestNewsFeedPage(int pageIndex)
    {
        DownloadNewsFeedTask downloadNewsTask = new DownloadNewsFeedTask(context, this, pageIndex);
        downloadNewsTask.execute();
    }

    private void requestMostViewedPage(int pageIndex)
    {
        DownloadMostViewedNewsTask downloadNewsTask = new DownloadMostViewedNewsTask(context, this, pageIndex);
        downloadNewsTask.execute();
    }

    private void requestCategoryNewsPage(int pageIndex)
    {
        DownloadNewsTask downloadNewsTask = new DownloadNewsTask(context, this, category, pageIndex);
        downloadNewsTask.execute();
    }

    private void trackLoadingMore(int dataCount, String categoryNameLabel)
    {
        int analyticsCategory;

        // Counts as a listing-page event only when the news fragment is not shown and the player
        // is inactive; otherwise it is a video-page event.
        if (!((MainActivity) context).isInNewsFragment()
         && !TomoNewsApplication.getApplication().getPlayerManager().isPlayerActive())
        {
            analyticsCategory = R.string.google_analytics_category_ListingPage;
        }
        else
        {
            analyticsCategory = R.string.google_analytics_category_VideoPage;
        }

        // Only four count windows send an event: (15,20], (35,40], (55,60] and (75,80]. For
        // example, dataCount 18 sends LoadMore40, and dataCount 30 sends nothing.
        if (dataCount > 15 && dataCount <= 20)
        {
            TomoNewsApplication.getApplication().trackEvent(
                    analyticsCategory,
                    R.string.google_analytics_action_ListingPage_LoadMore40,
                    categoryNameLabel);
        }
        else if (dataCount > 35 && dataCount <= 40)
        {
            TomoNewsApplication.getApplication().trackEvent(
                    analyticsCategory,
                    R.string.google_analytics_action_ListingPage_LoadMore60,
                    categoryNameLabel);
        }
        else if (dataCount > 55 && dataCount <= 60)
        {
            TomoNewsApplication.getApplication().trackEvent(
                    analyticsCategory,
                    R.string.google_analytics_action_ListingPage_LoadMore80,
                    categoryNameLabel);
        }
        else if (dataCount > 75 && dataCount <= 80)
        {
            TomoNewsApplication.getApplication().trackEvent(
                    analyticsCategory,
                    R.string.google_analytics_action_ListingPage_LoadMore100,
                    categoryNameLabel);
        }
    }

    public void updateVisibleStateNews(int position)
    {
        // In small landscape, pages at the fixed EXPECTED_AD_POS constants are skipped, so the
        // visible news stored in DataManager is not set from those ad slots.
        if (!layoutStyle.equals(TomoNewsApplication.LayoutStyle.LANDSCAPE_SMALL)
         || (layoutStyle.equals(TomoNewsApplication.LayoutStyle.LANDSCAPE_SMALL)
          && position != LandscapeAdManager.EXPECTED_AD_POS_1 && position != LandscapeAdManager.EXPECTED_AD_POS_2 && position != LandscapeAdManager.EXPECTED_AD_POS_3))
        {
           dataManager.setCurrentVisibleNews(getNewsItem(position));
        }
    }

    /**
     * Finds the first list index with a matching id (0 when absent or when the list is empty),
     * then, in small landscape, adds the ad pages before it. Example with ad indices 5, 11 and 17:
     * index 12 is not above 14 but is above 9, so it becomes 14, and getNewsItem(14) maps back to
     * 12. Index 4 is not above 4, so it stays 4.
     */
    public int getPositionOfNews(String newsID)
    {
        int position = 0;

        if (newsList != null && !newsList.isEmpty())
        {
            for (int i=0; i<newsList.size(); i++)
            {
                News news = newsList.get(i);

                if (news.getNewsID().equals(newsID))
                {
                    position = i;
                    break;
                }
            }
        }

        if (layoutStyle.equals(TomoNewsApplication.LayoutStyle.LANDSCAPE_SMALL))
        {
            if (adManager.getAdIndex3() != -1 && position > adManager.getAdIndex3()-3) 
            {
                position += 3;
            }
            else if (adManager.getAdIndex2() != -1 && position > adManager.getAdIndex2()-2)
            {
                position += 2;
            }
            else if (adManager.getAdIndex1() != -1 && position > adManager.getAdIndex1()-1)
            {
                position += 1;
            }
        }

        return position;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        // The pager calls this as it settles its current page, which keeps DataManager's visible
        // news in step with swiping.
        super.setPrimaryItem(container, position, object);

        updateVisibleStateNews(position);
    }

    public boolean isAdFragment(int position)
    {
        // Yields true only in the small landscape layout at one of the ad manager's three ad
        // indices.
        boolean isAdFragment =
                !layoutStyle.equals(TomoNewsApplication.LayoutStyle.PORTRAIT_SMALL)
             && !layoutStyle.equals(TomoNewsApplication.LayoutStyle.PORTRAIT_LARGE)
             && layoutStyle.equals(TomoNewsApplication.LayoutStyle.LANDSCAPE_SMALL)
             && (position == adManager.getAdIndex1() ||
                 position == adManager.getAdIndex2() ||
                 position == adManager.getAdIndex3());

        return isAdFragment;
    }

    @Override
    public long getItemId(int position)
    {
        // FragmentPagerAdapter tags and reuses fragments by item id, so news pages use their
        // numeric news id and stay tied to the same fragment as the list changes; ad pages use
        // their position.
        long itemId;

        if (isAdFragment(position))
        {
            itemId = position;
        }
        else
        {
            News news = getNewsItem(position);

            try
            {
                // A non-numeric or missing id throws here and falls through to a synthetic id.
                itemId = Long.valueOf(news.getNewsID());
            }
            catch (Exception e)
            {
                int categoryID;

                switch (currentType)
                {
                    case NEWS_FEED:
                        categoryID = 97;
                        break;
                    case NEWS_MOST_VIEWED:
                        categoryID = 96;
                        break;
                    case NEWS_MYTOMO:
                        categoryID = 98;
                        break;
                    case NEWS_CATEGORY:
                        categoryID = category.getPriority();
                        break;
                    default:
                        categoryID = 99;
                }

                // use the categoryId to add prefix to the position so that
                // the objectId doesnt intersect across categories
                itemId = categoryID*1000 + position;
            }
        }

        return itemId;
    }

    public void trackNGSArticleSelectedEvent(int pageIndexed)
    {
        // Only pages with a non-empty news id that are not ad pages are reported.
        News news = getNewsItem(pageIndexed);

        if (news != null
         && news.getNewsID() != null && !news.getNewsID().isEmpty()
         && !isAdFragment(pageIndexed))
        {
            // The category is looked up by the news item's own category title, not by the
            // playlist's category.
            Category newsCategory = dataManager.getCategoryByTitle(news.getCategory());

            switch (currentType)
            {
                case NEWS_LATEST:
                    TomoNewsApplication.getApplication().trackNGSOnNewsSelected(
                            context.getString(R.string.movideo_api_latestnews_playlist_id),
                            context.getString(R.string.menu_option_LatestNews),
                            newsCategory,
                            news);
                    break;
                case NEWS_MYTOMO:
                    TomoNewsApplication.getApplication().trackNGSOnNewsSelected(
                            "0",
                            context.getString(R.string.menu_option_MyTomoNews),
                            newsCategory,
                            news);
                    break;
                case NEWS_CATEGORY:
                    TomoNewsApplication.getApplication().trackNGSOnNewsSelected(
                            category,
                            news);
                    break;
                // Feed and Most Viewed playlists send no event.
                case NEWS_FEED:
                case NEWS_MOST_VIEWED:
                default:
                    break;
            }
        }
    }

    public void trackComScoreArticlePageView(int pageIndexed)
    {
        News news = getNewsItem(pageIndexed);
        // The label defaults to the home section, becomes the ad label on ad pages, and becomes
        // the news title when the item has an id.
        String newsTitle = context.getString(R.string.comScore_analytics_label_section_home);

        if (isAdFragment(pageIndexed))
        {
            newsTitle = context.getString(R.string.comScore_analytics_label_section_ad);
        }
        else if (news != null
              && news.getNewsID()!= null && !news.getNewsID().isEmpty())
        {
            newsTitle = news.getTitle();
        }

        int contentType = R.string.comScore_analytics_label_content_article;

        // Content is reported as video whenever the player is active, and as an article otherwise.
        if (TomoNewsApplication.getApplication().getPlayerManager().isPlayerActive())
        {
            contentType = R.string.comScore_analytics_label_content_video;
        }

        switch (currentType)
        {
            case NEWS_LATEST:
                TomoNewsApplication.getApplication().trackComScoreView(
                        R.string.menu_option_LatestNews,
                        newsTitle,
                        contentType);
                break;
            case NEWS_MYTOMO:
                TomoNewsApplication.getApplication().trackComScoreView(
                        R.string.menu_option_MyTomoNews,
                        newsTitle,
                        contentType);
                break;
            case NEWS_CATEGORY:
                TomoNewsApplication.getApplication().trackComScoreView(
                        category.getTitle(),
                        newsTitle,
                        contentType);
                break;
            // As with the NGS tracking, Feed and Most Viewed playlists send no page view.
            case NEWS_FEED:
            case NEWS_MOST_VIEWED:
            default:
                break;
        }
    }
}
