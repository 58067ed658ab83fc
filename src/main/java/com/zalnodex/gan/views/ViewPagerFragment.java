/*
 * Shows news in a swipeable pager, choosing its adapter and its page-selection behavior once, when
 * the view is created. In landscape, or in portrait when the activity is showing news or the
 * player is active, a ViewPagerNewsAdapter pages through news items. Each selection stops the
 * previous item's fragment, records a swipe direction for analytics, then plays the newly selected
 * fragment. Otherwise a ViewPagerCategoriesAdapter pages through categories, broadcasts each
 * selection and updates the activity's menu indicator. The shared pageIndex field holds the last
 * known selected page; it drives swipe-direction detection, position restoring in onPause and
 * getCurrentPage, and auto-advance in playNext. The menu handlers either jump the category pager
 * to a computed page after a 50 ms delay or replace the news adapter with a fresh one.
 */
package com.zalnodex.gan.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.data.DataManager;
import com.zalnodex.gan.data.PlayerManager;
import com.zalnodex.gan.models.Category;
import com.zalnodex.gan.models.News;
import com.zalnodex.gan.views.adapters.ViewPagerCategoriesAdapter;
import com.zalnodex.gan.views.adapters.ViewPagerNewsAdapter;
import com.zalnodex.gan.views.util.EndlessPageChangeListener;
import com.zalnodex.gan.views.util.LandscapeAdManager;
import com.zalnodex.gan.views.util.MenuOptions;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ViewPagerFragment extends Fragment {
    
    /**
     * Tag passed to every Log.e call in this fragment.
     */
    String logtag = "ViewPagerFragment";
    /**
     * Reflective handle to Fragment's private mChildFragmentManager. It is resolved once per class
     * load and stays null when the field does not exist, in which case onDetach skips its reset.
     */
    private static final Field sChildFragmentManagerField;
    
    /**
     * Cached from DataManager in onCreate; onMenuCategorySelected uses it with themes to build one
     * flat index in which themes follow the regular categories.
     */
    private ArrayList<Category> categories;
    private ArrayList<Category> themes;
    
    private PlayerManager playerManager;
    
    private CustomViewPager viewPager;
    private FragmentPagerAdapter pageAdapter;
    /**
     * Last selected page. The news listeners compare it with the incoming position before
     * overwriting it, which is how swipe direction and the fragment to stop are found; onPause,
     * getCurrentPage and playNext also write it.
     */
    private int pageIndex;
    /**
     * Whether the player was active when the previous news page was left; the next selected page
     * uses it to switch the player back on before play().
     */
    boolean autoStart;
    private EndlessPageChangeListener endlessPageChangeListener;
    
    static {
        // Looked up once for the class rather than per instance; NoSuchFieldException is swallowed
        // so f stays null.
        Field f = null;
        try {
            f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
        } catch (NoSuchFieldException e) {
            /* ignore */
        }
        sChildFragmentManagerField = f;
    }
    
    
    
    /**
     * Caches the category lists and player manager before the view exists; autoStart starts false
     * so the first news page selected does not force the player on.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        categories = TomoNewsApplication.getApplication().getDataManager().getCategories();
        themes = TomoNewsApplication.getApplication().getDataManager().getThemes();
        playerManager = TomoNewsApplication.getApplication().getPlayerManager();
        autoStart = false;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_viewpager, container, false);
        
        // The layout must declare this view as CustomViewPager, since the cast and the same-page
        // refire flag below depend on it.
        viewPager = (CustomViewPager) v.findViewById(R.id.drawer_content_viewpager);
        
        // Orientation is read only here, so the adapter type picked now governs onResume, the menu
        // handlers and playNext until the view is created again.
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            Log.e(logtag, "is in Landscape mode start Landscape adapter");
            // The child fragment manager nests the page fragments under this fragment rather than
            // the activity.
            pageAdapter = new ViewPagerNewsAdapter(getActivity(), viewPager, getChildFragmentManager());
            
            // EndlessPageChangeListener drives paging; this subclass adds playback handoff and
            // analytics on selection and forwards load-more requests to the adapter.
            endlessPageChangeListener = new EndlessPageChangeListener(viewPager) {
                
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    
                    
                    
                    // pageIndex still holds the previous selection here; the instanceof check
                    // skips the stop and flip tracking when that page is not a
                    // NewsLandscapeFragment, and also when getFragment returns null.
                    if (((ViewPagerNewsAdapter) pageAdapter).getFragment(pageIndex) instanceof NewsLandscapeFragment) {
                        NewsLandscapeFragment oldFragment = (NewsLandscapeFragment) ((ViewPagerNewsAdapter) pageAdapter)
                                .getFragment(pageIndex);
                        if (oldFragment != null) {
                            
                            // Captured before oldFragment.stop() runs, and consumed further down
                            // to decide whether to reactivate the player for the new page.
                            autoStart = playerManager.isPlayerActive();
                            oldFragment.stop(); 
                            
                            // ANALYSIS: send FlipEvent when page selected.
                            Category category = TomoNewsApplication.getApplication().getDataManager()
                                    .getCurrentPlaylistCategory();
                            News current = TomoNewsApplication.getApplication().getDataManager()
                                    .getCurrentVisibleNews();
                            
                            // Holds a string resource id, not a count: the video label when the
                            // player is active, otherwise the gallery label (the portrait branch
                            // uses the article label instead).
                            int contentMode = 0;
                            if (playerManager.isPlayerActive()) {
                                contentMode = R.string.comScore_analytics_label_content_video;
                            } else {
                                contentMode = R.string.comScore_analytics_label_content_gallery;
                            }
                            
                            // Equal positions count as forward. For example, pageIndex 3 to
                            // position 3 logs SwipeNext, while pageIndex 4 to position 3 logs
                            // SwipePrevious.
                            if (pageIndex <= position) {
                                // Swipe Next Event
                                TomoNewsApplication
                                        .getApplication()
                                        .trackEvent(R.string.google_analytics_category_VideoPage,
                                                R.string.google_analytics_action_VideoPage_SwipeNext,
                                                playerManager.getCurrentMediaLabel());
                                trackComScoreFlipEvent(category, current, contentMode,
                                        R.string.comScore_analytics_label_flip_forward);
                            } else if (pageIndex > position) {
                                // Swipe Prev Event
                                TomoNewsApplication
                                        .getApplication()
                                        .trackEvent(R.string.google_analytics_category_VideoPage,
                                                R.string.google_analytics_action_VideoPage_SwipePrevious,
                                                playerManager.getCurrentMediaLabel());
                                trackComScoreFlipEvent(category, current, contentMode,
                                        R.string.comScore_analytics_label_flip_back);
                            }
                        } 
                    } 
                    // Updated after the direction check and before looking up the new page, so the
                    // next selection compares against this one.
                    pageIndex = position;

                    if (((ViewPagerNewsAdapter) pageAdapter).getFragment(position) instanceof NewsLandscapeFragment) {

                        NewsLandscapeFragment fragment = (NewsLandscapeFragment) ((ViewPagerNewsAdapter) pageAdapter)
                                .getFragment(position);
                        
                        if (fragment != null) {
                            Log.e(logtag, "fragment != null");
                            // Re-enables the player before play() when it was active on the page
                            // just left, so playback carries over across swipes.
                            if(autoStart){
                                TomoNewsApplication.getApplication().getPlayerManager().setPlayerActive(true);
                            }
                            fragment.play();
                        } else {
                            Log.e(logtag, "fragment == null");
                        }
                        
                    }
                    // track NGS screen view
                    ((ViewPagerNewsAdapter) pageAdapter).trackNGSArticleSelectedEvent(position);
                    // track ComScore event
                    ((ViewPagerNewsAdapter) pageAdapter).trackComScoreArticlePageView(position);
                }
                
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    ((ViewPagerNewsAdapter) pageAdapter).requestNextPage(page, totalItemsCount);
                }
                
            };
            // Goes through CustomViewPager's override, which also keeps the listener for its
            // manual same-page callback.
            viewPager.setOnPageChangeListener(endlessPageChangeListener);
            // In news mode, setting the current item to the page already shown does not re-run
            // onPageSelected, so no extra stop/play or analytics fire.
            viewPager.setShouldFireOnPageSelectedWithoutPageChanged(false);
            
        } else if (isAdded() && (((MainActivity) getActivity()).isInNewsFragment() || TomoNewsApplication.getApplication().getPlayerManager().isPlayerActive() ) ) {
            // Reached in portrait only when the fragment is added and the MainActivity reports the
            // news fragment or the player is active; isAdded is checked first so the activity cast
            // happens only while attached.
            Log.e(logtag, "Portrait mode and the news fragment is on");
            pageAdapter = new ViewPagerNewsAdapter(getActivity(), viewPager, getChildFragmentManager());
            
            endlessPageChangeListener = new EndlessPageChangeListener(viewPager) {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);

                    // Same handoff as the landscape listener, but for NewsPortraitFragment. It
                    // takes the category from the currently visible news rather than the current
                    // playlist.
                    if (((ViewPagerNewsAdapter) pageAdapter).getFragment(pageIndex) instanceof NewsPortraitFragment) {
                        NewsPortraitFragment oldFragment = (NewsPortraitFragment) ((ViewPagerNewsAdapter) pageAdapter)
                                .getFragment(pageIndex);
                        if (oldFragment != null) {
                            autoStart = playerManager.isPlayerActive();
                            oldFragment.stop();
                            
                            // ANALYSIS: send FlipEvent when page selected.
                            Category category = TomoNewsApplication.getApplication().getDataManager()
                                    .getCurrentVisibleNewsCategory();
                            News current = TomoNewsApplication.getApplication().getDataManager()
                                    .getCurrentVisibleNews();
                            
                            // Portrait reports the article label for non-video content, where
                            // landscape reports gallery.
                            int contentMode = 0;
                            if (playerManager.isPlayerActive()) {
                                contentMode = R.string.comScore_analytics_label_content_video;
                            } else {
                                contentMode = R.string.comScore_analytics_label_content_article;
                            }

                            // Equal positions again count as a forward swipe.
                            if (pageIndex <= position) {
                                // Swipe Next Event
                                
                                TomoNewsApplication
                                        .getApplication()
                                        .trackEvent(R.string.google_analytics_category_VideoPage,
                                                R.string.google_analytics_action_VideoPage_SwipeNext,
                                                playerManager.getCurrentMediaLabel());
                                trackComScoreFlipEvent(category, current, contentMode,
                                        R.string.comScore_analytics_label_flip_forward);
                            } else if (pageIndex > position) {
                                // Swipe Prev Event
                                TomoNewsApplication
                                        .getApplication()
                                        .trackEvent(R.string.google_analytics_category_VideoPage,
                                                R.string.google_analytics_action_VideoPage_SwipePrevious,
                                                playerManager.getCurrentMediaLabel());
                                trackComScoreFlipEvent(category, current, contentMode,
                                        R.string.comScore_analytics_label_flip_back);
                            }
                        } 
                    }
                    // Stored before the new page is looked up, so the next selection sees this one
                    // as the previous page.
                    pageIndex = position;
                    // Pages that are not NewsPortraitFragment are neither started nor stopped, but
                    // analytics below still fire for them.
                    if (((ViewPagerNewsAdapter) pageAdapter).getFragment(position) instanceof NewsPortraitFragment) {
                        NewsPortraitFragment fragment = (NewsPortraitFragment) ((ViewPagerNewsAdapter) pageAdapter)
                                .getFragment(position);
                        if (fragment != null) {
                            if(autoStart){
                                TomoNewsApplication.getApplication().getPlayerManager().setPlayerActive(true);
                            }
                            fragment.play();
                        }
                    }
                    // track NGS screen view
                    ((ViewPagerNewsAdapter) pageAdapter).trackNGSArticleSelectedEvent(position);
                    // track ComScore event
                    ((ViewPagerNewsAdapter) pageAdapter).trackComScoreArticlePageView(position);
                }
                
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    ((ViewPagerNewsAdapter) pageAdapter).requestNextPage(page, totalItemsCount);
                }
                
            };
            viewPager.setOnPageChangeListener(endlessPageChangeListener);
            viewPager.setShouldFireOnPageSelectedWithoutPageChanged(false);

        } else {
            
            // Neither news condition held, so the pager lists categories instead of news items.
            Log.e(logtag, "News List View"); 
            
            // The category pager gets a plain listener, not an endless one, so no load-more
            // requests are made in this mode.
            pageAdapter = new ViewPagerCategoriesAdapter(getChildFragmentManager());
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                
                // Lets the very first selection skip the ad reset; every later selection resets
                // the landscape ad panel.
                boolean isFirstSelection = true;
                
                /**
                 * This method will be invoked when a new page becomes selected.
                 * 
                 * @param position Position index of the new selected page.
                 */
                public void onPageSelected(int position) {
                    // When not added or not visible, the broadcast, the ad reset, flip tracking
                    // and the pageIndex update are skipped; the menu indicator code below still
                    // runs with the old pageIndex.
                    if (isAdded() && isVisible()) {
                        
                        // send broadcast message
                        Intent intent = new Intent();
                        // Receivers registered with LocalBroadcastManager must match this exact
                        // action string to hear category changes.
                        intent.setAction("on_page_select");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        
                        // reset the panel while the category is changed.
                        if (!isFirstSelection) {
                            LandscapeAdManager.getInstance(getActivity()).reset();
                        }
                        isFirstSelection = false;
                        
                        // ANALYSIS: Flip event when page selected.
                        Category category = TomoNewsApplication.getApplication().getDataManager()
                                .getCurrentPlaylistCategory();
                        // Comparison is strict here, unlike the news listeners. A refire for the
                        // same page (position equal to pageIndex) sends no flip event; for
                        // example, 2 to 2 logs nothing, while 2 to 3 logs a rightward swipe.
                        if (position > pageIndex) {
                            // flip forward
                            trackVideoEvent(R.string.google_analytics_category_ListingPage,
                                    R.string.google_analytics_action_ListingPage_SwipeCategoryRightward, null);
                            // Passing null news makes trackComScoreFlipEvent report the home
                            // section label in place of a title.
                            trackComScoreFlipEvent(category, null, R.string.comScore_analytics_label_content_gallery,
                                    R.string.comScore_analytics_label_flip_forward);
                            
                        } else if (position < pageIndex) {
                            // flip back
                            trackVideoEvent(R.string.google_analytics_category_ListingPage,
                                    R.string.google_analytics_action_ListingPage_SwipeCategoryLeftward, null);
                            trackComScoreFlipEvent(category, null, R.string.comScore_analytics_label_content_gallery,
                                    R.string.comScore_analytics_label_flip_back);
                            
                        }
                        
                        // set viewPager current position.
                        pageIndex = position;
                    }
                    
                    
                    
                    // Setup Menu Indicator during Page Selected
                    MenuOptions.Type type = ((ViewPagerCategoriesAdapter) pageAdapter).getTypeAt(pageIndex);
                    
                    // Both lookups use pageIndex, which equals position only when the guarded
                    // block above ran.
                    Category category = ((ViewPagerCategoriesAdapter) pageAdapter).getCategoryAt(pageIndex);
                    
                    ((MainActivity) getActivity()).updateMenuIndicator(type, category);
                    
                    // track NGS page selected
                    switch(type){
                        // My TomoNews is reported with a fixed menu id of "0", while Latest News
                        // takes its id from a playlist id resource.
                        case NEWS_MYTOMO:
                            // ANALYSIS: Report MyTomoNews
                            trackNGSPageSelectedEvent("0", getActivity().getString(R.string.menu_option_MyTomoNews));
                            break;
                        case NEWS_LATEST:
                            // ANALYSIS: Report Latest News
                            trackNGSPageSelectedEvent(getActivity().getString(R.string.movideo_api_latestnews_playlist_id),
                                    getActivity().getString(R.string.menu_option_LatestNews));
                            break;
                        case NEWS_CATEGORY:
                            // Regular categories are reported through the Category overload
                            // instead of an id and name pair.
                            trackNGSPageSelectedEvent(category);
                            break;
                        default:
                            break;
                    }
                    // track ComScore gallery page selected
                    ((ViewPagerCategoriesAdapter) pageAdapter).trackComScoreGalleryPageView(pageIndex);
                }
                
                // Required by the interface; scrolling needs no handling here.
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    
                }
                
                @Override
                public void onPageScrollStateChanged(int state) {
                    
                }
            });
            // In category mode, setting the current item to the page already shown still fires
            // onPageSelected, so onResume and the menu jumps refresh the menu indicator and
            // analytics even without a page change.
            viewPager.setShouldFireOnPageSelectedWithoutPageChanged(true);
        }
        // The adapter is attached last, after the listener and refire flag are in place.
        viewPager.setAdapter(pageAdapter);
        return v;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // resume the last view position
        DataManager dataManager = TomoNewsApplication.getApplication().getDataManager();
        // Restoring is skipped entirely when no playlist type has been recorded yet.
        if (isAdded() && dataManager.getCurrentPlaylistType() != null) {
            if (pageAdapter instanceof ViewPagerCategoriesAdapter) {
                ((ViewPagerCategoriesAdapter) pageAdapter).notifyDataSetChanged();
                // Maps the stored playlist type and category back to a pager page; the category
                // pager's refire flag makes this call fire onPageSelected even when that page is
                // already current.
                int index = ((ViewPagerCategoriesAdapter) pageAdapter).getPagerPosition(dataManager.getCurrentPlaylistType(), dataManager.getCurrentPlaylistCategory());
                viewPager.setCurrentItem(index);
                // Page 0 gets a ComScore gallery view sent directly from here.
                if(index == 0){
                    ((ViewPagerCategoriesAdapter) pageAdapter).trackComScoreGalleryPageView(index);
                }
            } else if (pageAdapter instanceof ViewPagerNewsAdapter) {
                // Refreshes the pager before searching for the visible news item so its position
                // reflects current data.
                pageAdapter.notifyDataSetChanged();
                News news = TomoNewsApplication.getApplication().getDataManager().getCurrentVisibleNews();
                if (news != null) {
                    // A negative index means the news item is not in the adapter, and the pager is
                    // left where it is.
                    int index = ((ViewPagerNewsAdapter) pageAdapter).getPositionOfNews(news.getNewsID());
                    if (index >= 0) {
                        viewPager.setCurrentItem(index);
                    }
                    // Page 0 gets an article page view sent directly from here; the news listener
                    // does not refire for a same-page set.
                    if (index == 0) {
                        ((ViewPagerNewsAdapter) pageAdapter).trackComScoreArticlePageView(index);
                    }
                }
            }
            
        }
    }
    
    /**
     * Records the visible page before pausing so getCurrentPage and playNext continue from it.
     */
    @Override
    public void onPause() {
        if (viewPager != null) {
            pageIndex = viewPager.getCurrentItem();
        }
        super.onPause();
    }
    
    /**
     * In category mode this jumps to the My TomoNews page after 50 ms on the pager's message
     * queue; in news mode it swaps in a fresh news adapter instead of jumping.
     */
    public void onMenuMyTomoNewsCategorySelected() {
        if (pageAdapter instanceof ViewPagerCategoriesAdapter) {
            viewPager.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    viewPager.setCurrentItem(((ViewPagerCategoriesAdapter) pageAdapter).getMyTomoNewsPosition());
                    
                    
                }
            }, 50);
        } else if (pageAdapter instanceof ViewPagerNewsAdapter) {
            // A new adapter instance is set even though the type is unchanged; pageIndex is not
            // reset here.
            pageAdapter = new ViewPagerNewsAdapter(getActivity(), viewPager, getChildFragmentManager());
            viewPager.setAdapter(pageAdapter);
        }
    }
    
    /**
     * Same pattern as the My TomoNews handler, with the Latest News position as the target.
     */
    public void onMenuLatestNewsCategorySelected() {
        if (pageAdapter instanceof ViewPagerCategoriesAdapter) {
            viewPager.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    viewPager.setCurrentItem(((ViewPagerCategoriesAdapter) pageAdapter).getLatestNewsPosition());
                }
            }, 50);
        } else if (pageAdapter instanceof ViewPagerNewsAdapter) {
            pageAdapter = new ViewPagerNewsAdapter(getActivity(), viewPager, getChildFragmentManager());
            viewPager.setAdapter(pageAdapter);
        }
    }

    /**
     * Same pattern, with the news-feed position as the target.
     */
    public void onMenuNewsFeedCategorySelected() {
        if (pageAdapter instanceof ViewPagerCategoriesAdapter) {
            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(((ViewPagerCategoriesAdapter) pageAdapter).getNewsFeedPosition());
                }
            }, 50);
        } else if (pageAdapter instanceof ViewPagerNewsAdapter) {
            pageAdapter = new ViewPagerNewsAdapter(getActivity(), viewPager, getChildFragmentManager());
            viewPager.setAdapter(pageAdapter);
        }
    }

    /**
     * Same pattern, with the most-viewed position as the target.
     */
    public void onMenuMostViewedCategorySelected() {
        if (pageAdapter instanceof ViewPagerCategoriesAdapter) {
            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(((ViewPagerCategoriesAdapter) pageAdapter).getMostViewedPosition());
                }
            }, 50);
        } else if (pageAdapter instanceof ViewPagerNewsAdapter) {
            pageAdapter = new ViewPagerNewsAdapter(getActivity(), viewPager, getChildFragmentManager());
            viewPager.setAdapter(pageAdapter);
        }
    }

    /**
     * category is final so the delayed Runnable can read it.
     */
    public void onMenuCategorySelected(final Category category) {
        if (pageAdapter instanceof ViewPagerCategoriesAdapter) {
            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // themes are placed after the regular categories
                    int index = categories.indexOf(category);
                    // Themes are offset by the category count. With 5 categories, a theme at
                    // themes index 2 becomes 7; a category found in neither list gives -1 + 5 = 4.
                    if (index == -1) {
                        index = themes.indexOf(category) + categories.size();
                    }

                    // The adapter converts the flat category/theme index into the actual pager
                    // page.
                    viewPager.setCurrentItem(((ViewPagerCategoriesAdapter) pageAdapter).getCategoryPagerPosition(index));
                }
                
            }, 50);
            
        } else if (pageAdapter instanceof ViewPagerNewsAdapter) {
            pageAdapter = new ViewPagerNewsAdapter(getActivity(), viewPager, getChildFragmentManager());
            viewPager.setAdapter(pageAdapter);
        }
    }
    
    /**
     * Refreshes pageIndex from the pager when the view exists; before that it returns whatever was
     * last stored.
     */
    public int getCurrentPage() {
        if (viewPager != null) {
            pageIndex = viewPager.getCurrentItem();
        }
        return pageIndex;
    }
    
    /**
     * Does nothing before the view is created.
     */
    public void setCurrentPage(int index) {
        if (viewPager != null) {
            viewPager.setCurrentItem(index);
        }
    }
    
    /**
     * Sends a Google Analytics video event.
     * 
     * @param category Google Analytics Event Category
     * @param action Google Analytics Event Action
     * @param label Label of Video
     */
    private void trackVideoEvent(int category, int action, String label) {
        // Forwards the resource ids and label unchanged to the application's tracker.
        TomoNewsApplication.getApplication().trackEvent(category, action, label);
    }
    
    /**
     * Sends nothing when category is null; when news is null the home section label replaces the
     * news title.
     */
    private void trackComScoreFlipEvent (Category category, News news, int contentType, int label) {
        if (category != null && news != null) {
            TomoNewsApplication.getApplication().trackComScoreFlipEvent(category.getTitle(), news.getTitle(), contentType, label);
        } else if (category != null) {
            TomoNewsApplication.getApplication().trackComScoreFlipEvent(category.getTitle(), getString(R.string.comScore_analytics_label_section_home), contentType, label);
        }
    }
    
    /**
     * Adds no state, so pageIndex is not kept across instance-state restore.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
    }
    
    /**
     * After the framework detach, clears the private child fragment manager field on this instance
     * so a later attach does not find the old one; any reflection exception is ignored.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (sChildFragmentManagerField != null) {
            try {
                sChildFragmentManagerField.set(this, null);
            } catch (Exception e) {
                /* ignore */
            }
        }
    }
    
    /**
     * Advances with wraparound. For example, with 10 pages, pageIndex 9 becomes 0 and 4 becomes 5.
     */
    public void playNext() {
        if (pageIndex >= viewPager.getAdapter().getCount() - 1) {
            pageIndex = 0;
        } else {
            pageIndex++;
        }
        // In landscape the adapter is always a ViewPagerNewsAdapter from onCreateView, which the
        // cast below relies on. Only one ad page is skipped, so two ads in a row leave the pager
        // on the second.
        if ( isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // skip an ad page in landscape mode
            if (((ViewPagerNewsAdapter) viewPager.getAdapter()).isAdFragment(pageIndex)) {
                if (pageIndex >= viewPager.getAdapter().getCount() - 1) {
                    pageIndex = 0;
                } else {
                    pageIndex++;
                }
            }
        }
        // Posting defers the move to a later turn of the UI loop; isAdded is checked again because
        // the fragment may detach before it runs. The two-argument setCurrentItem is not
        // overridden by CustomViewPager, so no same-page refire happens here.
        viewPager.post(new Runnable() {
            
            @Override
            public void run() {
                if (isAdded()) {
                    viewPager.setCurrentItem(pageIndex, true);
                }
            }
        });
        
    }

    /**
     * A custom view pager class that allows firing the view pager's change listener's onPageSelected()
     * method when wanted.
     *
     */
    public static class CustomViewPager extends ViewPager {
        /**
         * Tag for the debug log in setCurrentItem.
         */
        private static final String TAG = "CustomViewPager";
        /**
         * False by default, so a same-page setCurrentItem is silent until a caller enables the
         * refire.
         */
        private boolean shouldFirePageSelected = false;
        /**
         * Listener kept for the manual callback in setCurrentItem; it holds the most recent one
         * passed to setOnPageChangeListener.
         */
        private OnPageChangeListener listener;

        public CustomViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setCurrentItem(int item) {
            // Read before super changes it. If the item is unchanged and the flag is on, the
            // listener is called by hand; for example, current 2, setCurrentItem(2) calls
            // onPageSelected(2).
            int currentItemBefore = getCurrentItem();
            super.setCurrentItem(item);

            Log.d(TAG, "Set current item : " + shouldFirePageSelected);
            if (currentItemBefore == item && shouldFirePageSelected) {
                listener.onPageSelected(item);
            }
         }

        @Override
        public void setOnPageChangeListener(OnPageChangeListener listener) {
            // super keeps the pager's normal callbacks working; the local copy exists only for the
            // manual same-page call.
            super.setOnPageChangeListener(listener);
            this.listener = listener;
        }


        /**
         * Set by onCreateView: false for the news pagers and true for the category pager.
         */
        public void setShouldFireOnPageSelectedWithoutPageChanged(boolean shouldFire) {
            shouldFirePageSelected = shouldFire;
        }
    }

    /**
     * track NGS page selected event.
     * @param category
     */
    private void trackNGSPageSelectedEvent(Category category){
        // Forwards the category to the application's NGS tracker.
        TomoNewsApplication.getApplication().trackNGSOnPageSelected(category);
    }
    /**
     * track NGS page selected event.
     * @param menuId
     * @param menuName
     */
    private void trackNGSPageSelectedEvent(String menuId, String menuName){
        // Forwards the menu id and display name to the application's NGS tracker.
        TomoNewsApplication.getApplication().trackNGSOnPageSelected(menuId, menuName);
    }
}
