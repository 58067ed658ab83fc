/*
 * Creates and holds the app's managers and is where its analytics are sent from. onCreate stores
 * the instance in the static field that getApplication returns, sets up comScore and the NGS
 * logging helper, builds the managers in a fixed order and then reports app start. The tracking
 * methods turn app models into each service's labels: Google Analytics events and screens through
 * a lazily made tracker, comScore views and clip labels, and NGS page, article and video logs. It
 * also offers toasts from any thread, the layout style and the crash reporting switch.
 */
package com.zalnodex.gan;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.comscore.analytics.comScore;
import com.comscore.streaming.StreamSense;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lorbebex.logging.NgsLoggingHelper;
import com.zalnodex.gan.data.DataManager;
import com.zalnodex.gan.data.ImageManager;
import com.zalnodex.gan.data.PlayerManager;
import com.zalnodex.gan.data.SettingsManager;
import com.zalnodex.gan.models.Category;
import com.zalnodex.gan.models.News;
import com.zalnodex.gan.views.util.MenuOptions;

import java.util.HashMap;

/**
 * The application: holds the managers and sends the app's analytics (Google Analytics, comScore,
 * NGS logging).
 */
public class TomoNewsApplication extends Application {

	public enum LayoutStyle {
		PORTRAIT_SMALL, PORTRAIT_LARGE, LANDSCAPE_SMALL, LANDSCAPE_LARGE
	}

	/**
	 * Set in onCreate; getApplication returns null before that.
	 */
	private static TomoNewsApplication application;

	/**
	 * comScore streaming analytics of the video player.
	 */
	public static StreamSense _streamSense;

	private SettingsManager settingsManager;
	private DataManager dataManager;
	private PlayerManager playerManager;
	private ImageManager imageManager;

	private Tracker tracker;
	private NgsLoggingHelper ngsLoggingHelper;

	public static TomoNewsApplication getApplication() {
		return application;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the managers are built, so getApplication already returns this instance while
		// they are constructed.
		application = this;

		comScore.setCustomerC2(getString(R.string.comScore_customerC2));
		_streamSense = new StreamSense();

		ngsLoggingHelper = NgsLoggingHelper.getInstance(this);
		ngsLoggingHelper.getSettings().setAppName(getString(R.string.app_name));

		// DataManager reads the watched videos through the settings manager, so that one comes
		// first.
		settingsManager = new SettingsManager(this);
		dataManager = new DataManager(this);
		playerManager = new PlayerManager(this);
		imageManager = new ImageManager(this);

		// Called only after every manager exists.
		ngsLoggingHelper.onAppStart();
	}

	public SettingsManager getSettingsManager() {
		return settingsManager;
	}

	public DataManager getDataManager() {
		return dataManager;
	}

	public PlayerManager getPlayerManager() {
		return playerManager;
	}

	public ImageManager getImageManager() {
		return imageManager;
	}

	public SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * Can be called from any thread; the toast is shown on the UI thread.
	 */
	public void displayMessage(final String message, final int duration) {
		// Always posts to the main looper, even from the main thread, so the toast shows after the
		// current message is handled.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(TomoNewsApplication.this, message, duration).show();
			}
		});
	}

	public LayoutStyle getLayoutStyle() {
		Configuration configuration = getResources().getConfiguration();
		// Size values are ordered, so extra large screens count as large too.
		boolean large = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		// Every orientation other than landscape, including an undefined one, maps to a portrait
		// style.
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return large ? LayoutStyle.LANDSCAPE_LARGE : LayoutStyle.LANDSCAPE_SMALL;
		}
		return large ? LayoutStyle.PORTRAIT_LARGE : LayoutStyle.PORTRAIT_SMALL;
	}

	/**
	 * Crashes are reported from release (not debuggable) builds only.
	 */
	public boolean isCrashReportingEnabled() {
		// Debug builds carry FLAG_DEBUGGABLE, which turns reporting off.
		return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
	}

	// Google Analytics

	public synchronized Tracker getDefaultTracker() {
		// Synchronized, so two threads calling at first use still create just one tracker.
		if (tracker == null) {
			tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
		}
		return tracker;
	}

	public void trackEvent(int category, int action, String label) {
		// category and action are string resource ids resolved here; the label is sent as given.
		getDefaultTracker().send(new HitBuilders.EventBuilder()
				.setCategory(getString(category))
				.setAction(getString(action))
				.setLabel(label)
				.build());
	}

	public void trackScreen(String screenName) {
		Tracker screenTracker = getDefaultTracker();
		// The screen name stays set on the shared tracker, so later hits from it carry it as well.
		screenTracker.setScreenName(screenName);
		screenTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	// comScore; a content type of 0 means none

	public void trackComScoreView(int section, String title, int contentType) {
		// section is a string resource id.
		trackComScoreView(getString(section), title, contentType);
	}

	public void trackComScoreView(String section, String title, int contentType) {
		comScore.view(comScoreLabels(section, title, contentType));
	}

	public void trackComScoreFlipEvent(String section, String title, int contentType, int flip) {
		HashMap<String, String> labels = comScoreLabels(section, title, contentType);
		// flip is a string resource id, resolved into the label value.
		labels.put("flip", getString(flip));
		comScore.hidden(labels);
	}

	public void trackComScoreStreamSenseSetClip(News news) {
		HashMap<String, String> labels = new HashMap<String, String>();
		labels.put("ns_st_ci", news.getNewsID());
		labels.put("ns_st_ep", news.getTitle());
		labels.put("ns_st_ge", news.getCategory());
		// Seconds become whole milliseconds, truncated: 83.6 gives "83600", 12.3456 gives "12345".
		labels.put("ns_st_cl", String.valueOf((long) (news.getDuration() * 1000)));
		_streamSense.setClip(labels);
	}

	private HashMap<String, String> comScoreLabels(String section, String title, int contentType) {
		HashMap<String, String> labels = new HashMap<String, String>();
		// Section "Sports" and title "Match" give "Sports.Match"; a null title gives just
		// "Sports", and the title label is then null.
		labels.put("name", title == null ? section : section + "." + title);
		labels.put("section", section);
		labels.put("title", title);
		// A content type of 0 leaves the content_type label out.
		if (contentType != 0) {
			labels.put("content_type", getString(contentType));
		}
		return labels;
	}

	// NGS logging

	public void trackNGSOnActivityResume() {
		ngsLoggingHelper.onResume();
	}

	public void trackNGSOnActivityPause() {
		ngsLoggingHelper.onPause();
	}

	public void trackNGSOnPageSelected(String menuId, String menuName) {
		ngsLoggingHelper.logPage(menuId, menuName);
	}

	public void trackNGSOnPageSelected(Category category) {
		ngsLoggingHelper.logPage(category.getCategoryID(), category.getTitle());
	}

	public void trackNGSOnPageSelected(MenuOptions.Option menuOption) {
		ngsLoggingHelper.logPage(String.valueOf(menuOption.menuId), getString(menuOption.stringResource));
	}

	/**
	 * The news category may be null (a title no longer among the loaded categories).
	 */
	public void trackNGSOnNewsSelected(String menuId, String menuName, Category newsCategory, News news) {
		ngsLoggingHelper.logArticle(menuId, menuName,
				newsCategory == null ? null : newsCategory.getCategoryID(),
				newsCategory == null ? null : newsCategory.getTitle(),
				news.getNewsID(), news.getTitle());
	}

	public void trackNGSOnNewsSelected(Category category, News news) {
		// The category serves both as the menu and as the news category.
		trackNGSOnNewsSelected(category.getCategoryID(), category.getTitle(), category, news);
	}

	/**
	 * The menu is the current playlist's: Latest, MyTOMO, or else the category itself.
	 */
	public void trackNGSVideoProgress(Category category, News news, int totalSec, int percent) {
		String categoryId = category == null ? null : category.getCategoryID();
		String categoryName = category == null ? null : category.getTitle();
		String menuId = categoryId;
		String menuName = categoryName;
		// Playlists other than Latest and MyTOMO keep the category as the menu.
		switch (dataManager.getCurrentPlaylistType()) {
			case NEWS_LATEST:
				menuId = getString(R.string.movideo_api_latestnews_playlist_id);
				menuName = getString(R.string.menu_option_LatestNews);
				break;
			case NEWS_MYTOMO:
				// MyTOMO is logged with the fixed menu id "0".
				menuId = "0";
				menuName = getString(R.string.menu_option_MyTomoNews);
				break;
			default:
				break;
		}
		// The news id and title are passed twice, filling two separate pairs of logVideo
		// parameters.
		ngsLoggingHelper.logVideo(menuId, menuName, categoryId, categoryName,
				news.getNewsID(), news.getTitle(), news.getNewsID(), news.getTitle(), totalSec, percent);
	}
}
