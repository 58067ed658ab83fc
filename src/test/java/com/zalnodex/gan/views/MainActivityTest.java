/*
 * Drives the main screen end to end under Robolectric: list pages, search, the news page,
 * landscape flipping with ad pages, the side menu, the settings categories, sharing and the rate
 * prompt. Most tests start from Screens.startConfigured and poll with await until the list holds
 * its first 20 titles, because pages arrive from background downloads. The helpers at the end
 * return a page's news only once its header matches, find side-menu rows by their text, and read
 * the data manager's current visible news. Two shadows replace the ad view's loading:
 * Drive.AdNetwork and NoFill.
 */
package com.zalnodex.gan.views;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.data.DataManager;
import com.zalnodex.gan.models.News;
import com.zalnodex.gan.views.util.DataStore;
import com.zalnodex.gan.views.util.LandscapeAdManager;
import com.zalnodex.gan.views.util.MenuOptions;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.AnalyticsServer;
import testing.Drive;

import static com.zalnodex.gan.views.Screens.newsList;
import static com.zalnodex.gan.views.Screens.shown;
import static com.zalnodex.gan.views.Screens.texts;
import static com.zalnodex.gan.views.Screens.titles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Drive.await;

/** The main screen's tests, each from the launcher with a configured profile. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Latest, MyTOMO and category pages list their own news; the end of a list loads the next page. */
    @Test
    public void pagesListTheirNewsAndLoadMoreAtTheEnd() throws Exception {
        final MainActivity main = Screens.startConfigured();
        DataManager data = TomoNewsApplication.getApplication().getDataManager();
        ViewPager pager = (ViewPager) main.findViewById(R.id.drawer_content_viewpager);
        // Two fixed pages, Latest at index 0 and MyTOMO at index 1, then one page per category and
        // one per theme.
        assertEquals(2 + data.getCategories().size() + data.getThemes().size(), pager.getAdapter().getCount());

        // Returning null keeps await polling. The list itself is returned once it exists and holds
        // 20 titles.
        final ListView latest = await(() -> newsList(main) != null && titles(newsList(main)).size() == 20 ? newsList(main) : null);
        assertTrue(texts(main.getWindow().getDecorView()).contains("LATEST NEWS"));
        for (int i = 0; i < 30; i++) latest.scrollListBy(200); // a fling to the end of the list
        // More than 20 titles means the next page was appended to the same list.
        await(() -> titles(latest).size() > 20);

        pager.setCurrentItem(1);
        List<String> saved = Arrays.asList(Screens.SAVED);
        // Each MyTOMO item must belong to one of the categories in Screens.SAVED.
        for (News news : await(() -> page(main, "MYTOMO"))) assertTrue(saved.contains(news.getCategory()));

        pager.setCurrentItem(2);
        String first = data.getCategories().get(0).getTitle();
        // Index 2 is the first category. Its header is the category title in upper case, and page
        // returns null until the header matches.
        for (News news : await(() -> page(main, first.toUpperCase()))) assertEquals(first, news.getCategory());

        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        String theme = data.getThemes().get(data.getThemes().size() - 1).getTitle();
        // The last pager index holds the last theme's page.
        await(() -> page(main, theme.toUpperCase()));
    }

    /** The action bar's search shows the matching news only, the no-news text when none match, and closing resets. */
    @Test
    public void searchShowsMatchesOnlyAndCloseResets() throws Exception {
        final MainActivity main = Screens.startConfigured();
        await(() -> newsList(main) != null && titles(newsList(main)).size() == 20);
        // The search view shows up later, so it is awaited instead of read at once.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        final SearchView search = await(() -> (SearchView) shown(main, R.id.search_view));

        search.setQuery("storm", true);
        // Waits for the results header and a non-empty list before reading the titles.
        List<String> found = await(() -> texts(main.getWindow().getDecorView()).contains("Search results") && titles(newsList(main)).size() > 0 ? titles(newsList(main)) : null);
        for (String title : found) assertTrue(title, title.toLowerCase().contains("storm"));

        search.setQuery("zebra crossing on mars", true);
        await(() -> texts(main.getWindow().getDecorView()).contains(main.getString(R.string.error_newslist_nonews_search)));

        shown(main, R.id.btn_close).performClick();
        // Closing the search brings back the 20 latest news under their header and removes the
        // search view.
        await(() -> titles(newsList(main)).size() == 20 && texts(main.getWindow().getDecorView()).contains("LATEST NEWS"));
        assertNull(shown(main, R.id.search_view));
    }

    /** A tapped item opens its news page with related news and its hat-tip page; a swipe shows the next item; back returns to the list. */
    @Test
    public void tappedNewsOpensItsPageAndSwipesToTheNext() throws Exception {
        final MainActivity main = Screens.startConfigured();
        final ListView latest = await(() -> newsList(main) != null && titles(newsList(main)).size() == 20 ? newsList(main) : null);
        List<String> listed = titles(latest);
        // Clicks position 1 using row 0's view. The news page opened must then show listed.get(0).
        latest.performItemClick(Screens.row(latest, 0), 1, latest.getItemIdAtPosition(1));

        final ListView page = await(() -> (ListView) shown(main, R.id.news_listview));
        assertTrue(main.isInNewsFragment());
        assertTrue(texts(page).contains(listed.get(0)));
        await(() -> page.getAdapter().getCount() > 1); // the news itself, then its related news
        // The hat-tip line opens the source page in a NewWebViewFragment inside the content
        // layout.
        Drive.text(page, "H/T: Carolina Coast Gazette").performClick();
        NewWebViewFragment source = await(() -> main.getSupportFragmentManager().findFragmentById(R.id.drawer_content_layout) instanceof NewWebViewFragment
                ? (NewWebViewFragment) main.getSupportFragmentManager().findFragmentById(R.id.drawer_content_layout) : null);
        assertEquals("http://gazette.news-app.example/storm", shadowOf((WebView) source.getView().findViewById(R.id.webview_webview)).getLastLoadedUrl());
        // Back leaves the source page and returns to the news page.
        main.onBackPressed();
        await(() -> shown(main, R.id.news_listview) != null);
        ((ViewPager) main.findViewById(R.id.drawer_content_viewpager)).setCurrentItem(1);
        // After the swipe to index 1 above, the second listed news must be the data manager's
        // current visible news.
        await(() -> listed.get(1).equals(TomoNewsApplication.getApplication().getDataManager().getCurrentVisibleNews().getTitle()));

        // A second back leaves the news page and returns to the list.
        main.onBackPressed();
        await(() -> !main.isInNewsFragment() && newsList(main) != null);
    }

    /** Turned to landscape, the news flip one per page, with the loaded ads as pages between them. */
    @Test
    @Config(shadows = Drive.AdNetwork.class)
    public void landscapeFlipsTheNewsPageByPageWithAdPages() throws Exception {
        final MainActivity main = Screens.startConfigured();
        List<String> listed = titles(await(() -> newsList(main) != null && titles(newsList(main)).size() == 20 ? newsList(main) : null));
        RuntimeEnvironment.setQualifiers("+land");
        // Changing the qualifiers does not reach the activity on its own, so
        // onConfigurationChanged is called with the new configuration.
        main.onConfigurationChanged(main.getResources().getConfiguration());
        await(() -> texts(main.getWindow().getDecorView()).contains(listed.get(0)));
        final ViewPager pager = (ViewPager) main.findViewById(R.id.drawer_content_viewpager);
        pager.setCurrentItem(1);
        await(() -> visibleTitle(main).equals(listed.get(1)));

        // The ad page is only looked for once three ads are loaded.
        await(() -> LandscapeAdManager.getInstance(main).getNoOfAds() == 3);
        // EXPECTED_AD_POS_1 is the pager index of the first ad page.
        int ad = LandscapeAdManager.EXPECTED_AD_POS_1;
        pager.setCurrentItem(ad);
        PublisherAdView adView = await(() -> Drive.find(main.getWindow().getDecorView(), PublisherAdView.class));
        // The ad view must sit inside an ad page's layout.
        assertEquals(R.id.news_adview_relativelayout, ((View) adView.getParent()).getId());
        pager.setCurrentItem(ad + 1);
        // News 0 to ad - 1 fill pages 0 to ad - 1 and the ad takes page ad, so page ad + 1 shows
        // listed.get(ad).
        await(() -> visibleTitle(main).equals(listed.get(ad)));

        // two pages before the end the next page is asked for
        int pages = pager.getAdapter().getCount();
        pager.setCurrentItem(pages - 3);
        // The page count grows once the next page of news has been added.
        await(() -> pager.getAdapter().getCount() > pages);
    }

    /** Turned to landscape while a search loads after a news was seen, the flip pager shows the first page of news. */
    @Test
    public void landscapeDuringASearchShowsTheFirstPage() throws Exception {
        final MainActivity main = Screens.startConfigured();
        final ListView latest = await(() -> newsList(main) != null && titles(newsList(main)).size() == 20 ? newsList(main) : null);
        List<String> listed = titles(latest);
        latest.performItemClick(Screens.row(latest, 0), 1, latest.getItemIdAtPosition(1));
        await(() -> shown(main, R.id.news_listview));
        main.onBackPressed();
        final ListView list = await(() -> newsList(main) != null && titles(newsList(main)).size() == 20 ? newsList(main) : null);
        for (int i = 0; i < 30; i++) list.scrollListBy(200);
        await(() -> titles(list).size() > 20);

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        SearchView search = await(() -> (SearchView) shown(main, R.id.search_view));
        CountDownLatch network = new CountDownLatch(1); // the search answers only once the pager is rebuilt
        // This queues a task that blocks on the latch on the serial executor. Any AsyncTask queued
        // after it, the search download included, waits until countDown.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                network.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        search.setQuery("storm", true);
        RuntimeEnvironment.setQualifiers("+land");
        main.onConfigurationChanged(main.getResources().getConfiguration());
        // The pager is rebuilt for landscape while the search is still held back.
        shadowOf(Looper.getMainLooper()).idle();
        network.countDown();
        // Once the search is released, the flip pager must show listed.get(0), the first news of
        // the first page.
        await(() -> texts(main.getWindow().getDecorView()).contains(listed.get(0)));
        DataStore.getInstance().setSearchQuery(""); // the open search is kept for the app's next lists, not the next test's
    }

    /** In a category's landscape pages, a news of a category that is not listed plays when its image is tapped. */
    @Test
    public void landscapeNewsOfAnUnlistedCategoryPlays() throws Exception {
        final MainActivity main = Screens.startConfigured();
        DataManager data = TomoNewsApplication.getApplication().getDataManager();
        News news = Screens.items(await(() -> newsList(main) != null && titles(newsList(main)).size() == 20 ? newsList(main) : null)).get(0);
        // Weather is set as the news category, which is not among the category pages used here.
        news.setCategory("Weather");
        data.setCurrentPlaylistType(MenuOptions.Type.NEWS_CATEGORY);
        data.setCurrentPlaylistCategory(data.getCategories().get(0));
        data.setCurrentVisibleNews(news);
        // The beacon count is taken before the tap so that only later beacons are searched.
        int beacons = AnalyticsServer.beacons().size();
        NewsLandscapeFragment page = NewsLandscapeFragment.newInstance(news);
        // commitNow adds the page at once, so its view exists for the click below.
        main.getSupportFragmentManager().beginTransaction().add(R.id.drawer_content_layout, page).commitNow();

        page.getView().findViewById(R.id.news_image_imageview).performClick();
        // Tapping the image puts the player inside the page's video container.
        assertEquals(R.id.news_video_container, ((View) Drive.find(page.getView(), JalvilixPlayerUI.class).getParent()).getId());
        // the view counts under the category of the pages
        String name = "\"name\":\"" + data.getCategories().get(0).getTitle() + "." + news.getTitle() + "\"";
        // Only the beacons sent after the tap are searched, for a view event that carries that
        // name.
        await(() -> AnalyticsServer.beacons().subList(beacons, AnalyticsServer.beacons().size()).stream().anyMatch(b -> b.contains("\"ns_type\":\"view\"") && b.contains(name)));
    }

    /** An unfilled landscape ad is asked for again a second later, up to three times, while the screen goes on. */
    @Test
    @Config(shadows = NoFill.class)
    public void unfilledLandscapeAdIsAskedAgainWithoutHoldingTheScreen() throws Exception {
        LandscapeAdManager ads = LandscapeAdManager.getInstance(TomoNewsApplication.getApplication());
        ads.reset();
        ads.setCurrentType(MenuOptions.Type.NEWS_LATEST);
        int requests = NoFill.requests;
        ads.preloadAdView();
        long start = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // idleFor moves the looper's clock forward. Finishing in under a real second shows that
        // the wait before asking again does not block in real time.
        assertTrue(System.currentTimeMillis() - start < 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The first request plus three more after it, each failing with no fill, gives 1 + 3 = 4.
        assertEquals(requests + 4, NoFill.requests);
    }

    /**
     * The side menu lists the sections and options; a category moves the pager, Send feedback
     * starts an e-mail to the feedback address, Settings opens its screen; back on the list leaves.
     */
    @Test
    public void sideMenuSwitchesPagesSendsFeedbackOpensSettingsAndBackLeaves() throws Exception {
        final MainActivity main = Screens.startConfigured();
        await(() -> newsList(main) != null);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Opened without animation, so the menu rows are in place at once.
        drawer.openDrawer(main.findViewById(R.id.drawer_side_layout_scrollview), false);
        List<String> menu = texts(main.findViewById(R.id.drawer_side_layout_linearlayout));
        // The list of texts is passed as the failure message.
        assertTrue(menu.toString(), menu.containsAll(Arrays.asList("Latest News", "MyTOMO", "Categories", "More", "Invite friends", "Follow us", "Rate this app", "Send feedback", "Settings", "About us")));

        // Categories opens the category rows, then SPORTS moves the pager to that category's page.
        row(main, "Categories").performClick();
        row(main, "SPORTS").performClick();
        await(() -> page(main, "SPORTS"));

        row(main, "Rate this app").performClick();
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        row(main, "About us").performClick();
        assertEquals(main.getString(R.string.aboutus_url), shadowOf(main).getNextStartedActivity().getDataString());
        row(main, "Follow us").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.followus_twitter_imageview).performClick();
        assertEquals(main.getString(R.string.followus_twitter_url), shadowOf(main).getNextStartedActivity().getDataString());
        ShadowDialog.getLatestDialog().dismiss();
        // Registers one share target, so the invite dialog's grid has Chat at position 0.
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.applicationInfo = new ApplicationInfo();
        chat.activityInfo.packageName = chat.activityInfo.applicationInfo.packageName = "org.example.chat";
        chat.activityInfo.name = "org.example.chat.Share";
        chat.nonLocalizedLabel = "Chat";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);
        row(main, "Invite friends").performClick();
        Dialog invite = ShadowDialog.getLatestDialog();
        assertTrue(texts(invite.getWindow().getDecorView()).contains(main.getString(R.string.invitefriends_dialog_title)));
        ((GridView) invite.findViewById(R.id.dialog_gridview)).performItemClick(null, 0, 0);
        assertEquals("org.example.chat.Share", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Picking a target also closes the invite dialog.
        assertFalse(invite.isShowing());

        row(main, "Send feedback").performClick();
        // Feedback goes through a chooser, and the mail intent travels inside it as EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{main.getString(R.string.feedback_email_address)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        row(main, "Settings").performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.onBackPressed();
        // Back on the list page finishes the activity.
        assertTrue(main.isFinishing());
    }

    /** All categories chosen in settings rebuild the main screen's menu and pager without MyTOMO. */
    @Test
    public void categoriesChosenInSettingsRebuildMenuAndPager() throws Exception {
        final MainActivity main = Screens.startConfigured();
        await(() -> newsList(main) != null);
        DataManager data = TomoNewsApplication.getApplication().getDataManager();
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView preferences = (ListView) settings.findViewById(android.R.id.list);
        // The second preference row opens the category list.
        preferences.performItemClick(preferences.getChildAt(1), 1, 1);
        final ListView categories = await(() -> (ListView) settings.findViewById(R.id.settings_categories_listview));
        for (int i = 0; i < categories.getCount(); i++) {
            // setSelection brings each row into view. Only visible rows have child views, so the
            // child index is offset by the first visible position.
            categories.setSelection(i);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (!data.getCategories().get(i).isSelected()) categories.getChildAt(i - categories.getFirstVisiblePosition()).performClick();
        }
        settings.findViewById(R.id.settings_categories_done_button).performClick();
        assertEquals(data.getCategories().size(), TomoNewsApplication.getApplication().getSettingsManager().getSavedCategories().size());

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // Pause and resume make the main screen check the saved categories. It finishes and starts
        // a replacement.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertTrue(main.isFinishing());
        // The replacement is built from the intent that the old screen started.
        final MainActivity rebuilt = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        await(() -> newsList(rebuilt) != null);
        // One fixed page fewer than before, because MyTOMO is dropped once every category is
        // chosen.
        assertEquals(1 + data.getCategories().size() + data.getThemes().size(), ((ViewPager) rebuilt.findViewById(R.id.drawer_content_viewpager)).getAdapter().getCount());
        assertFalse(texts(rebuilt.findViewById(R.id.drawer_side_layout_linearlayout)).contains("MyTOMO"));
    }

    /** The share buttons start Facebook's login fallback, a tweet intent, the system chooser; Comments opens the thread. */
    @Test
    public void shareButtonsAndCommentsOfANewsRow() throws Exception {
        final MainActivity main = Screens.startConfigured();
        final ListView latest = await(() -> newsList(main) != null && titles(newsList(main)).size() == 20 ? newsList(main) : null);
        News first = Screens.items(latest).get(0);
        View row = Screens.row(latest, 0);
        // The shared link is the share URL prefix followed by the news id.
        String link = main.getString(R.string.share_url) + first.getNewsID();

        row.findViewById(R.id.news_share_facebook_imagebutton).performClick();
        assertEquals("com.facebook.LoginActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        row.findViewById(R.id.news_share_twitter_imagebutton).performClick();
        String tweet = shadowOf(main).getNextStartedActivity().getData().toString();
        assertTrue(tweet, tweet.startsWith("https://twitter.com/intent/tweet") && tweet.contains("via+GAN+News"));
        row.findViewById(R.id.news_share_system_imagebutton).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The chooser wraps a send intent whose text is that link.
        assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        row.findViewById(R.id.news_comment_relativelayout).performClick();
        // Comments open a dialog fragment tagged TAG, found once it has been added.
        final Fragment comments = await(() -> main.getFragmentManager().findFragmentByTag("TAG"));
        WebView web = (WebView) ((DialogFragment) comments).getDialog().findViewById(R.id.webview_webview);
        // The thread is the shared link with the comment anchor added.
        assertEquals(link + "#disqus_thread", shadowOf(web).getLastLoadedUrl());
    }

    /** Back from a second main screen (a push opened while the app is open), a row's comments open on the first. */
    @Test
    public void rowCommentsOpenOnItsOwnScreenAfterASecondOneCloses() throws Exception {
        final MainActivity main = Screens.startConfigured();
        View row = Screens.row(await(() -> newsList(main) != null && titles(newsList(main)).size() == 20 ? newsList(main) : null), 0);
        // A second main screen starts while the first one and its row view stay alive.
        final MainActivity second = Screens.startConfigured();
        await(() -> newsList(second) != null && titles(newsList(second)).size() == 20);
        second.finish();
        shadowOf(Looper.getMainLooper()).idle();

        // The row belongs to the first screen, so its comments must open there after the second
        // screen has finished.
        row.findViewById(R.id.news_comment_relativelayout).performClick();
        await(() -> main.getFragmentManager().findFragmentByTag("TAG"));
    }

    /** After the configured days and uses the rate prompt shows; "remind me later" is saved. */
    @Test
    public void ratePromptShowsAndRemembersRemindLater() throws Exception {
        TomoNewsApplication app = TomoNewsApplication.getApplication();
        ratePrompt(Dialog.BUTTON_NEUTRAL);
        // Remind me later sets askedToRemind and pauses the prompt.
        assertTrue(app.getPreferences().getBoolean(app.getString(R.string.preferences_key_rate_askedToRemind), false));
        assertFalse(app.getSettingsManager().isRateTime());
    }

    /** "Rate it now" opens the store page and the prompt is not shown again. */
    @Test
    public void ratePromptRateNowOpensTheStoreOnce() throws Exception {
        TomoNewsApplication app = TomoNewsApplication.getApplication();
        MainActivity main = ratePrompt(Dialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(app.getPreferences().getBoolean(app.getString(R.string.preferences_key_rate_askedToRate), false));
        assertFalse(app.getSettingsManager().isRateTime());
    }

    /** Starts the app when the rate prompt is due and taps its button. */
    private static MainActivity ratePrompt(int button) throws Exception {
        TomoNewsApplication app = TomoNewsApplication.getApplication();
        // Ten days since first use, nine uses and a played video make the prompt due when the
        // screen starts.
        app.getPreferences().edit()
                .putBoolean(app.getString(R.string.preferences_key_rate_hasPlayedVideo), true)
                .putLong(app.getString(R.string.preferences_key_rate_firstUse), System.currentTimeMillis() - 10L * 24 * 3600 * 1000)
                .putInt(app.getString(R.string.preferences_key_rate_usesCount), 9).commit();
        MainActivity main = Screens.startConfigured();
        Dialog prompt = null;
        // The last AlertDialog shown is taken as the prompt.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof android.app.AlertDialog) prompt = d;
        assertTrue(texts(prompt.getWindow().getDecorView()).containsAll(Arrays.asList("Rate this app", "Rate it now", "Remind me later", "No, thanks")));
        ((android.app.AlertDialog) prompt).getButton(button).performClick();
        // Runs the work the button posted before the caller reads preferences or started
        // activities.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }

    /** The ad network with no ad to give: every request fails with no fill. */
    @Implements(PublisherAdView.class)
    public static class NoFill extends ShadowViewGroup {
        /**
         * Counts loadAd calls over the whole run, so tests compare the values before and after.
         */
        static int requests;
        @RealObject
        private PublisherAdView adView;

        @Implementation
        protected void loadAd(PublisherAdRequest request) {
            requests++;
            // The failure is posted rather than called at once, so the listener runs on a later
            // turn of the main looper.
            new Handler(Looper.getMainLooper()).post(() -> adView.getAdListener().onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
        }
    }

    /** The news of the shown list page once it has the given title and its items. */
    private static List<News> page(MainActivity main, String header) {
        ListView list = newsList(main);
        // Returns null while the list is missing, shows another header or is still empty, which
        // keeps await polling.
        return list != null && header.equals(Screens.header(list)) && !Screens.items(list).isEmpty() ? Screens.items(list) : null;
    }

    private static View row(MainActivity main, String text) {
        // The text view's parent is the clickable menu row.
        return (View) Drive.text(main.findViewById(R.id.drawer_side_layout_linearlayout), text).getParent();
    }

    private static String visibleTitle(MainActivity main) {
        News news = TomoNewsApplication.getApplication().getDataManager().getCurrentVisibleNews();
        // Returns an empty title while no news is visible yet, so equals inside await is simply
        // false.
        return news == null ? "" : news.getTitle();
    }
}
