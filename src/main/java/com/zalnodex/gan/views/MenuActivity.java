/*
 * Base screen for activities that host a side navigation drawer, together with the share, follow,
 * invite, feedback and rating actions reached from it. onCreate and createScreen build the layout
 * and drawer, and the MenuViewAdapter fills the drawer and calls back into the onMenu* methods,
 * which switch the DataManager's current playlist type and close the drawer. onResume restarts the
 * activity when the menu's language no longer matches the selected language or the data manager
 * asks for a refresh. Each share method records the news item and analytics source in fields, so
 * that onActivityResult and the Facebook callbacks can log a success event later. Subclasses
 * supply trackMenuOpenEvent, which runs whenever the drawer opens.
 */
package com.zalnodex.gan.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.bugsense.trace.BugSenseHandler;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.data.DataManager;
import com.zalnodex.gan.models.Category;
import com.zalnodex.gan.models.News;
import com.zalnodex.gan.models.Settings;
import com.zalnodex.gan.views.adapters.IconDialogAdapter;
import com.zalnodex.gan.views.adapters.MenuViewAdapter;
import com.zalnodex.gan.views.util.LandscapeAdManager;
import com.zalnodex.gan.views.util.MenuOptions;
import com.zalnodex.gan.views.util.Utils;
import com.urbanairship.richpush.RichPushManager;
import com.urbanairship.richpush.RichPushMessage;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class MenuActivity extends AppCompatActivity implements MenuViewAdapter.MenuSelectionListener {

	/**
	 * Application-wide data manager, taken from the application object in onCreate. It holds the
	 * current playlist type and category that the drawer highlights, and subclasses read it too.
	 */
	protected DataManager dataManager;

	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle actionBarDrawerToggle;
	/**
	 * The scroll view is the drawer itself: every openDrawer, closeDrawer and isDrawerOpen call
	 * passes this view, while the inner linear layout only receives the rows built by the adapter.
	 */
	private ScrollView drawerMenuFrame;
	private LinearLayout drawerMenuContainer;
	private MenuViewAdapter menuViewAdapter;

	/**
	 * Facebook lifecycle helper. onCreate creates it, and every later lifecycle callback forwards
	 * to it, so those callbacks rely on onCreate having finished first.
	 */
	private UiLifecycleHelper uiHelper;

	/**
	 * Request codes passed to startActivityForResult, so onActivityResult can tell a Twitter share
	 * result from a system chooser share result.
	 */
	private static final int SHARE_TWITTER_REQUEST_ID = 301;
	private static final int SHARE_SYSTEM_REQUEST_ID = 302;

	/**
	 * Target and analytics source of the most recent share. Each share method overwrites both at
	 * its start, and the result callbacks read them later, so a result is always logged against
	 * the latest attempt.
	 */
	private News lastShareAttemptNews;
	private int lastShareAttemptSource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init bugsense
		if (TomoNewsApplication.getApplication().isCrashReportingEnabled()) {
			BugSenseHandler.initAndStartSession(this, getString(R.string.bugsense_apikey));
		}
		// Settings are initialised and dataManager is assigned before createScreen, because
		// createScreen reads the current playlist from dataManager.
		TomoNewsApplication.getApplication().getSettingsManager().iniSettings();
		dataManager = TomoNewsApplication.getApplication().getDataManager();

		// The logo replaces the title, and home-as-up is enabled so the drawer toggle's indicator
		// shows; taps on it arrive in onOptionsItemSelected.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setLogo(R.drawable.img_logo_actionbar);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		createScreen();
		// The helper is created with a null status callback, so Facebook session changes are
		// handled only through the callbacks passed in each share call.
		this.uiHelper = new UiLifecycleHelper(this, null);
		this.uiHelper.onCreate(savedInstanceState);
	}

	/**
	 * Rebuilds the whole layout. Both onCreate and onConfigurationChanged call it, so the drawer,
	 * its toggle and the menu adapter are created anew each time and the earlier instances are
	 * replaced.
	 */
	private void createScreen() {
		// Landscape runs fullscreen with the action bar hidden, and portrait shows both. The
		// window flag is set before setContentView, and the bar is shown or hidden after it.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		setContentView(R.layout.activity_main);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getSupportActionBar().hide();
		}else{
			getSupportActionBar().show();
		}

		// setup drawer container
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerMenuFrame = (ScrollView) findViewById(R.id.drawer_side_layout_scrollview);
		drawerMenuContainer = (LinearLayout) findViewById(R.id.drawer_side_layout_linearlayout);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		// On open, the subclass tracking hook runs before invalidateOptionsMenu. Both open and
		// close invalidate the options menu so it is rebuilt for the new drawer state.
		actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				trackMenuOpenEvent();
				invalidateOptionsMenu();
			}
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				invalidateOptionsMenu();
			}
		};

		drawerLayout.addDrawerListener(actionBarDrawerToggle);

		// Set up menu content
		menuViewAdapter = new MenuViewAdapter(this, drawerMenuFrame, drawerMenuContainer, this);
		menuViewAdapter.populateMenu();
		// setting initial highlighted menu item
		if (dataManager.getCurrentPlaylistType() != null) {
			menuViewAdapter.updateMenuState(dataManager.getCurrentPlaylistType(), dataManager.getCurrentPlaylistCategory());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Analytics activity start and stop are reported as a pair in onStart and onStop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When the menu language still matches the selected language and no refresh is pending,
		// only the Facebook helper resumes. Otherwise the refresh flag is cleared and the playlist
		// reset before the same intent is relaunched, so the new instance passes this check
		// instead of restarting again. For example, after a language change in SettingsActivity
		// the menu language differs and the screen is rebuilt. The Facebook helper's onResume is
		// skipped in that branch.
		if (menuViewAdapter.getMenuLanguage().equals(TomoNewsApplication.getApplication().getSettingsManager().getSelectedLanguage()) && dataManager.isRefreshRequired() == false) {
			this.uiHelper.onResume();
		} else {
			
			dataManager.setRefreshRequired(false);
			dataManager.resetCurrentPlaylist();

			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
		
		// This runs on every resume, including the branch that has just called finish. Any unread
		// rich push message deletes the read ones and shows the unread ones.
		if (RichPushManager.shared().getRichPushUser().getInbox().getUnreadCount() > 0) {
			openRichPushNotifications();
		}

	}
	
	// Sync the toggle state after onRestoreInstanceState has occurred.
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Synced after state restore so the toggle indicator matches whether the drawer was left
		// open.
		actionBarDrawerToggle.syncState();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The toggle is updated and the saved language reapplied before createScreen rebuilds the
		// layout, so fullscreen mode and action bar visibility follow the new orientation.
		actionBarDrawerToggle.onConfigurationChanged(newConfig);
		TomoNewsApplication.getApplication().getSettingsManager().setSavedLanguage();
		createScreen();
	}

	/**
	 * Call back from Menu View Adapter
	 */
	@Override
	public void onMenuOptionSelected(MenuOptions.Option menuOption) {
		// Invite friends closes the drawer before opening its dialog, while the other options
		// close it after starting their screen. Options not listed reach default and leave the
		// drawer open.
		switch (menuOption) {
		case INVITE_FRIENDS:
			drawerLayout.closeDrawer(drawerMenuFrame);
			gotoInviteFriends();
			break;
		case FOLLOW_US:
			gotoFollowUs();
			drawerLayout.closeDrawer(drawerMenuFrame);
			break;
		case RATE_APP:
			gotoRateApp();
			drawerLayout.closeDrawer(drawerMenuFrame);
			break;
		case FEEDBACK:
			gotoSendFeedback();
			drawerLayout.closeDrawer(drawerMenuFrame);
			break;
		case SETTINGS:
			gotoSettingsScreen();
			drawerLayout.closeDrawer(drawerMenuFrame);
			break;
		case ABOUT_US:
			gotoAboutUsScreen();
			drawerLayout.closeDrawer(drawerMenuFrame);
			break;
		default:
			break;
		}
	}

	@Override
	public void onMenuMyTomoNewsCategorySelected() {
		// Every drawer category pick resets the landscape ad manager, sets the playlist type with
		// the two-argument form and closes the drawer. The updateMenu*Indicator methods below use
		// the one-argument form instead.
		LandscapeAdManager.getInstance(this).reset();
		dataManager.setCurrentPlaylistType(MenuOptions.Type.NEWS_MYTOMO, true);
		drawerLayout.closeDrawer(drawerMenuFrame);
	}

	@Override
	public void onMenuLatestNewsCategorySelected() {
		LandscapeAdManager.getInstance(this).reset();
		dataManager.setCurrentPlaylistType(MenuOptions.Type.NEWS_LATEST, true);
		drawerLayout.closeDrawer(drawerMenuFrame);
	}
	
	@Override
	public void onMenuNewsFeedCategorySelected() {
		LandscapeAdManager.getInstance(this).reset();
		dataManager.setCurrentPlaylistType(MenuOptions.Type.NEWS_FEED, true);
		drawerLayout.closeDrawer(drawerMenuFrame);
	}
	
	@Override
	public void onMenuMostViewedCategorySelected() {
		LandscapeAdManager.getInstance(this).reset();
		dataManager.setCurrentPlaylistType(MenuOptions.Type.NEWS_MOST_VIEWED, true);
		drawerLayout.closeDrawer(drawerMenuFrame);
	}

	@Override
	public void onMenuCategorySelected(Category category) {
		LandscapeAdManager.getInstance(this).reset();
		// The type is switched to NEWS_CATEGORY before the chosen category is stored.
		dataManager.setCurrentPlaylistType(MenuOptions.Type.NEWS_CATEGORY, true);
		dataManager.setCurrentPlaylistCategory(category);
		drawerLayout.closeDrawer(drawerMenuFrame);
	}
	
	@SuppressWarnings("unused")
	private void gotoTomoTips() {
		Intent intent = new Intent(this, TomoTipsActivity.class);
		startActivity(intent);
	}

	/**
	 * Shows a two-column grid of every activity that handles the SMS view intent or the plain-text
	 * send intent. Entries are de-duplicated by package name plus activity name.
	 */
	private void gotoInviteFriends() {
		PackageManager packageManager = getPackageManager();

		// Add all SMS apps, duplicates are sorted out once all apps are received
		final Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
		smsIntent.setType("vnd.android-dir/mms-sms");
		smsIntent.putExtra("sms_body", getString(R.string.invitefriends_content_text_short));
		List<ResolveInfo> smsResolveInfo = packageManager.queryIntentActivities(smsIntent,0);
		final Set<String> smsPackages = new HashSet<String>();
		for (ResolveInfo resolveInfo :smsResolveInfo) {
			// The key is the package name concatenated with the activity name. An app that answers
			// both intents therefore appears only once, as its SMS entry, and receives the short
			// SMS text.
			smsPackages.add(resolveInfo.activityInfo.packageName + resolveInfo.activityInfo.name);
		}

		// Add all Share apps, duplicates are sorted out once all apps are received
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invitefriends_content_subject));
		shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invitefriends_content_text_long));
		List<ResolveInfo> shareResolveInfo = packageManager.queryIntentActivities(shareIntent, 0);

		// merge 2 apps lists
		final List<ResolveInfo> mergedResolveInfo = new ArrayList<ResolveInfo>(smsResolveInfo);
		for (ResolveInfo resolveInfo : shareResolveInfo) {
			if (!(smsPackages.contains(resolveInfo.activityInfo.packageName + resolveInfo.activityInfo.name))) {
				mergedResolveInfo.add(resolveInfo);
			}
		}

		ContextThemeWrapper ctw = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog);
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ctw);
		final AlertDialog alertDialog = alertBuilder.create();

		// Set apps list into grid view
		String[] items = new String[mergedResolveInfo.size()];
		// items[i] and mergedResolveInfo.get(i) describe the same app; the click handler relies on
		// this alignment to map a grid position back to its activity.
		for (int i=0; i<mergedResolveInfo.size(); i++) {
			ResolveInfo resolveInfo = mergedResolveInfo.get(i);
			items[i] = resolveInfo.loadLabel(packageManager).toString();
		}
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_grid, null);
		IconDialogAdapter adapter = new IconDialogAdapter(this, items, mergedResolveInfo);
		GridView dialogGridView = (GridView) dialogView.findViewById(R.id.dialog_gridview);
		dialogGridView.setAdapter(adapter);
		dialogGridView.setNumColumns(2);
		dialogGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ResolveInfo resolveInfo = mergedResolveInfo.get(position);
				Intent intent = null;
				// The intent kind is chosen by membership in the SMS key set. setClassName pins
				// the launch to the exact tapped activity. The same intent objects are reused, so
				// each tap overwrites the class name set by the previous tap.
				if (smsPackages.contains(resolveInfo.activityInfo.packageName + resolveInfo.activityInfo.name)) {
					intent = smsIntent;
				} else {
					intent = shareIntent;
				}
				intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(intent);
				// The dialog is dismissed only after the chosen app has been launched.
				alertDialog.dismiss();
			}
		});

		// show dialog
		alertDialog.setTitle(getString(R.string.invitefriends_dialog_title));
		alertDialog.setView(dialogView);
		alertDialog.show();
	}
	
	/**
	 * Facebook and Twitter icons are always wired to open their URLs from string resources. The
	 * panel with the Instagram and Google icons is shown and wired only when the selected language
	 * is ENGLISH; otherwise it is hidden with GONE and takes no space.
	 */
	private void gotoFollowUs() {
		ContextThemeWrapper ctw = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog);
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ctw);
		alertBuilder.setTitle(R.string.followus_dialog_title);
		View view = getLayoutInflater().inflate(R.layout.dialog_followus, null);
		alertBuilder.setView(view);
		ImageView facebookImageView = (ImageView) view.findViewById(R.id.followus_facebook_imageview);
		facebookImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MenuActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.followus_facebook_url))));
			}
		});
		ImageView twitterImageView = (ImageView) view.findViewById(R.id.followus_twitter_imageview);
		twitterImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MenuActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.followus_twitter_url))));
			}
		});
		LinearLayout usPannelLinearLayout = (LinearLayout) view.findViewById(R.id.followus_us_pannel);
		if (TomoNewsApplication.getApplication().getSettingsManager().getSelectedLanguage() == Settings.Language.ENGLISH) {
			usPannelLinearLayout.setVisibility(View.VISIBLE);
			ImageView instagramImageView = (ImageView) view.findViewById(R.id.followus_instagram_imageview);
			instagramImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MenuActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.followus_instagram_url))));
				}
			});
			ImageView googleImageView = (ImageView) view.findViewById(R.id.followus_google_imageview);
			googleImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MenuActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.followus_google_url))));
				}
			});
		} else {
			usPannelLinearLayout.setVisibility(View.GONE);
		}
		final AlertDialog alertDialog = alertBuilder.create();
		alertDialog.setCancelable(true);
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}

	public void gotoRateApp() {
		// Tries the market scheme first. If no installed app handles it, ActivityNotFoundException
		// triggers the fallback to the web store page for the same package name.
		Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
		}
	}
	
	private void gotoSendFeedback() {
		// The recipient, subject and MIME type come from string resources, and the body comes from
		// getUserInformation. The user picks the sending app from a chooser.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.feedback_email_address) });
		i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_subject));
		i.putExtra(Intent.EXTRA_TEXT, getUserInformation());
		i.setType(getString(R.string.feedback_email_intent_type));
		startActivity(Intent.createChooser(i, "Send email"));
	}
	
	private void gotoSettingsScreen() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Builds the mail body: the device label and device name, a line break, then the OS label and
	 * version, followed by three line breaks in total. For example, the result is
	 * "<label>Pixel\n<label>9\n\n\n", which leaves empty lines for the user's text.
	 */
	private String getUserInformation() {
		String info = getString(R.string.feedback_email_content_device) + Utils.getDeviceName() + System.getProperty("line.separator");
		info = info + getString(R.string.feedback_email_content_android) + Utils.getOSVersion() + System.getProperty("line.separator") + System.getProperty("line.separator");
		info = info + System.getProperty("line.separator");
		return info;
	}

	private void gotoAboutUsScreen() {
		// Opens the about page URL from a string resource in whatever app handles VIEW for it.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.aboutus_url))));
	}
	
	/**
	 * Method called externally to reset the selection of menu items.
	 */
	public void updateMenuIndicator(MenuOptions.Type type, Category category) {
		// Any type not matched below, NEWS_MYTOMO included, falls to the default and highlights
		// the my-news row. Unlike the onMenu* callbacks, this path neither resets ads nor closes
		// the drawer.
		switch (type) {
		case NEWS_LATEST:
			updateMenuLatestNewsIndicator();
			break;
		case NEWS_FEED:
			updateMenuNewsFeedIndicator();
			break;
		case NEWS_MOST_VIEWED:
			updateMenuMostViewedIndicator();
			break;
		case NEWS_CATEGORY:
			updateMenuCategoryNewsIndicator(category);
			break;
		default:
			updateMenuMyTOMONewsIndicator();
		break;
		}
	}
	
	public void updateMenuCategoryNewsIndicator(Category category) {
		// Each indicator method updates the data manager and the adapter highlight together, so
		// the stored playlist and the highlighted row stay in step.
		dataManager.setCurrentPlaylistType(MenuOptions.Type.NEWS_CATEGORY);
		dataManager.setCurrentPlaylistCategory(category);
		menuViewAdapter.setSelectedCategoryOptionIndicator(category);
	}
	
	public void updateMenuLatestNewsIndicator() {
		dataManager.setCurrentPlaylistType(MenuOptions.Type.NEWS_LATEST);
		menuViewAdapter.setSelectedLatestNewsOptionIndicator();
	}
	
	public void updateMenuNewsFeedIndicator() {
		dataManager.setCurrentPlaylistType(MenuOptions.Type.NEWS_FEED);
		menuViewAdapter.setSelectedNewsFeedOptionIndicator();
	}
	
	public void updateMenuMostViewedIndicator() {
		dataManager.setCurrentPlaylistType(MenuOptions.Type.NEWS_MOST_VIEWED);
		menuViewAdapter.setSelectedMostViewedOptionIndicator();
	}
	
	public void updateMenuMyTOMONewsIndicator() {
		dataManager.setCurrentPlaylistType(MenuOptions.Type.NEWS_MYTOMO);
		menuViewAdapter.setSelectedMyTOMONewsOptionIndicator();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes home and up taps to open or close the drawer; any other item goes to
		// the superclass.
		if (actionBarDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		this.uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.uiHelper.onDestroy();
		// Closes the crash reporting session under the same enabled check that opened it in
		// onCreate.
		if (TomoNewsApplication.getApplication().isCrashReportingEnabled()) {
			BugSenseHandler.closeSession(this);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only successful results for the two share request codes are logged, with the label
		// "<newsID> - <title>"; for example, ID 42 and title Storm give "42 - Storm". Every
		// result, whatever its code, is then passed to the Facebook helper.
		if (requestCode == SHARE_TWITTER_REQUEST_ID || requestCode == SHARE_SYSTEM_REQUEST_ID) {
			if (resultCode == Activity.RESULT_OK) {
				if (requestCode == SHARE_TWITTER_REQUEST_ID) {
					TomoNewsApplication.getApplication().trackEvent(lastShareAttemptSource, R.string.google_analytics_action_ListingPage_TwitterShareSuccess, lastShareAttemptNews.getNewsID() + " - " + lastShareAttemptNews.getTitle());
				} else if (requestCode == SHARE_SYSTEM_REQUEST_ID) {
					TomoNewsApplication.getApplication().trackEvent(lastShareAttemptSource, R.string.google_analytics_action_ListingPage_XShareSuccess, lastShareAttemptNews.getNewsID() + " - " + lastShareAttemptNews.getTitle());
				}
			}
		}
		
		// The helper routes Facebook share dialog results here. onComplete logs the Facebook
		// success event with the stored news, and onError does nothing.
		this.uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
			}

			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				TomoNewsApplication.getApplication().trackEvent(lastShareAttemptSource, R.string.google_analytics_action_ListingPage_FBShareSuccess, lastShareAttemptNews.getNewsID() + " - " + lastShareAttemptNews.getTitle());
			}
		});
	}
	
	/**
	 * Stores the tracker data, then uses the native share dialog when it can be presented. Its
	 * pending call is tracked so the result returns through onActivityResult. Otherwise it falls
	 * back to a web feed dialog that is shown once a session callback reports an open session.
	 */
	public void shareWithFacebook(final String link, final String title, final String imageURL, int trackerSource, News trackerNews) {
		lastShareAttemptSource = trackerSource;
		lastShareAttemptNews = trackerNews;
		if (FacebookDialog.canPresentShareDialog(this, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			// Publish the post using the Share Dialog
			FacebookDialog.ShareDialogBuilder dialogBuilder = new FacebookDialog.ShareDialogBuilder(this);
			dialogBuilder.setLink(link);
			dialogBuilder.setName(title);
			dialogBuilder.setPicture(imageURL);

			FacebookDialog shareDialog = dialogBuilder.build();
			uiHelper.trackPendingDialogCall(shareDialog.present());
		} else {
			// Fallback: share with feed dialog
			try {
				Session session = Session.getActiveSession();

				Session.StatusCallback callback = new Session.StatusCallback() {
					
					@Override
					public void call(final Session session, SessionState state, Exception exception) {
						if (session.isOpened() && session != null) {
							WebDialog.FeedDialogBuilder dialogBuilder = null;
							// The feed builder gets the active session when that session is open,
							// and a null session otherwise.
							if (Session.getActiveSession() != null && Session.getActiveSession().getState() != null && Session.getActiveSession().getState().isOpened()) {
								dialogBuilder = new WebDialog.FeedDialogBuilder(MenuActivity.this, Session.getActiveSession());
							} else {
								dialogBuilder = new WebDialog.FeedDialogBuilder(MenuActivity.this, null);
							}

							dialogBuilder.setLink(link);
							dialogBuilder.setName(title);
							dialogBuilder.setPicture(imageURL);
							// The feed dialog's completion listener logs the same success event
							// that the native dialog path logs in onActivityResult.
							dialogBuilder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
								
								@Override
								public void onComplete(Bundle values, FacebookException error) {
									TomoNewsApplication.getApplication().trackEvent(lastShareAttemptSource, R.string.google_analytics_action_ListingPage_FBShareSuccess, lastShareAttemptNews.getNewsID() + " - " + lastShareAttemptNews.getTitle());
								}
							});
							WebDialog feedDialog = dialogBuilder.build();
							feedDialog.show();
						}
					}
				};

				// A session that is neither open nor closed is opened for read with the callback.
				// In every other case openActiveSession is called with the login UI allowed. Any
				// exception in this path is caught and only printed.
				if (!session.isOpened() && !session.isClosed()) {
					session.openForRead(new Session.OpenRequest(this).setCallback(callback));
				} else {
					Session.openActiveSession(this, true, callback);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void shareWithTwitter(final String link, final String title, final String imageURL, int trackerSource, News trackerNews) {
		lastShareAttemptSource = trackerSource;
		lastShareAttemptNews = trackerNews;

		try {
			// The tweet text is the title, a space, the link, a space and the "via" string. It is
			// URL-encoded as UTF-8, so spaces become '+', and placed in the intent URL's text
			// parameter; for example, "Storm L via" becomes "Storm+L+via".
			String tweetText = title + " " + link  + " " + getString(R.string.share_dialog_viaTOMONews);
	        String tweetUrl = String.format("https://twitter.com/intent/tweet?source=webclient&text=%s", URLEncoder.encode(tweetText, "UTF-8"));
        
			Intent shareIntent = new Intent(android.content.Intent.ACTION_VIEW);
			shareIntent.setData(Uri.parse(tweetUrl));
			startActivityForResult(shareIntent, SHARE_TWITTER_REQUEST_ID);
		} catch (Exception ex) {
		}
	}
	
	public void shareWithSystemShare(final String link, final String title, int trackerSource, News trackerNews) {
		lastShareAttemptSource = trackerSource;
		lastShareAttemptNews = trackerNews;

		// The title fills both EXTRA_TITLE and EXTRA_SUBJECT, and the link alone is the text. The
		// chooser is started for a result so onActivityResult can log a system share success.
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TITLE,title);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT,title);
		shareIntent.putExtra(Intent.EXTRA_TEXT, link);
		startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.share_dialog_title)), SHARE_SYSTEM_REQUEST_ID);
	}
	
	public void commentWithDisqus(News news) {
		// The comment dialog is shown through the platform fragment manager, not the support one.
		DisqusDialogFragment disqusDialog = DisqusDialogFragment.newInstance(news);
		disqusDialog.show(getFragmentManager(), "TAG");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		boolean keyHandled = false;
		
		// The hardware menu key toggles the drawer and is always reported as handled. All other
		// keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (!drawerLayout.isDrawerOpen(drawerMenuFrame)) {
				drawerLayout.openDrawer(drawerMenuFrame);
			} else if (drawerLayout.isDrawerOpen(drawerMenuFrame)) {
				drawerLayout.closeDrawer(drawerMenuFrame);
			}
			keyHandled = true;
		} else {
			keyHandled = super.onKeyDown(keyCode, e);
		}
		return keyHandled;
	}
	
	@SuppressWarnings("deprecation")
	private void openRichPushNotifications(){
    	// Both lists are read before anything is deleted. Every read message is then deleted, and
    	// one dialog is opened for each unread message, keyed by its message ID. Several unread
    	// messages therefore stack several dialogs under the same fragment tag.
    	List<RichPushMessage> notifications = RichPushManager.shared().getRichPushUser().getInbox().getMessages();
    	List<RichPushMessage> newNotifications = RichPushManager.shared().getRichPushUser().getInbox().getUnreadMessages();
    	
    	for (RichPushMessage notification : notifications) {
    		if (notification.isRead()) {
    			notification.delete();
    		}
    	}

    	for (RichPushMessage notification : newNotifications) {
			RichNotificationDialogFragment notificationDialog = RichNotificationDialogFragment.newInstance(notification.getMessageId());
			notificationDialog.show(getFragmentManager(), "RICH PUSH NOTIFICATION");
    	}
	}

    /**
     * Tracks the opening of the side menu drawer.
     */
    protected abstract void trackMenuOpenEvent();
}
