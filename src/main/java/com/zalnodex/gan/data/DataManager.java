/*
 * Holds the in-memory browsing state: the category and theme lists, the selected playlist (a menu
 * type plus a category), the loaded news items and their page number, the item on screen, and the
 * set of watched video IDs. Changing the playlist type or category drops the loaded items and the
 * visible item, so news from the old selection is not shown under the new one. Type, category and
 * visible-item changes are also written to BugSense crash extra data. Categories can be kept as
 * raw XML in shared preferences and parsed back with XmlParser, while watched IDs go through the
 * application's settings manager.
 */
package com.zalnodex.gan.data;

import android.content.SharedPreferences;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.models.Category;
import com.zalnodex.gan.models.News;
import com.zalnodex.gan.net.XmlParser;
import com.zalnodex.gan.views.util.MenuOptions;

import java.util.ArrayList;
import java.util.Set;

public class DataManager {

    private TomoNewsApplication application;

    private ArrayList<Category> categories;
    private ArrayList<Category> themes;

    private MenuOptions.Type currentPlaylistType;
    private Category currentPlaylistCategory;

    /**
     * Starts at 0. setCurrentPlaylistCategory, resetCurrentState and resetCurrentPlaylist set it
     * back to 0, but setCurrentPlaylistType leaves it unchanged.
     */
    private int currentPlaylistPageNumber;

    private News currentVisibleNews;

    private ArrayList<News> currentNewsPlaylist;

    /**
     * Replaced as a whole by readWatchedVideosFromPreferences, and written back only when
     * saveWatchedVideosToPreferences is called.
     */
    private Set<String> watchedVideos;

    private boolean refreshRequired;

    public DataManager(TomoNewsApplication application){

        categories = new ArrayList<Category>();
        themes = new ArrayList<Category>();

        currentPlaylistType = MenuOptions.Type.NEWS_LATEST;
        currentPlaylistCategory = new Category();

        currentNewsPlaylist = new ArrayList<News>();

        currentPlaylistPageNumber = 0;

        this.application = application;
        this.refreshRequired = false;

        // Must run after the application field is assigned, because it reaches the settings
        // manager through that field.
        readWatchedVideosFromPreferences();

        BugSenseHandler.addCrashExtraData("currentPlaylistType", currentPlaylistType.toString());
        BugSenseHandler.addCrashExtraData("currentPlaylistCategory", currentPlaylistCategory.getTitle());
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
        // Assigns the type directly rather than through setCurrentPlaylistType, so the loaded
        // playlist and visible item are kept while the type returns to NEWS_LATEST.
        this.setInitialPlaylistType();
        BugSenseHandler.addCrashExtraData("currentPlaylistType", currentPlaylistType.toString());
    }

    public ArrayList<Category> getThemes() {
        return themes;
    }

    public void setThemes(ArrayList<Category> themes) {
        this.themes = themes;
        BugSenseHandler.addCrashExtraData("currentPlaylistType", currentPlaylistType.toString());
    }

    public void saveLastRetrievedCategories(String categoriesXml){
        SharedPreferences pref = this.application.getPreferences();
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putString(this.application.getString(R.string.preferences_key_data_categories),categoriesXml);
        // commit writes synchronously and returns only after the value is stored.
        prefEditor.commit();

    }

    /**
     * Returns an empty list when no XML is stored. If XmlParser throws, it shows the connection
     * error message and also returns the empty list.
     */
    public ArrayList<Category> readLastRetrievedCategories(){

        ArrayList<Category> cats = new ArrayList<Category>();

        SharedPreferences pref = this.application.getPreferences();
        String categoriesXml = pref.getString(this.application.getString(R.string.preferences_key_data_categories),"");
        if(!categoriesXml.isEmpty()){
            try {
                XmlParser xmlParser = new XmlParser(this.application,categoriesXml);
                cats = xmlParser.getCategories();

            } catch (Exception e) {
                this.application.displayMessage(this.application.getString(R.string.error_connect_movideo_JSONException), Toast.LENGTH_LONG);
            }
        }
        return cats;
    }

    public void setInitialPlaylistType() {
        currentPlaylistType = MenuOptions.Type.NEWS_LATEST;
    }

    /**
     * Linear, case-insensitive match on title. The first match wins, and null is returned when
     * none matches.
     */
    public Category getCategoryByTitle(String title) {
        for (Category category : this.categories) {
            if (category.getTitle().equalsIgnoreCase(title)) {
                return category;
            }
        }
        return null;
    }

    /**
     * Matches IDs case-insensitively, unlike isInCategories. Returns the title of the first match,
     * or null.
     */
    public String getCategoryTitleByID(String id) {
        for (Category category : this.categories) {
            if (category.getCategoryID().equalsIgnoreCase(id)) {
                return category.getTitle();
            }
        }
        return null;
    }

    public Category getCurrentVisibleNewsCategory() {
        // Requires a visible news item, otherwise this throws NullPointerException. It resolves
        // the news item's category string against category titles, so it yields null when no title
        // matches.
        return getCategoryByTitle(currentVisibleNews.getCategory());
    }

    public MenuOptions.Type getCurrentPlaylistType(){
        return currentPlaylistType;
    }

    /**
     * Full reset to a fresh NEWS_LATEST selection with an empty category, no items, page 0 and no
     * visible item. The crash extra data is refreshed to match.
     */
    public void resetCurrentState() {
        this.currentPlaylistType = MenuOptions.Type.NEWS_LATEST;
        this.currentPlaylistCategory = new Category();
        this.currentNewsPlaylist = new ArrayList<News>();
        this.currentPlaylistPageNumber = 0;

        this.currentVisibleNews = null;

        BugSenseHandler.addCrashExtraData("currentPlaylistType", currentPlaylistType.toString());
        BugSenseHandler.addCrashExtraData("currentPlaylistCategory", currentPlaylistCategory.getTitle());
        BugSenseHandler.removeCrashExtraData("currentVisibleNews");
    }

    /**
     * Clears the loaded items and the visible item but keeps the selection while it is still
     * valid.
     */
    public void resetCurrentPlaylist() {
        this.currentNewsPlaylist = new ArrayList<News>();
        this.currentPlaylistPageNumber = 0;

        this.currentVisibleNews = null;

        // Only category-based playlists are checked. For example, if the type is a category type
        // and the category's ID is missing from the refreshed categories, the selection falls back
        // to NEWS_LATEST with an empty category. A NEWS_LATEST selection keeps its category even
        // if that category is missing.
        if(!(this.currentPlaylistType == MenuOptions.Type.NEWS_MYTOMO
                || this.currentPlaylistType == MenuOptions.Type.NEWS_LATEST
                || this.currentPlaylistType == MenuOptions.Type.NEWS_MOST_VIEWED)
                && !isInCategories(currentPlaylistCategory)){
            this.currentPlaylistType = MenuOptions.Type.NEWS_LATEST;
            this.currentPlaylistCategory = new Category();
        }
    }

    /**
     * Compares IDs case-sensitively with equals. A category with a null ID is never reported as
     * present.
     */
    public boolean isInCategories(Category category) {
        boolean isInCategories = false;
        for (Category categoryItem : this.categories) {
            if ((category.getCategoryID() != null) && (categoryItem.getCategoryID().equals(category.getCategoryID()))) {
                isInCategories = true;
                break;
            }
        }
        return isInCategories;
    }

    public void setCurrentPlaylistType(MenuOptions.Type playlistType){
        setCurrentPlaylistType(playlistType,false);
    }

    /**
     * The list and visible item are cleared only on an actual type change or when forceRefresh is
     * true. Re-selecting the same type without the flag keeps the loaded items.
     */
    public void setCurrentPlaylistType(MenuOptions.Type playlistType, boolean forceRefresh) {
        if (!currentPlaylistType.equals(playlistType) || forceRefresh) {
            currentNewsPlaylist = new ArrayList<News>();
            currentVisibleNews = null;
            BugSenseHandler.removeCrashExtraData("currentVisibleNews");
        }
        this.currentPlaylistType = playlistType;
        BugSenseHandler.addCrashExtraData("currentPlaylistType", currentPlaylistType.toString());
    }

    public Category getCurrentPlaylistCategory() {
        return currentPlaylistCategory;
    }

    public void setCurrentPlaylistCategory(Category playlistCategory) {
        // Clearing depends on Category.equals. If the current category is null, nothing is cleared
        // before the new one is stored.
        if ((this.currentPlaylistCategory != null) && (!this.currentPlaylistCategory.equals(playlistCategory))) {
            this.currentNewsPlaylist = new ArrayList<News>();
            this.currentPlaylistPageNumber = 0;

            this.currentVisibleNews = null;
            BugSenseHandler.removeCrashExtraData("currentVisibleNews");
        }

        this.currentPlaylistCategory = playlistCategory;
        // Removed before re-adding, so a null category leaves no stale title in the crash data.
        BugSenseHandler.removeCrashExtraData("currentPlaylistCategory");
        if (currentPlaylistCategory != null) {
            BugSenseHandler.addCrashExtraData("currentPlaylistCategory", currentPlaylistCategory.getTitle());
        }
    }

    public ArrayList<News> getCurrentNewsPlaylist() {
        return currentNewsPlaylist;
    }

    public void setCurrentNewsPlaylist(ArrayList<News> newsPlaylist) {
        this.currentNewsPlaylist = newsPlaylist;
    }

    public int getCurrentPlaylistPageNumber() {
        return currentPlaylistPageNumber;
    }

    public void setCurrentPlaylistPageNumber(int playlistPageNumber) {
        this.currentPlaylistPageNumber = playlistPageNumber;
    }

    public News getCurrentVisibleNews() {
        return currentVisibleNews;
    }

    public void setCurrentVisibleNews(News currentVisibleNews) {
        this.currentVisibleNews = currentVisibleNews;

        BugSenseHandler.removeCrashExtraData("currentVisibleNews");
        if (this.currentVisibleNews != null) {
            BugSenseHandler.addCrashExtraData("currentVisibleNews", currentVisibleNews.getNewsID());
        }

    }


    /**
     * A null item is ignored. When the set is empty, the has-played flag is saved before the first
     * ID is added. Repeated IDs have no effect, because watchedVideos is a Set.
     */
    public void registerWatchedVideo(News news) {

        if (news != null) {
            if (watchedVideos.isEmpty())
                application.getSettingsManager().saveHasPlayedVideoInPreferences();
            watchedVideos.add(news.getNewsID());
        }
    }

    public boolean isWatchedVideo(News news) {
        // Unlike registerWatchedVideo, this does not guard against a null news item.
        return watchedVideos.contains(news.getNewsID());
    }

    public void readWatchedVideosFromPreferences() {
        watchedVideos = application.getSettingsManager().readWatchedVideosFromPreferences();
    }

    public void saveWatchedVideosToPreferences() {
        application.getSettingsManager().saveWatchedVideosToPreferences(watchedVideos);
    }

    public boolean isRefreshRequired() {
        return refreshRequired;
    }

    public void setRefreshRequired(boolean refreshRequired) {
        this.refreshRequired = refreshRequired;
    }
}
