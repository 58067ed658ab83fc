/*
 * Drives one video player and reports its playback to analytics. initJalvilix builds the player
 * view and SDK instance; playMedia or playRelatedMedia then load a video by news ID and record the
 * current video, fragment and duration. The SDK calls back into onVideoEvent, which keeps
 * isPlaying in step with pause and resume, stores the playhead and sends start, pause, buffer, end
 * and view-through events. currentVideo, currentRelatedVideo and isPlayingRelatedVideo decide
 * which News getPlayingNews returns and what a completed playlist triggers. initJalvilix must run
 * before any play, pause or stop call, since those use anvSDK and anvPlayerUI directly.
 */
package com.zalnodex.gan.data;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.integration.JalvilixSDKException;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.comscore.analytics.comScore;
import com.comscore.streaming.StreamSenseEventType;
import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.models.Category;
import com.zalnodex.gan.models.News;
import com.zalnodex.gan.views.NewsLandscapeFragment;
import com.zalnodex.gan.views.NewsPortraitFragment;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Wraps one Jalvilix SDK instance and its player view. It keeps play state and sends playback events
 * to analytics.
 */
public class PlayerManager implements JalvilixGlobals.JalvilixVideoEventListener, JalvilixGlobals.JalvilixDataEventListener {

	private static final String logtag = "PlayerManager";
	/**
	 * Changed only through setPlayerActive, where clearing it also clears both play flags.
	 */
	private boolean playerActive;
	
	private News currentVideo;
	/**
	 * True while a related video is loaded; getPlayingNews then returns currentRelatedVideo, and
	 * in portrait a completed playlist returns to currentVideo instead of autoplaying.
	 */
	private boolean isPlayingRelatedVideo;
	private Context activityContext;
	private News currentRelatedVideo;
	private Fragment currentFragment;
	/**
	 * Wanted play state: set by the play methods and VIDEO_RESUMED, cleared by pause, stop and
	 * VIDEO_PAUSED. resumePlayer and the VIDEO_PREPARED handler read it to choose between playing
	 * and holding the video.
	 */
	private boolean isPlaying;

	/**
	 * Both are in the same unit, so their ratio gives the view-through fraction; -1 means not yet
	 * known.
	 */
	private int currentMediaPosition=-1;
	private int currentMediaDuration=-1;
	// the highest view-through mark (25, 50, 75) reported for the playing video
	private int viewThroughMark;

	

    JalvilixPlayerUI anvPlayerUI;
    JalvilixSDK anvSDK = null;
	/**
	 * Constructor context, used for the SDK and its configuration; activityContext is used only to
	 * build the player view.
	 */
	private Context context;

	public PlayerManager(Context context)
	{
		this.context=context;
	}
	
	/**
	 * Does nothing before initJalvilix. If close reports failure, the old instance stays in anvSDK
	 * and only an error is logged.
	 */
	public void restartPlayerInstance(){
	
		if(anvSDK!=null){
			anvSDK.video.stop();
			if (anvSDK.jalvilix.close()) {
				anvSDK=null;
				initJalvilixSDK();
			}
			else{
				Log.e(logtag,"jalvilix closing error");				
			}
		}
	}
	

	/**
	 * Builds the player view on the activity context, then the SDK instance that drives it; call
	 * before any playback method.
	 */
	public void initJalvilix(Context activityContext){
		this.activityContext=activityContext;
		anvPlayerUI = new JalvilixPlayerUI(this.activityContext);
		initJalvilixSDK();
	}
	
	  /**
	   * Creates the configuration from two string resources and an empty JSON object, registers
	   * this object as both video and data listener, binds the player view and hides the
	   * fullscreen and captions buttons. On an SDK exception only a log is written, so after
	   * restartPlayerInstance anvSDK stays null.
	   */
	  private void initJalvilixSDK() {
		  
		  try {
			  JalvilixConfig.createNew(context,context.getString(R.string.jalvilix_anvack),context.getString(R.string.jalvilix_anvSeckey),new JSONObject());

			   //Initializing JalvilixSDK Instance
			    anvSDK = JalvilixSDK.getInstance(context, this, this);

			    anvSDK.video.initPlayer(context,anvPlayerUI);
				anvSDK.ui.controlBar.setButtonVisibility(JalvilixPlayerUI.ControlBarButtons.FULLSCREEN, View.INVISIBLE);
				anvSDK.ui.controlBar.setButtonVisibility(JalvilixPlayerUI.ControlBarButtons.CC, View.INVISIBLE);

		  } catch (JalvilixSDKException e) {
		   AnvtLog.e(logtag, "Unable to initialize JalvilixSDK: " + e.getLocalizedMessage());
		  }
  
	  }
	   
	
	
	
	private void startMovideoPlayer(){
		
	}
	
   /**
    * The single player view is detached from any current parent before it is returned, since
    * Android will not add a view that still has a parent.
    */
   public RelativeLayout getPlayerLayout(){
	   
	   Log.e(logtag,"getPlayerLayout");
	   ViewGroup vg=(ViewGroup)anvPlayerUI.getParent();
	   if(vg!=null){
		   vg.removeView(anvPlayerUI);
	   }
	   return anvPlayerUI;   
   }
   
  
	
	/**
	 * After pausePlayer or a VIDEO_PAUSED event this does nothing, because both clear isPlaying.
	 */
	public void resumePlayer(){
		
		if(isPlaying){
			anvSDK.video.resume();	
		}
	}
	
	/**
	 * Clearing isPlaying also keeps resumePlayer and VIDEO_PREPARED from starting the video again.
	 */
	public void pausePlayer(){
		anvSDK.video.pause();	
		isPlaying=false;
	}
	
	
	/**
	 * isPlaying is set before load, so VIDEO_PREPARED lets the video run instead of holding it
	 * paused. If load returns false, a dialog with an OK button is shown over the player.
	 */
	public void playMedia(News media,Fragment fragment){
		isPlaying=true;
		currentVideo = media;
		currentFragment=fragment;
		boolean loaded = anvSDK.video.load(currentVideo.getNewsID(), JalvilixGlobals.VideoType.VIDEO_TYPE_MCP);
		if (!loaded) {
		    Bundle bundle = new Bundle();
			anvPlayerUI.player.showMessageDialog(
		            "Play video has failed.", "OK",
		            bundle);
		}
		// Scaled by 1000 into the playhead's unit, so a duration of 60 becomes 60000; the
		// analytics calls divide it back.
		currentMediaDuration=(int) currentVideo.getDuration()*1000;
		
	}
	
	/**
	 * Data events are only logged; returning false leaves them unhandled.
	 */
	@Override
	public boolean onDataEvent(JalvilixGlobals.DataEvent event, String source, Bundle extra) {
		Log.e(logtag, "DataEvent "+event);
		return false;
	}

	
	/**
	 * Clears both play flags so a later prepared event holds the video, and marks the comScore
	 * session inactive.
	 */
	public void stopPlayer(){
		isPlaying=false;
		isPlayingRelatedVideo=false;
		anvSDK.video.stop();			
		comScore.onUxInactive();
	}
	
	/**
	 * Also detaches the player view so it can be added to another layout.
	 */
	public void stopAndClear() {
		stopPlayer();
		ViewGroup vg=(ViewGroup)anvPlayerUI.getParent();
		if(vg!=null){
			vg.removeView(anvPlayerUI);
		}
		
	}
	
	public News getPlayingRelatedNews() {
		return  currentRelatedVideo;
		
	}
	
	/**
	 * videoPlaying stays in currentVideo, so restartMainVideo can return to it once the related
	 * video completes.
	 */
	public void playRelatedMedia(News videoPlaying,News media) {
		currentVideo=videoPlaying;
		currentRelatedVideo = media;
		isPlaying=true;
		anvSDK.video.load(currentRelatedVideo.getNewsID(), JalvilixGlobals.VideoType.VIDEO_TYPE_MCP);
		isPlayingRelatedVideo=true;
		currentMediaDuration=(int) currentRelatedVideo.getDuration()*1000;
	}
	
	/**
	 * Reloads currentVideo into currentFragment through playMedia 200 ms after the stop. new
	 * Handler() needs a Looper on the calling thread.
	 */
	public void restartMainVideo() {
		isPlayingRelatedVideo=false;
		anvSDK.video.stop();
		Handler h = new Handler();
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				playMedia(currentVideo, currentFragment);
			}
		}, 200);
	}

	/**
	 * Dispatches on the event type; every branch falls through to return false.
	 */
	@Override
	public boolean onVideoEvent(JalvilixGlobals.VideoEvent videoEvent, Bundle extra) {
		
		
		// Buffering is reported at the last stored playhead, which is -1 before any playhead
		// event.
		if(videoEvent==JalvilixGlobals.VideoEvent.VIDEO_BUFFERING_STARTED){
			HashMap<String, String> eventLables = new HashMap<String, String>();
			eventLables.put("ns_st_ui", "buffer");
			TomoNewsApplication._streamSense.notify(StreamSenseEventType.BUFFER, eventLables,currentMediaPosition);
			
		}else if(videoEvent==JalvilixGlobals.VideoEvent.VIDEO_PREPARED){
			
			// If the play state is off when the video is ready, it is resumed and paused again 50
			// ms later, so it ends paused.
			if(!isPlaying){
				anvSDK.video.resume();
				Handler h = new Handler();
				h.postDelayed(new Runnable() {

					@Override
					public void run() {
						anvSDK.video.pause();
					}
				}, 50);
										
			}
					
		}else if(videoEvent==JalvilixGlobals.VideoEvent.VIDEO_STARTED){
			
			// Resetting viewThroughMark lets the 25, 50 and 75 marks fire again for this video.
			TomoNewsApplication.getApplication().getDataManager().setCurrentVisibleNews(getPlayingNews());
			viewThroughMark=0;
			
			comScore.onUxActive();
			
			HashMap<String, String> eventLables = new HashMap<String, String>();
			eventLables.put("ns_st_ui", "play");
			TomoNewsApplication._streamSense.notify(StreamSenseEventType.PLAY, eventLables,currentMediaPosition);
			if(currentFragment instanceof NewsPortraitFragment){
				
				final NewsPortraitFragment fragment=(NewsPortraitFragment)currentFragment;
				// The fragment update is posted with runOnUiThread so its views change on the UI
				// thread.
				fragment.getActivity().runOnUiThread(new Runnable() {
			         @Override
			         public void run() {
			        	 
			     		fragment.displayPlayingNews(false);
			         }
			     });
			}
			
			TomoNewsApplication.getApplication().trackEvent(R.string.google_analytics_category_VideoPage, R.string.google_analytics_action_VideoPage_VideoStart, getCurrentMediaLabel());
			// Category and progress come from currentVideo, even while a related video plays.
			Category playingCategory = TomoNewsApplication.getApplication().getDataManager().getCategoryByTitle(currentVideo.getCategory());
			TomoNewsApplication.getApplication().trackNGSVideoProgress(playingCategory, currentVideo, currentMediaDuration/1000, 0);
			
		}else if(videoEvent==JalvilixGlobals.VideoEvent.VIDEO_PAUSED){
			// Clearing isPlaying here keeps resumePlayer from restarting a video the user paused
			// in the player.
			isPlaying=false;
			HashMap<String, String> eventLables = new HashMap<String, String>();
			eventLables.put("ns_st_ui", "pause");
			TomoNewsApplication._streamSense.notify(StreamSenseEventType.PAUSE, eventLables,currentMediaPosition);
			TomoNewsApplication.getApplication().trackEvent(R.string.google_analytics_category_VideoPage, R.string.google_analytics_action_VideoPage_VideoPause, getCurrentMediaLabel());
			
		}else if(videoEvent==JalvilixGlobals.VideoEvent.VIDEO_RESUMED){
			isPlaying=true;
			
			HashMap<String, String> eventLables = new HashMap<String, String>();
			eventLables.put("ns_st_ui", "resume");
			// Resume is sent as a CUSTOM event labelled "resume".
			TomoNewsApplication._streamSense.notify(StreamSenseEventType.CUSTOM, eventLables,currentMediaPosition);
			
			if(currentFragment instanceof NewsPortraitFragment){
				
				final NewsPortraitFragment fragment=(NewsPortraitFragment)currentFragment;
				fragment.getActivity().runOnUiThread(new Runnable() {
			         @Override
			         public void run() {
			        	 
			     		fragment.displayPlayingNews(false);
			         }
			     });
			}
		
			
			
		}else if(videoEvent==JalvilixGlobals.VideoEvent.VIDEO_ENDED){

			comScore.onUxInactive();

			HashMap<String, String> eventLables = new HashMap<String, String>();
			eventLables.put("ns_st_ui", "end");
			TomoNewsApplication._streamSense.notify(StreamSenseEventType.END, eventLables,currentMediaPosition);
		}
		else if(videoEvent==JalvilixGlobals.VideoEvent.VIDEO_PLAYLIST_COMPLETED){
			
			// Counts as complete only if the last playhead reached the duration; with a duration
			// of 60000, a last position of 59800 sends nothing and autoplays nothing.
			if(currentMediaPosition>=currentMediaDuration){
				TomoNewsApplication.getApplication().trackEvent(R.string.google_analytics_category_VideoPage, R.string.google_analytics_action_VideoPage_VideoComplete, getCurrentMediaLabel());
				Category playingCategory = TomoNewsApplication.getApplication().getDataManager().getCategoryByTitle(currentVideo.getCategory());
				TomoNewsApplication.getApplication().trackNGSVideoProgress(playingCategory, currentVideo, currentMediaDuration/1000, 100);
				
				// In landscape only a main video autoplays the next one; a completed related video
				// leads to nothing more.
				if(currentFragment instanceof NewsLandscapeFragment){
					if(!isPlayingRelatedVideo()){
						NewsLandscapeFragment fragment=(NewsLandscapeFragment)currentFragment;
						TomoNewsApplication.getApplication().trackEvent(R.string.google_analytics_category_VideoPage, R.string.google_analytics_action_VideoPage_AutoplayNext, getCurrentMediaLabel());
						fragment.playNext();
					}
					
				}else{//portrait
					
					// Any fragment that is not landscape is cast as portrait here; after a related
					// video it returns to the main video.
					NewsPortraitFragment fragment=(NewsPortraitFragment)currentFragment;
					if(!isPlayingRelatedVideo()){
						TomoNewsApplication.getApplication().trackEvent(R.string.google_analytics_category_VideoPage, R.string.google_analytics_action_VideoPage_AutoplayNext, getCurrentMediaLabel());
						fragment.playNext();
					}
					else{
						restartMainVideo();
					}
					
				}
				
			}		
	
		}else if(videoEvent==JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD){
			
			// The "ts" extra is read as a long and narrowed to int.
			currentMediaPosition=(int) extra.getLong("ts");

			// Skips the marks while the duration is -1 or 0, which also avoids dividing by zero.
			if(currentMediaDuration>0){
				// For example, a position of 45000 with a duration of 60000 gives 0.75. The
				// else-if chain reports only the highest mark reached, once per video.
				float videoThrough=(float) currentMediaPosition/(float) currentMediaDuration;
				// Each mark calls registerWatchedVideo, so that call can happen up to three times
				// per video, with getPlayingNews, which may be the related video.
				if(videoThrough>=0.75 && viewThroughMark<75){
					viewThroughMark=75;
					TomoNewsApplication.getApplication().getDataManager().registerWatchedVideo(getPlayingNews());
					HashMap<String, String> eventLables = new HashMap<String, String>();
					eventLables.put("ns_st_ui", "75%");
					TomoNewsApplication._streamSense.notify(StreamSenseEventType.CUSTOM, eventLables,currentMediaPosition);
					TomoNewsApplication.getApplication().trackEvent(R.string.google_analytics_category_VideoPage, R.string.google_analytics_action_VideoPage_VideoViewThrough75, getCurrentMediaLabel());
					Category playingCategory = TomoNewsApplication.getApplication().getDataManager().getCategoryByTitle(currentVideo.getCategory());
					TomoNewsApplication.getApplication().trackNGSVideoProgress(playingCategory, currentVideo, currentMediaDuration/1000, 75);
					
				} else if(videoThrough>=0.5 && viewThroughMark<50){
					viewThroughMark=50;
					TomoNewsApplication.getApplication().getDataManager().registerWatchedVideo(getPlayingNews());
					HashMap<String, String> eventLables = new HashMap<String, String>();
					eventLables.put("ns_st_ui", "50%");
					TomoNewsApplication._streamSense.notify(StreamSenseEventType.CUSTOM, eventLables,currentMediaPosition);
					TomoNewsApplication.getApplication().trackEvent(R.string.google_analytics_category_VideoPage, R.string.google_analytics_action_VideoPage_VideoViewThrough50, getCurrentMediaLabel());
					Category playingCategory = TomoNewsApplication.getApplication().getDataManager().getCategoryByTitle(currentVideo.getCategory());
					TomoNewsApplication.getApplication().trackNGSVideoProgress(playingCategory, currentVideo, currentMediaDuration/1000, 50);
					
				}else if(videoThrough>=0.25 && viewThroughMark<25){
					viewThroughMark=25;
					TomoNewsApplication.getApplication().getDataManager().registerWatchedVideo(getPlayingNews());
					HashMap<String, String> eventLables = new HashMap<String, String>();
					eventLables.put("ns_st_ui", "25%");
					TomoNewsApplication._streamSense.notify(StreamSenseEventType.CUSTOM, eventLables,currentMediaPosition);
					TomoNewsApplication.getApplication().trackEvent(R.string.google_analytics_category_VideoPage, R.string.google_analytics_action_VideoPage_VideoViewThrough25, getCurrentMediaLabel());
					Category playingCategory = TomoNewsApplication.getApplication().getDataManager().getCategoryByTitle(currentVideo.getCategory());
					TomoNewsApplication.getApplication().trackNGSVideoProgress(playingCategory, currentVideo, currentMediaDuration/1000, 25);
					
				}
			
			}
		}
		
		
		return false;

	}

	public boolean isPlayingRelatedVideo() {
		return isPlayingRelatedVideo;
	}
	
	/**
	 * Chooses between the related and the main video by the related flag.
	 */
	public News getPlayingNews(){
		return isPlayingRelatedVideo?currentRelatedVideo:currentVideo;
	}

	public boolean isPlayerActive() {
		return playerActive;
	}

	/**
	 * Deactivating clears both play flags, so a later prepared event holds the video instead of
	 * playing it.
	 */
	public void setPlayerActive(boolean playerActive) {
		this.playerActive = playerActive;
		
		if(!this.playerActive){
			isPlaying=false;
			isPlayingRelatedVideo=false;
		}
		
	}
	/**
	 * Gives "id - title" of currentVideo, or an empty string with an error log when no video has
	 * been set.
	 */
	public String getCurrentMediaLabel(){
		String label="";
		if(currentVideo!=null){
			label=currentVideo.getNewsID()+" - "+currentVideo.getTitle();
		}
		else Log.e(logtag, "current news is null !");		
		return label;
	}
	
	public int getCurrentMediaDuration(){
		return currentMediaDuration;
	}

}
