/*
 * Hosts a single ViewPagerFragment and moves the screen between a listing state and a video state.
 * A menu choice, news tap, rotation or back press either forwards to the pager fragment or
 * replaces it through startViewPagerFragment. Two flags decide which: isInNewsFragment and the
 * shared PlayerManager's active flag. The same two flags pick the analytics category and label for
 * rotation, menu-open and back events. Lifecycle callbacks report foreground changes, pause the
 * player, save watched videos and may show a rate prompt. The search action goes out as a local
 * broadcast, and the search icon is set after a short delay.
 */
package com.zalnodex.gan.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.comscore.analytics.comScore;
import com.google.android.gms.analytics.Tracker;
import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.data.PlayerManager;
import com.zalnodex.gan.models.Category;
import com.zalnodex.gan.models.News;
import com.zalnodex.gan.views.util.LandscapeAdManager;
import com.zalnodex.gan.views.util.MenuOptions;

import java.util.ArrayList;

public class MainActivity extends MenuActivity {

	private static String logtag = MainActivity.class.getSimpleName(); 
	//Analytics
	private Tracker mTracker;
	
	/**
	 * Shared player from the application, taken in onCreate; its active flag counts as the video
	 * state alongside isInNewsFragment.
	 */
	private PlayerManager playerManager;
	
	/**
	 * Set when a news item is opened and cleared only by stopPlayer; the menu, back and tracking
	 * logic read it, and so does the search item in onCreateOptionsMenu.
	 */
	private boolean isInNewsFragment;
	/**
	 * Points at the newest pager fragment, since every startViewPagerFragment call replaces it.
	 */
	private ViewPagerFragment viewPagerFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		playerManager = TomoNewsApplication.getApplication().getPlayerManager();
		// The player is set up with this activity before the pager fragment is created at the end
		// of onCreate.
		playerManager.initJalvilix(this);
		
		// The returned manager is not kept; the call runs only for its effect.
		LandscapeAdManager.getInstance(this);
		
		mTracker = TomoNewsApplication.getApplication().getDefaultTracker();
		
		startViewPagerFragment();
	}
	
	/**
	 * Resets the landscape ad adapter, then replaces the content area with a newly built
	 * ViewPagerFragment under the pager tag, so each call rebuilds the whole pager.
	 */
	private void startViewPagerFragment() {
		LandscapeAdManager.getInstance(this).resetAdapter();
		
		viewPagerFragment = new ViewPagerFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		// A newly constructed fragment is neither added nor visible, so this test always passes.
		if(!viewPagerFragment.isAdded() && !viewPagerFragment.isVisible()){
			fragmentTransaction.replace(R.id.drawer_content_layout, viewPagerFragment, getString(R.string.tag_viewpager_fragment));
			// Allowing state loss lets the swap run even after the state has been saved, for
			// example from a dialog or config callback. The cost is that the transaction may not
			// survive a restore.
			fragmentTransaction.commitAllowingStateLoss();
		}
	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotation is tracked only while the current pager is visible.
		if (viewPagerFragment != null && viewPagerFragment.isVisible()) {
			int category = R.string.google_analytics_category_ListingPage;
			// For example, rotating to landscape while a video plays sends category VideoPage with
			// action RotateLandscape; with no news open and no player, it sends ListingPage.
			if (isInNewsFragment || playerManager.isPlayerActive())
				category = R.string.google_analytics_category_VideoPage;
			
			//Tracking Event
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				TomoNewsApplication.getApplication().trackEvent(category, R.string.google_analytics_action_ListingPage_RotateLandscape, null); 
			}
			else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				TomoNewsApplication.getApplication().trackEvent(category, R.string.google_analytics_action_ListingPage_RotatePortrait, null); 
			}
		}
		
		// The pager is rebuilt on every configuration change, whether or not an event was tracked.
		startViewPagerFragment();
	}
	
	/**
	 * Stores the listing type, category and playlist in dataManager, then lets the one-argument
	 * overload record the news item and rebuild the pager.
	 */
	public void gotoNewsActivity(MenuOptions.Type visibleType, News news, Category category, ArrayList<News> categoryPlaylist) {
		dataManager.setCurrentPlaylistType(visibleType);
		dataManager.setCurrentPlaylistCategory(category);
		dataManager.setCurrentNewsPlaylist(categoryPlaylist);
		gotoNewsActivity(news);
	}
	
	public void gotoNewsActivity(News news) {
		// No activity is started here: the chosen item is recorded and the pager is rebuilt in
		// place.
		dataManager.setCurrentVisibleNews(news);

		// Stays true until stopPlayer clears it, which is what later back presses and menu choices
		// use to detect the video state.
		isInNewsFragment = true;
		startViewPagerFragment();
	}
	
	@Override
	public void onMenuMyTomoNewsCategorySelected() {
		super.onMenuMyTomoNewsCategorySelected();
		// Forwards the choice to the pager in landscape, or in portrait when no news is open and
		// no player is active. In portrait while watching, it only returns to the list. Example:
		// portrait with a video playing goes to gotoBackToNewsListView, and the pager is not told
		// of the choice.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && !isInNewsFragment && !playerManager.isPlayerActive()) ) {
			// In landscape a video can still be playing, so it is stopped before the list changes.
			if(playerManager.isPlayerActive()){
				stopPlayer();
			}
			viewPagerFragment.onMenuMyTomoNewsCategorySelected();
		}
		else
			gotoBackToNewsListView();
	}
	
	@Override
	public void onMenuLatestNewsCategorySelected() {
		super.onMenuLatestNewsCategorySelected();
		// Same orientation and video-state test as onMenuMyTomoNewsCategorySelected.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && !isInNewsFragment && !playerManager.isPlayerActive()) ) {
			if(playerManager.isPlayerActive()){
				stopPlayer();
			}
			viewPagerFragment.onMenuLatestNewsCategorySelected();
		}
		else
			gotoBackToNewsListView();
	}
	
	@Override
	public void onMenuNewsFeedCategorySelected() {
		super.onMenuNewsFeedCategorySelected();
		// Same orientation and video-state test as onMenuMyTomoNewsCategorySelected.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && !isInNewsFragment && !playerManager.isPlayerActive()) ) {
			if(playerManager.isPlayerActive()){
				stopPlayer();
			}
			viewPagerFragment.onMenuNewsFeedCategorySelected();
		}
		else
			gotoBackToNewsListView();
	}
	
	@Override
	public void onMenuMostViewedCategorySelected() {
		super.onMenuMostViewedCategorySelected();
		// Same orientation and video-state test as onMenuMyTomoNewsCategorySelected.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && !isInNewsFragment && !playerManager.isPlayerActive()) ) {
			if(playerManager.isPlayerActive()){
				stopPlayer();
			}
			viewPagerFragment.onMenuMostViewedCategorySelected();
		}
		else
			gotoBackToNewsListView();
	}
	
	@Override
	public void onMenuCategorySelected(Category category) {
		super.onMenuCategorySelected(category);
		// Same test as the other menu handlers; the chosen Category is passed through to the
		// pager.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && !isInNewsFragment && !playerManager.isPlayerActive()) ) {
			if(playerManager.isPlayerActive()){
				stopPlayer();
			}
			viewPagerFragment.onMenuCategorySelected(category);
		}
		else
			gotoBackToNewsListView();
	}

	/**
	 * Landscape always reports the landscape listing label. In portrait the label is ListingPage
	 * or VideoPage, and because the two portrait conditions are exact opposites, exactly one event
	 * is sent.
	 */
	@Override
	protected void trackMenuOpenEvent() {
		//Tracking Event
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			TomoNewsApplication.getApplication().trackEvent(R.string.google_analytics_category_Menu, R.string.google_analytics_action_Menu_ShowMenu, getString(R.string.google_analytics_label_from_LandscapeListingPage)); 
		}
		else {
			if (!isInNewsFragment && !playerManager.isPlayerActive())
				TomoNewsApplication.getApplication().trackEvent(R.string.google_analytics_category_Menu, R.string.google_analytics_action_Menu_ShowMenu, getString(R.string.google_analytics_label_from_ListingPage));
			else if (isInNewsFragment || playerManager.isPlayerActive())
				TomoNewsApplication.getApplication().trackEvent(R.string.google_analytics_category_Menu, R.string.google_analytics_action_Menu_ShowMenu, getString(R.string.google_analytics_label_from_VideoPage));
		}
	}
	
	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
	    // Passing null with POP_BACK_STACK_INCLUSIVE pops every back stack entry at once, so one
	    // back press empties the stack.
	    if (fm.getBackStackEntryCount() > 0) {
	        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	    } else {
	    	// With an empty stack, back leaves the video state if there is one; otherwise it falls
	    	// back to the default, which finishes the activity.
	    	if (isInNewsFragment || playerManager.isPlayerActive()) {
    			// Tracked before gotoBackToNewsListView so the media label is read before
    			// stopPlayer clears the player.
    			TomoNewsApplication.getApplication().trackEvent(R.string.google_analytics_category_VideoPage, R.string.google_analytics_action_VideoPage_Back, playerManager.getCurrentMediaLabel()); 
	    		gotoBackToNewsListView();
	    	}
    		else {
    	        super.onBackPressed();
    		}
	    }
	}
	
	/**
	 * Always clears the news flag; the player is stopped, cleared and marked inactive only if it
	 * was active.
	 */
	private void stopPlayer(){
		isInNewsFragment = false;
		if(playerManager.isPlayerActive()){
			playerManager.stopAndClear();
			playerManager.setPlayerActive(false);
		}
	}
	
	/**
	 * Leaves the video state and rebuilds the pager from scratch.
	 */
	private void gotoBackToNewsListView() {
		stopPlayer();
		startViewPagerFragment();
	}
	
	public boolean isInNewsFragment() {
		return isInNewsFragment;
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Checked on every start, so the prompt can appear each time the activity becomes visible
		// while the settings report it is time.
		if(TomoNewsApplication.getApplication().getSettingsManager().isRateTime()){
			displayRatePromptDialog();
		}
	}
	
	/**
	 * Rate and No both record that the user was asked to rate, while Remind records a reminder
	 * request instead. Each button dismisses the dialog before saving its choice.
	 */
	private void displayRatePromptDialog(){
		// 1. Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// 2. Chain together various setter methods to set the dialog characteristics
		builder.setMessage(R.string.rate_dialog_message)
		.setTitle(R.string.rate_dialog_title);
		
		builder.setPositiveButton(R.string.rate_dialog_rate, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();

				// The rate screen is opened first, and then the choice is saved.
				gotoRateApp();
				TomoNewsApplication.getApplication().getSettingsManager().saveAskedToRateInPreferences();
			}
		});
		builder.setNeutralButton(R.string.rate_dialog_remind, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();

				TomoNewsApplication.getApplication().getSettingsManager().saveAskToRemindInPreferences();
			}
		});
		builder.setNegativeButton(R.string.rate_dialog_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();

				TomoNewsApplication.getApplication().getSettingsManager().saveAskedToRateInPreferences();
			}
		});

		// 3. Get the AlertDialog from create()
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Watched videos are saved on every stop, before the player is touched.
		dataManager.saveWatchedVideosToPreferences();
		if(playerManager.isPlayerActive()){
			// Only paused: the active flag stays set, so the activity still counts as being in the
			// video state.
			playerManager.pausePlayer();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reported after super.onResume; the matching pause report in onPause runs before
		// super.onPause.
		TomoNewsApplication.getApplication().trackNGSOnActivityResume();
		// Google Analytics
		TomoNewsApplication.getApplication().trackScreen(getString(R.string.ga_screen_main));
		
		//Comscore
		comScore.onEnterForeground();
	}

	@Override
	public void onPause() {
		TomoNewsApplication.getApplication().trackNGSOnActivityPause();
		super.onPause();
		//Comscore
		comScore.onExitForeground();
	}
	/**
	 * Kept from onCreateOptionsMenu for setSearchIconVisibility; null until the menu is first
	 * created.
	 */
	private Menu menu;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.main_activity_actions, menu);
	    this.menu = menu;
	    // While a news item is open, search is disabled and its icon removed; the title is blanked
	    // in both states.
	    menu.findItem(R.id.action_search).setEnabled(!isInNewsFragment);
	    menu.findItem(R.id.action_search).setIcon(isInNewsFragment ? null : getResources().getDrawable(R.drawable.ic_action_search));
	    menu.findItem(R.id.action_search).setTitle("");
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled;

	    switch (item.getItemId()) {
	        case R.id.action_search: {
	        	Intent intent = new Intent();
	        	intent.setAction("search_click");
	        	// Search is not handled in this activity; it is sent as a local broadcast with
	        	// action search_click to any registered receiver.
	        	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	            handled = true;
	            break;
	        }

	        default: {
	            handled = super.onOptionsItemSelected(item);
	            break;
	        }
	    }

	    return handled;
	}
	/**
	 * Invalidates the menu, which rebuilds it from isInNewsFragment, and after 100 ms applies
	 * isVisible to the stored menu. This lets the requested state land after that rebuild. Nothing
	 * is posted if the menu was never created.
	 */
	public void setSearchIconVisibility(final boolean isVisible){
		invalidateOptionsMenu();
		if(menu != null){
			// new Handler() binds to the calling thread's looper, so this needs a thread with a
			// looper such as the UI thread; menu is read when the runnable runs, so it sees the
			// latest stored menu.
			new Handler().postDelayed(new Runnable(){@Override public void run(){
				MenuItem searchItem = menu.findItem(R.id.action_search);
				if(searchItem != null){
					if(isVisible){
						searchItem.setEnabled(true);
						searchItem.setIcon(getResources().getDrawable(R.drawable.ic_action_search));
						searchItem.setTitle("");
					}else{
						searchItem.setEnabled(false);
						searchItem.setIcon(null);
						searchItem.setTitle("");
					}
				}
			}},100);
		}
	}
	/**
	 * On every touch, the soft keyboard is hidden if a view has focus, and the event is then
	 * dispatched as usual; it is never consumed here.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Log.d("","dispatchTouchEvent");
	    View view = getCurrentFocus();
	    if (view != null) {
	        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    }

	    return super.dispatchTouchEvent( ev );
	}
}
