/*
 * Shows one news item as a landscape page and can host the app's shared video player inside it.
 * The news arrives as a fragment argument, and the data, image and player managers are fetched
 * from the application object in onCreate. The thumbnail comes from the image manager's memory
 * cache or is requested through the ImageLazyLoaderClient callbacks, and updateImage draws it.
 * startPlayer moves the player layout into this page, marks the player active and keeps the screen
 * on; stop clears the container, restores the thumbnail and its click handler. Swipe hint icons
 * are shown when playback starts and hidden again after DISMISS_TIME.
 */
package com.zalnodex.gan.views;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.data.DataManager;
import com.zalnodex.gan.data.ImageManager;
import com.zalnodex.gan.data.PlayerManager;
import com.zalnodex.gan.data.tasks.ImageLazyLoaderTask;
import com.zalnodex.gan.models.Category;
import com.zalnodex.gan.models.News;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class NewsLandscapeFragment extends Fragment implements ImageLazyLoaderTask.ImageLazyLoaderClient  {
	
	private static final String logtag = "NewsLandscapeFragment";

	/**
	 * Bundle key under which newInstance stores the news and onCreate reads it back.
	 */
	private static final String KEY_NEWS = "com.zalnodex.gan.views.NewsLandscapeFragment.News";
    /**
     * Delay in milliseconds before setupSwipeIconsAnimation hides the swipe icons, so they stay
     * visible for two seconds.
     */
    private static final int DISMISS_TIME = 2000; 
    
    private TextView categoryTitleTextView, newsViewsTextView, newsDateTextView, newsThemeTextView, newsTitleTextView;
	private RelativeLayout categoryRelativeLayout, disqusCommentRelativeLayout, watchedRelativeLayout;
	private ImageView newsImageView, newsPlayImageView, facebookShareImageView, twitterShareImageView, systemShareImageView;
	private ImageView swipeLeftImageView, swipeRightImageView;
	private ProgressBar progressBar;
	private LinearLayout newsVideoContainerLinearLayout;
	
	private News fragmentNews;
	private Category category;
	
	private SimpleDateFormat dateFormat;
	private Typeface categoryFont, titleFont;
	private ImageManager imageLoader;
	private PlayerManager playerManager;
    private DataManager dataManager;
	
	/**
	 * Passing the news through arguments rather than a constructor means the framework restores it
	 * when it recreates the fragment.
	 */
	public static NewsLandscapeFragment newInstance(News news) {
		NewsLandscapeFragment fragment = new NewsLandscapeFragment();
		Bundle args = new Bundle();
		args.putParcelable(KEY_NEWS, news);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// With no arguments an empty News is used, so later calls still have an object to work on.
		fragmentNews = (News) ((getArguments() != null) ? getArguments().getParcelable(KEY_NEWS) : new News());
		// May be null when no category matches the title; onCreateView then hides the badge, and
		// trackComScoreArticlePageView falls back to the playlist category.
		category = TomoNewsApplication.getApplication().getDataManager().getCategoryByTitle(fragmentNews.getCategory());
		dateFormat = new SimpleDateFormat(getString(R.string.standard_date_format), Locale.getDefault());
		categoryFont = Typeface.createFromAsset(getResources().getAssets(), "Gotham-Medium.otf");
		titleFont = Typeface.createFromAsset(getResources().getAssets(), "Gotham-Medium.otf"); 
		imageLoader = TomoNewsApplication.getApplication().getImageManager();
		playerManager = TomoNewsApplication.getApplication().getPlayerManager();
		dataManager = TomoNewsApplication.getApplication().getDataManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_news_landscape, container, false);
        categoryTitleTextView = (TextView) rootView.findViewById(R.id.news_category_name_textview);
        categoryRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.news_category_relativelayout);
        newsImageView = (ImageView) rootView.findViewById(R.id.news_image_imageview);
        newsPlayImageView = (ImageView) rootView.findViewById(R.id.news_image_play_imageview);
        progressBar =(ProgressBar) rootView.findViewById(R.id.news_image_progressbar);
        watchedRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.news_watched_relativelayout);
        newsViewsTextView =(TextView) rootView.findViewById(R.id.news_views_count_textview);
        newsDateTextView = (TextView) rootView.findViewById(R.id.news_date_textview);
        newsThemeTextView = (TextView) rootView.findViewById(R.id.news_theme_textview);
        newsTitleTextView =(TextView) rootView.findViewById(R.id.news_title_textview);
        disqusCommentRelativeLayout =(RelativeLayout) rootView.findViewById(R.id.news_comment_relativelayout);
        facebookShareImageView =(ImageView) rootView.findViewById(R.id.news_share_facebook_imagebutton);
        twitterShareImageView = (ImageView) rootView.findViewById(R.id.news_share_twitter_imagebutton);
        systemShareImageView = (ImageView) rootView.findViewById(R.id.news_share_system_imagebutton);
        newsVideoContainerLinearLayout = (LinearLayout) rootView.findViewById(R.id.news_video_container);
        swipeLeftImageView = (ImageView)  rootView.findViewById(R.id.player_swipeleft_imageview);
        swipeRightImageView = (ImageView) rootView.findViewById(R.id.player_swiperight_imageview);

        // Views are filled in only while attached and when the layout has the category text view;
        // otherwise the bare inflated layout is returned.
        if(isAdded()&& categoryTitleTextView!=null){
            categoryTitleTextView.setTypeface(categoryFont);
            newsTitleTextView.setTypeface(titleFont);
            
            categoryRelativeLayout.setVisibility(View.VISIBLE);
            if(category != null) {
            	categoryRelativeLayout.setVisibility(View.VISIBLE);
                categoryTitleTextView.setText(category.getTitle());
                // Requires the badge background to be a LayerDrawable whose first layer is a
                // GradientDrawable; only that layer is recoloured.
                LayerDrawable layers = (LayerDrawable) categoryRelativeLayout.getBackground();
                GradientDrawable shape = (GradientDrawable) layers.getDrawable(0);
                try {
                	// The stored color has no leading '#', so "FF0000" becomes "#FF0000". A
                	// malformed value makes parseColor throw, and the catch uses the standard
                	// category color instead.
                	shape.setColor(Color.parseColor("#"+ category.getColor()));
				} catch (Exception e) {
					shape.setColor(getResources().getColor(R.color.category_standard_background_color));
				}
            } else {
            	categoryRelativeLayout.setVisibility(View.INVISIBLE);
            }
            // The spinner and gray placeholder stay until updateImage receives a bitmap for this
            // news and hides the spinner.
            progressBar.setVisibility(View.VISIBLE);
            newsImageView.setImageResource(android.R.color.darker_gray);
            
            // The cache is keyed by news id. On a miss this fragment is queued as a client, and
            // the loader can read getImageUrl and getImageId and deliver the bitmap through
            // updateImage.
            Bitmap bitmap = imageLoader.getBitmapFromMemoryCache(fragmentNews.getNewsID());
            if (bitmap == null) {
            	imageLoader.addRequest(this);
            } else {
            	updateImage(getImageUrl(), bitmap);
            }
            
            // A watched item shows the watched overlay in place of the play icon.
            if (dataManager.isWatchedVideo(fragmentNews)) {
            	 watchedRelativeLayout.setVisibility(View.VISIBLE);
            	 newsPlayImageView.setVisibility(View.INVISIBLE);
            } else {
            	 watchedRelativeLayout.setVisibility(View.GONE);
            	 newsPlayImageView.setVisibility(View.VISIBLE);
            }
            
            // Tapping the thumbnail starts playback; startPlayer removes this listener and stop
            // installs it again.
            newsImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					 // Clicks can still arrive after the fragment is detached, so every handler
					 // here checks isAdded before acting.
					 if(isAdded()){
						 playMedia();
					 }
				}
			});
            
            newsViewsTextView.setText(String.valueOf(fragmentNews.getViews()));
            newsDateTextView.setText(dateFormat.format(fragmentNews.getDate()));
            newsThemeTextView.setText(fragmentNews.getTheme());
            newsTitleTextView.setText(fragmentNews.getTitle());
            
            disqusCommentRelativeLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isAdded()){
						commentWithDisqus(fragmentNews);
					}
				}
			});
            
         	facebookShareImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isAdded()){
						shareWithFacebook(fragmentNews);
					}
				}
			});
         	twitterShareImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isAdded()){
						shareWithTwitter(fragmentNews);
					}
				}
			});
         	systemShareImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					 if(isAdded()){
						 shareWithSystemShare(fragmentNews);
					 }
				}
			});
         	

            // When another page already has the player running, the container is painted black to
            // match the player area.
            if (playerManager.isPlayerActive()){
            	newsVideoContainerLinearLayout.setBackgroundColor(getResources().getColor(R.color.background_black));
            }
         	
           // The swipe hints stay hidden until playback starts, when resetSwipeIcons shows them.
           swipeLeftImageView.setVisibility(View.GONE);
           swipeRightImageView.setVisibility(View.GONE);
    
        }
        return rootView;
	}
	
	
    @Override 
    public void onResume() {
        super.onResume();
        // Playback is rebuilt here only if the player is active and this page's news id equals the
        // current visible news. Any other page just records the landscape list screen.
        if (playerManager.isPlayerActive() && fragmentNews.getNewsID().equals(dataManager.getCurrentVisibleNews().getNewsID())) {
        	
        	startPlayer();
        	playerManager.resumePlayer();
        	TomoNewsApplication.getApplication().trackScreen(getString(R.string.ga_screen_video_landscape));
        	
        } else {
        	TomoNewsApplication.getApplication().trackScreen(getString(R.string.ga_screen_category_list_landscape));
        }
    }
    
    /**
     * Same steps as the playback branch of onResume, but skipped when the fragment is not
     * attached.
     */
    public void resumePlayer() {
    	if(isAdded()){
    		startPlayer();
        	playerManager.resumePlayer();
    	}
    }
    
	/**
	 * Order matters: the icons are shown first, the player is moved in, playback starts, and only
	 * then is the hide timer scheduled.
	 */
	private void playMedia() {
		
		if (isAdded()) {
			// reset swipe icons visibilities
			resetSwipeIcons();
			startPlayer();
			
			try {
				playerManager.playMedia(fragmentNews, this);
			} catch (Exception e) {
				// playback errors are ignored
			}
	
			// add swipe icons animation
			setupSwipeIconsAnimation();
		}
	}
	
	/**
	 * The comScore view must be tracked before setPlayerActive(true), because
	 * trackComScoreArticlePageView reports nothing once the player is active.
	 */
	private void startPlayer() {
		trackComScoreArticlePageView();
		TomoNewsApplication.getApplication().trackComScoreStreamSenseSetClip(fragmentNews);
		
    	playerManager.setPlayerActive(true);
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				
		// The player fills the container (weight 1) and is centred.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		params.weight=1;
		RelativeLayout playerLayout = playerManager.getPlayerLayout();
		playerLayout.setGravity(Gravity.CENTER);
		playerLayout.setLayoutParams(params);
		// The player layout is a single shared view, so any earlier child is removed before it is
		// added here.
		if (newsVideoContainerLinearLayout.getChildCount()>0) {
			newsVideoContainerLinearLayout.removeAllViews();
		}
		newsVideoContainerLinearLayout.addView(playerLayout);
		newsVideoContainerLinearLayout.setBackgroundColor(getResources().getColor(R.color.background_black));
		// While the player covers the thumbnail, taps on the image do nothing and the image shows
		// the gray placeholder.
		newsImageView.setOnClickListener(null);
		newsImageView.setImageResource(android.R.color.darker_gray);
	}
    
	/**
	 * If the player is inactive, only the icons are hidden. Otherwise the player is moved in and
	 * either the related video or this page's news becomes the current visible news and is played.
	 */
	public void play(){
		 if (!playerManager.isPlayerActive()) {
			 Log.e(logtag, "player is not active");
			 swipeLeftImageView.setVisibility(View.GONE);
	         swipeRightImageView.setVisibility(View.GONE);
		 } else {
			// reset swipe icons visibilities
				resetSwipeIcons();
				startPlayer();
				if (playerManager.isPlayingRelatedVideo()) {
					TomoNewsApplication.getApplication().getDataManager().setCurrentVisibleNews(playerManager.getPlayingNews());
					// playMedia is posted to the current thread's looper and runs 200 ms after
					// play returns, after startPlayer's view changes.
					new Handler().postDelayed(new Runnable() {
			    		public void run() {
			    			playerManager.playMedia(playerManager.getPlayingRelatedNews(), NewsLandscapeFragment.this);
			    		}
			        }, 200);
				}
				else {
					TomoNewsApplication.getApplication().getDataManager().setCurrentVisibleNews(fragmentNews);
					new Handler().postDelayed(new Runnable() {
			    		public void run() {
			    			playerManager.playMedia(fragmentNews, NewsLandscapeFragment.this);
			    		}
			        }, 200);		
				}
				
				// add swipe icons animation
				setupSwipeIconsAnimation();
		 }
	   
	}
	
	/**
	 * The parent must be a ViewPagerFragment; the player is marked active before that parent moves
	 * on.
	 */
	public void playNext(){
		playerManager.setPlayerActive(true);
		((ViewPagerFragment)getParentFragment()).playNext();
	}
	
	/**
	 * Undoes startPlayer: the player is released, the container emptied, and the thumbnail
	 * reloaded the same way as in onCreateView.
	 */
	public void stop() {
		playerManager.setPlayerActive(false);
		playerManager.stopAndClear();
		newsVideoContainerLinearLayout.removeAllViews();
		Bitmap bitmap = imageLoader.getBitmapFromMemoryCache(fragmentNews.getNewsID());
    	if (bitmap == null) {
        	imageLoader.addRequest(this);
        } else {
        	updateImage(getImageUrl(), bitmap);
        }
		// Restores the tap-to-play handler that startPlayer removed.
		newsImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isAdded()){
					 playMedia();
				 }
			}
		});
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// After rotation the current visible news is set to what the player is actually playing,
    	// which can be a related video rather than this page's news.
    	if (playerManager.isPlayerActive() && playerManager.getPlayingNews()!=null) {
    		dataManager.setCurrentVisibleNews(playerManager.getPlayingNews());
    	}
    }
    
    private void resetSwipeIcons() {
    	swipeLeftImageView.setVisibility(View.VISIBLE);
        swipeRightImageView.setVisibility(View.VISIBLE);
    }
	
    /**
     * The hide runs only if the fragment is still attached after DISMISS_TIME; a later play
     * schedules its own hide.
     */
    private void setupSwipeIconsAnimation() {
    	new Handler().postDelayed(new Runnable() {
    		public void run() {
    			if (isAdded()) {
		            swipeLeftImageView.setVisibility(View.GONE);
		            swipeRightImageView.setVisibility(View.GONE);
    			}
    		}
        }, DISMISS_TIME);
    }

	@Override
	public String getImageUrl() {
		return fragmentNews.getDefaultImageURL();
	}

	@Override
	public void updateImage(String imageURL, Bitmap image) {
		// Late or stale callbacks are ignored: the bitmap is applied only while attached and when
		// its URL equals this news's default image URL.
		if(fragmentNews != null && newsImageView!=null && isAdded() && fragmentNews.getDefaultImageURL().equals(imageURL)) {
			if (progressBar!=null) {
				progressBar.setVisibility(View.GONE);
			}
			newsImageView.setImageBitmap(image);
			// Black fills any area the bitmap does not cover.
			newsImageView.setBackgroundColor(getResources().getColor(R.color.background_black));
		}
	}

	@Override
	public void displayMessage(String message) {
		TomoNewsApplication.getApplication().displayMessage(message, Toast.LENGTH_LONG);
	}

	@Override
	public String getImageId() {
		return fragmentNews.getNewsID();
	}
	
	private void commentWithDisqus(News news){
    	// Each comment or share action records an analytics event first, then hands off to the
    	// hosting activity, which must be a MainActivity.
    	trackShareEvent(R.string.google_analytics_action_ListingPage_CommentView, news);
    	((MainActivity)getActivity()).commentWithDisqus(news);
    }
    
    /**
     * The link shared is the share_url string resource followed by the news id.
     */
    private void shareWithFacebook(News news){
    	trackShareEvent(R.string.google_analytics_action_ListingPage_FBShareAttempt, news);
    	((MainActivity)getActivity()).shareWithFacebook(getString(R.string.share_url) + news.getNewsID() ,news.getTitle(), news.getDefaultImageURL(), R.string.google_analytics_category_ListingPage, news);
    }
    private void shareWithTwitter(News news){
    	trackShareEvent(R.string.google_analytics_action_ListingPage_TwitterShareAttempt, news);
    	((MainActivity)getActivity()).shareWithTwitter(getString(R.string.share_url) + news.getNewsID() ,news.getTitle(), news.getDefaultImageURL(), R.string.google_analytics_category_ListingPage, news);
    }
    private void shareWithSystemShare(News news){
    	trackShareEvent(R.string.google_analytics_action_ListingPage_AttemptXShare, news);
    	((MainActivity)getActivity()).shareWithSystemShare(getString(R.string.share_url) + news.getNewsID() ,news.getTitle(), R.string.google_analytics_category_ListingPage, news);
    }
    
    /**
     * The event label joins id and title, e.g. news "42" titled "Flood" gives "42 - Flood".
     */
    private void trackShareEvent(int trackerAction, News news){
    	TomoNewsApplication.getApplication().trackEvent(R.string.google_analytics_category_VideoPage, trackerAction, news.getNewsID() + " - " + news.getTitle());

    }
    
    public void trackVideoEvent(int action, String videoLabel) {
    	TomoNewsApplication.getApplication().trackEvent(R.string.google_analytics_category_VideoPage, action, videoLabel);
    }
    
    /**
     * The category passed along may be null when no category matched this news.
     */
    public void trackNGSVideoEvent(int totalSec, int percent) {
    	TomoNewsApplication.getApplication().trackNGSVideoProgress(category, fragmentNews, totalSec, percent);
    }
    
    public void trackComScoreArticlePageView() {
    	// The title comes from the current visible news, not this page's news, so a related video
    	// is reported under its own title.
    	if (!playerManager.isPlayerActive()){ // this is invoked when start a new video only
	    	String newsTitle = dataManager.getCurrentVisibleNews().getTitle();  // title of the news to be streamed
	    	// The playlist type chooses the section label. The category case prefers this page's
	    	// category and otherwise uses the playlist's category, and every other type reports
	    	// nothing.
	    	switch (dataManager.getCurrentPlaylistType()) {
	    		case NEWS_MYTOMO :
	    			TomoNewsApplication.getApplication().trackComScoreView(R.string.menu_option_MyTomoNews, newsTitle, R.string.comScore_analytics_label_content_video);
	    			break;
	    		case NEWS_LATEST :
	    			TomoNewsApplication.getApplication().trackComScoreView(R.string.menu_option_LatestNews, newsTitle, R.string.comScore_analytics_label_content_video);
	    			break;
	    		case NEWS_CATEGORY :
	    			TomoNewsApplication.getApplication().trackComScoreView((category != null ? category : dataManager.getCurrentPlaylistCategory()).getTitle(), newsTitle, R.string.comScore_analytics_label_content_video);
	    			break;
	    		default :
	    			break;
	    	}
    	}
    }
	
}
