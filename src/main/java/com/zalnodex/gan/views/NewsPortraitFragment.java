/*
 * Shows one news item in portrait as a ListView whose header holds the item's image, title, date,
 * text, links and share buttons, with related news listed below it. Two News references drive
 * everything: fragmentNews comes from the arguments and fixes which related list is fetched, while
 * playingNews is what the header shows and can switch to a related item. Related items arrive page
 * by page through DownloadRelatedNewsTask into relatedNewsList, the same list NewsAdapter renders.
 * Images come from the ImageManager memory cache, or by passing this fragment to the loader, which
 * calls back through getImageUrl, getImageId and updateImage. Playback moves the PlayerManager
 * layout into the video container and swaps which of the two image blocks is visible.
 */
package com.zalnodex.gan.views;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.data.DataManager;
import com.zalnodex.gan.data.ImageManager;
import com.zalnodex.gan.data.PlayerManager;
import com.zalnodex.gan.data.tasks.DownloadRelatedNewsTask;
import com.zalnodex.gan.data.tasks.DownloadTask;
import com.zalnodex.gan.data.tasks.ImageLazyLoaderTask;
import com.zalnodex.gan.models.AdditionalImage;
import com.zalnodex.gan.models.Category;
import com.zalnodex.gan.models.News;
import com.zalnodex.gan.models.Settings;
import com.zalnodex.gan.views.adapters.NewsAdapter;
import com.zalnodex.gan.views.util.DataStore;
import com.zalnodex.gan.views.util.EndlessScrollListener;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class NewsPortraitFragment extends Fragment implements DownloadTask.DownloadListener<ArrayList<News>>, ImageLazyLoaderTask.ImageLazyLoaderClient {

    /**
     * Line cap used while the news text is expanded by "read more".
     */
    private static final int NEWS_CONTENT_LINE_MAX_LIMIT = 400;
    /**
     * Line cap for the collapsed text; more lines than this after layout turns on the "read more"
     * control.
     */
    private static final int NEWS_CONTENT_LINE_SHORT_LIMIT = 12;
    private static final String logtag = NewsPortraitFragment.class.getSimpleName();

    /**
     * Bundle key under which newInstance stores the News and onCreate reads it back.
     */
    private static final String KEY_NEWS = "com.zalnodex.gan.views.NewsPortraitFragment.News";

    private ListView newsListView;
    private NewsAdapter newsAdapter;
    /**
     * The same list instance is handed to NewsAdapter, so it is only cleared or appended to,
     * followed by notifyDataSetChanged.
     */
    private ArrayList<News> relatedNewsList;
    private SimpleDateFormat dateFormat;
    private ImageManager imageLoader;
    private PlayerManager playerManager;
    private ViewGroup headerView;
    
    /**
     * The news this fragment was created for; related pages are always requested for it.
     */
    private News fragmentNews;
    /**
     * The news the header currently shows; starts equal to fragmentNews and changes when a related
     * item is chosen or the player reports one.
     */
    private News playingNews;
    private TextView newsTitleTextView;
    private TextView newsDateTextView;
    private TextView newsContentTextView;
    private TextView newsViewsTextView;
    private TextView newsThemeTextView;
    private TextView newsMobileDescriptionTextView;
    private TextView newsMoreContentTextView;
    private TextView newsLessContentTextView;
    private TextView categoryTitleTextView;
    private RelativeLayout videoRelativeLayout;
    private RelativeLayout watchedRelativeLayout;
    private ImageView newsImageView;
    private ImageView newsPlayImageView;
    private ImageView categoryImageView;
    private ProgressBar progressBar;
    
    private RelativeLayout newsContentReadRelativeLayout;
    private RelativeLayout newsContainerRelativeLayout;
    private RelativeLayout disqusCommentRelativeLayout;
    
    private LinearLayout newsVideoContainerLinearLayout;
    private LinearLayout newsAdditionalImagesLinearLayout;
    /**
     * Image views keyed by additional image index; updateImage finds a view here when a loaded URL
     * matches one of playingNews's additional images.
     */
    private SparseArray<ImageView> additionalImageViewArray;

    private ImageView facebookShareImageView;
    private ImageView twitterShareImageView;
    private ImageView systemShareImageView;

    private RelativeLayout headerVideoRelativeLayout;
    private RelativeLayout headerWatchedRelativeLayout;
    private ImageView headerNewsImageView;
    private ImageView headerNewsPlayImageView;
    private ImageView headerCategoryImageView;
    private ProgressBar headerProgressBar;

    /**
     * Set once the layout listener sees more lines than the short limit; after that the listener
     * leaves the text alone and the read control is allowed to toggle.
     */
    private boolean isNewsContentShortened;
    /**
     * Current maxLines of the content view, either the short or the max limit.
     */
    private int viewableLines = NEWS_CONTENT_LINE_SHORT_LIMIT;
    private int pos = 0;
    
    private Typeface titleFont;
    private Typeface contentFont;
    
    private DataManager dataManager;
    
    // Reflective access to the child fragment manager, cleared on detach
	private static final Field sChildFragmentManagerField;
	static {
		// Runs once per class load; if the field is missing, f stays null and onDetach skips the
		// reset.
		Field f = null;
		try {
			// Private field of the support Fragment class that holds its child fragment manager.
			f = Fragment.class.getDeclaredField("mChildFragmentManager");
			f.setAccessible(true);
		} catch (NoSuchFieldException e) {
			// Nothing to do.
		}
		sChildFragmentManagerField = f;
	}

    /**
     * Factory that stores the news as a Parcelable argument so it is restored with the fragment.
     */
    public static NewsPortraitFragment newInstance(News news) {
        NewsPortraitFragment newsFragment = new NewsPortraitFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_NEWS, news);
        newsFragment.setArguments(args);
        return newsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        relatedNewsList = new ArrayList<News>();
        // Without arguments an empty News is used, so the rest of the code can read fragmentNews
        // without a null check.
        fragmentNews = getArguments() != null ? (News) getArguments().getParcelable(KEY_NEWS) : new News();
        playingNews = fragmentNews;
        
        Log.d("FragmentNews " + fragmentNews.getNewsID(), "create news portrait");
        
        // Date pattern comes from a string resource, formatted in the device locale;
        // updateMainNews uses it for the date line.
        dateFormat = new SimpleDateFormat(getString(R.string.standard_date_format), Locale.getDefault());
        // Both typefaces are loaded from assets once per instance and applied in createNewsView.
        titleFont = Typeface.createFromAsset(getResources().getAssets(), "Gotham-Medium.otf");
        contentFont = Typeface.createFromAsset(getResources().getAssets(), "Gotham-Book.otf");
        imageLoader = TomoNewsApplication.getApplication().getImageManager();
        playerManager = TomoNewsApplication.getApplication().getPlayerManager();
        dataManager = TomoNewsApplication.getApplication().getDataManager();
        additionalImageViewArray = new SparseArray<ImageView>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_news, container, false);
        videoRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.news_container_relativelayout);
        categoryTitleTextView = (TextView) rootView.findViewById(R.id.news_category_title_textview);
        newsListView = (ListView) rootView.findViewById(R.id.news_listview);
        categoryImageView = (ImageView) rootView.findViewById(R.id.news_categoryoverlay_imageview);
        newsVideoContainerLinearLayout = (LinearLayout) rootView.findViewById(R.id.news_video_container);
        newsImageView = (ImageView) rootView.findViewById(R.id.news_image_imageview);
        newsPlayImageView = (ImageView) rootView.findViewById(R.id.news_image_play_imageview);
        progressBar = (ProgressBar) rootView.findViewById(R.id.news_image_progressbar);
        watchedRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.news_watched_relativelayout);
        
        // add listview header
        headerView = (ViewGroup) inflater.inflate(R.layout.listview_news_main, null);

        // listview scroll into endless mode
        newsListView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Each page the scroll listener asks for starts a download whose results
                // onDownloadCompleted appends.
                requestPage(page);
            }
        });

        newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is the header view, so list rows are shifted by one: position 3 maps
                // to relatedNewsList.get(2).
                if (position > 0) {
                    playRelatedVideo(relatedNewsList.get(position - 1));
                    // Jumps back to the header so the newly shown item is visible.
                    newsListView.setSelection(0);
                }
            }
        });
        
        // create news header
        createNewsView(headerView);
        newsListView.addHeaderView(headerView);
        newsAdapter = new NewsAdapter(getActivity(), relatedNewsList);
        newsListView.setAdapter(newsAdapter);
        
        // restore previous player state
        if (playerManager.isPlayerActive()) {
        	videoRelativeLayout.setVisibility(View.VISIBLE);
            headerVideoRelativeLayout.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Binds the header's views, fills them from playingNews, then wires the read more and less
     * control, the comment and share buttons, the watched state, the image load and the image tap.
     */
    public void createNewsView(ViewGroup convertView) {

        newsAdditionalImagesLinearLayout = (LinearLayout) convertView.findViewById(R.id.news_content_additional_image_linearlayout);
        newsContainerRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.news_content_relativelayout);
        newsViewsTextView = (TextView) convertView.findViewById(R.id.news_views_count_textview);
        newsDateTextView = (TextView) convertView.findViewById(R.id.news_date_textview);
        newsThemeTextView = (TextView) convertView.findViewById(R.id.news_theme_textview);
        newsTitleTextView = (TextView) convertView.findViewById(R.id.news_title_textview);
        newsMobileDescriptionTextView = (TextView) convertView.findViewById(R.id.news_mobile_desc_textview);
        newsContentTextView = (TextView) convertView.findViewById(R.id.news_content_textview);

        newsContentReadRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.news_content_read_relativelayout);
        newsMoreContentTextView = (TextView) convertView.findViewById(R.id.news_content_readmore_textview);
        newsLessContentTextView = (TextView) convertView.findViewById(R.id.news_content_readless_textview);

        disqusCommentRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.news_comment_relativelayout);
        facebookShareImageView = (ImageView) convertView.findViewById(R.id.news_share_facebook_imagebutton);
        twitterShareImageView = (ImageView) convertView.findViewById(R.id.news_share_twitter_imagebutton);
        systemShareImageView = (ImageView) convertView.findViewById(R.id.news_share_system_imagebutton);

        headerVideoRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.news_container_image_relativelayout);
        headerCategoryImageView = (ImageView) convertView.findViewById(R.id.news_categoryoverlay_imageview);
        headerNewsImageView = (ImageView) convertView.findViewById(R.id.news_image_imageview);
        headerNewsPlayImageView = (ImageView) convertView.findViewById(R.id.news_image_play_imageview);
        headerProgressBar = (ProgressBar) convertView.findViewById(R.id.news_image_progressbar);
        headerWatchedRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.news_watched_relativelayout);

        
        // set title font
        newsTitleTextView.setTypeface(titleFont);
        newsMobileDescriptionTextView.setTypeface(titleFont);
        newsDateTextView.setTypeface(titleFont);
        newsContentTextView.setTypeface(contentFont);
        newsContainerRelativeLayout.setBackgroundColor(getResources().getColor(R.color.background_white));

        // retrieve and display current news content 
        updateMainNews(true);

        // Text line counts are known only after layout, so the decision to collapse is made here.
        // It fires on every layout pass but stops changing anything once the text has been
        // shortened.
        newsContentTextView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (!isNewsContentShortened) {
                            if (newsContentTextView.getLineCount() > NEWS_CONTENT_LINE_SHORT_LIMIT) {
                                isNewsContentShortened = true;
                                newsContentTextView.setMaxLines(viewableLines);
                                newsMoreContentTextView.setVisibility(View.VISIBLE);
                                newsLessContentTextView.setVisibility(View.INVISIBLE);
                            } else {
                                isNewsContentShortened = false;
                                newsMoreContentTextView.setVisibility(View.INVISIBLE);
                                newsLessContentTextView.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                });

        // Toggles between the short and max limits. Collapsing also scrolls the list back up after
        // 50 ms so the text's start is in view.
        newsContentReadRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNewsContentShortened) {
                    if (viewableLines == NEWS_CONTENT_LINE_SHORT_LIMIT) {
                        viewableLines = NEWS_CONTENT_LINE_MAX_LIMIT;
                        newsContentTextView.setMaxLines(viewableLines);
                        newsMoreContentTextView.setVisibility(View.INVISIBLE);
                        newsLessContentTextView.setVisibility(View.VISIBLE);
                    } else {
                        viewableLines = NEWS_CONTENT_LINE_SHORT_LIMIT;
                        newsContentTextView.setMaxLines(viewableLines);
                        newsMoreContentTextView.setVisibility(View.VISIBLE);
                        newsLessContentTextView.setVisibility(View.INVISIBLE);
                        newsListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                // With the header image shown, the header is placed above the top
                                // by the image height (300 px tall gives offset -300), so the
                                // text, not the image, lands at the top.
                                if (headerVideoRelativeLayout.getVisibility() == View.VISIBLE) 
                                	newsListView.smoothScrollToPositionFromTop(0, -headerNewsImageView.getHeight(), 50);
                                else
                                	newsListView.smoothScrollToPositionFromTop(0, 0, 50);
                            }
                        }, 50L);
                    }
                }
            }
        });
        // Starts collapsed; the layout listener then hides the controls if the text fits within
        // the short limit.
        viewableLines = NEWS_CONTENT_LINE_SHORT_LIMIT;
        newsContentTextView.setMaxLines(viewableLines);
        newsMoreContentTextView.setVisibility(View.VISIBLE);
        newsLessContentTextView.setVisibility(View.INVISIBLE);
        newsListView.invalidate();

        disqusCommentRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each handler calls MainActivity through getActivity, so it does nothing once the
                // fragment is detached.
                if (getActivity() != null)
                    commentWithDisqus();
            }
        });

        facebookShareImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null)
                    shareWithFacebook();
            }
        });

        twitterShareImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null)
                    shareWithTwitter();
            }
        });

        systemShareImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null)
                    shareWithSystemShare();
            }
        });
        
        // setup main news image
        headerProgressBar.setVisibility(View.VISIBLE);
        // Gray placeholder with a spinner until the bitmap arrives through updateImage.
        headerNewsImageView.setImageResource(android.R.color.darker_gray);
        
        // The watched overlay and play icon are set on both the header block and the root video
        // block so they agree whichever one is shown.
        if (dataManager.isWatchedVideo(fragmentNews)) {
        	headerWatchedRelativeLayout.setVisibility(View.VISIBLE);
        	headerNewsPlayImageView.setVisibility(View.INVISIBLE);
        	watchedRelativeLayout.setVisibility(View.VISIBLE);
        	newsPlayImageView.setVisibility(View.INVISIBLE);
        } else {
        	headerWatchedRelativeLayout.setVisibility(View.GONE);
        	headerNewsPlayImageView.setVisibility(View.VISIBLE);
        	watchedRelativeLayout.setVisibility(View.GONE);
        	newsPlayImageView.setVisibility(View.VISIBLE);
        }
        
        // ask for image only if it is not already in cache
        if (fragmentNews != null) {
            // The cache is keyed by news ID. On a miss the loader is given this fragment and later
            // calls updateImage.
            Bitmap bitmap = imageLoader.getBitmapFromMemoryCache(playingNews.getNewsID());
            if (bitmap == null) {
            	imageLoader.addRequest(this);
            } else {
                updateImage(getImageUrl(), bitmap);
            }
        }

        // Tapping the header image starts playback and replaces the image block with the video
        // container.
        headerNewsImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	
            	if (isAdded()) {
                	playMedia(false);
			        headerVideoRelativeLayout.setVisibility(View.GONE);
			        videoRelativeLayout.setVisibility(View.VISIBLE);
            	}            	
            }
        });
    }

    /**
     * Fills the header from playingNews: image, category colours, counters, title, description,
     * text, and the hat tip and topic link rows. It optionally restarts the related list.
     */
    private void updateMainNews(boolean updateRelatedNews) {
    	
    	Log.d("FragmentNews " + fragmentNews.getNewsID(), "updateMainNews");
    	
        if (playingNews != null) {
        	
        	Bitmap bitmap = imageLoader.getBitmapFromMemoryCache(playingNews.getNewsID());
        	if (bitmap == null) {
		    	headerProgressBar.setVisibility(View.VISIBLE);
		        headerNewsImageView.setImageResource(android.R.color.darker_gray);
		        
		        imageLoader.addRequest(this);
        	} else {
        		updateImage(playingNews.getDefaultImageURL(), bitmap);
        	}
            
        	// display additional news info
            Category playingCategory = TomoNewsApplication.getApplication().getDataManager().getCategoryByTitle(playingNews.getCategory());
            if (playingCategory != null) {
                categoryTitleTextView.setText(playingCategory.getTitle());
                try {
                    // The category colour is stored without "#"; if Color.parseColor rejects it,
                    // both views fall back to the standard text colour. An unknown category gets
                    // the standard background colour instead.
                    categoryTitleTextView.setBackgroundColor(Color.parseColor("#" + playingCategory.getColor()));
                    headerCategoryImageView.setBackgroundColor(Color.parseColor("#" + playingCategory.getColor()));
                } catch (Exception ex) {
                    categoryTitleTextView.setBackgroundColor(getResources().getColor(R.color.category_standard_text_color));
                    headerCategoryImageView.setBackgroundColor(getResources().getColor(R.color.category_standard_text_color));
                }
            } else {
                categoryTitleTextView.setBackgroundColor(getResources().getColor(R.color.category_standard_background_color));
                headerCategoryImageView.setBackgroundColor(getResources().getColor(R.color.category_standard_background_color));
            }

            newsViewsTextView.setText(String.valueOf(playingNews.getViews()));
            newsDateTextView.setText(dateFormat.format(playingNews.getDate()));
            newsThemeTextView.setText(playingNews.getTheme());
            newsTitleTextView.setText(playingNews.getTitle());
            newsMobileDescriptionTextView.setText(playingNews.getDescription());
            
            Settings.Language selectedLanguage = TomoNewsApplication.getApplication().getSettingsManager().getSelectedLanguage(); 
            // For Japanese the content view is not set, so it keeps whatever text it had before.
            if (selectedLanguage != Settings.Language.JAPANESE) {
            	// Html.fromHtml treats raw line breaks as spaces, so carriage returns are turned
            	// into <br/> to keep paragraphs.
            	newsContentTextView.setText(Html.fromHtml(playingNews.getFullDescription().replace("\r", "<br/>")));
            }
            
            // display hat tip and topic links
            newsAdditionalImagesLinearLayout.removeAllViews();
            additionalImageViewArray = new SparseArray<ImageView>();
            
            if (!(playingNews.getHatTip() == null || playingNews.getHatTip().isEmpty())) {
                TextView tv = new TextView(getActivity());
                // Shows a link-styled hat tip, but the tap is handled by the listener below, not
                // by the span.
                tv.setText(Html.fromHtml("H/T: <a href=\"" + playingNews.getHatTipUrl() + "\">" + playingNews.getHatTip() + "</a>"));
                tv.setOnClickListener(new View.OnClickListener() {
                	@Override
                	public void onClick(View view) {
			        	// playingNews is read when tapped, so the URL is that of the item shown at
			        	// that moment. The web page replaces the drawer content and is put on the
			        	// back stack.
			        	NewWebViewFragment newFragment = NewWebViewFragment.newInstance(playingNews.getHatTipUrl());
			        	FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			            transaction.replace(R.id.drawer_content_layout, newFragment);
			            transaction.addToBackStack(null);
			            transaction.commit();
                	}
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Margins are in pixels here, not dp.
                lp.setMargins(0, 40, 0, 0);
                tv.setLayoutParams(lp);
                tv.setTextAppearance(getActivity(), R.style.News_Content);
                tv.setTypeface(titleFont);
                newsAdditionalImagesLinearLayout.addView(tv);
            }
            
            if (!(playingNews.getTopic() == null || playingNews.getTopic().isEmpty())) {
                TextView tv = new TextView(getActivity());
                tv.setText(Html.fromHtml("More on: <a href=\"\">" + playingNews.getTopic() + "</a>"));
                tv.setOnClickListener(new View.OnClickListener() {
                	@Override
                	public void onClick(View view) {
		        		// Puts the topic into DataStore as a read-more search with an empty search
		        		// query, then leaves this screen with a back press.
		        		DataStore.getInstance().setReadMoreQuery(playingNews.getTopic());
		        		DataStore.getInstance().setReadMoreSearch(true);
		        		DataStore.getInstance().setSearchQuery("");
		        		getActivity().onBackPressed();
                	}
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 40, 0, 0);
                tv.setLayoutParams(lp);
                tv.setTextAppearance(getActivity(), R.style.News_Content);
                newsAdditionalImagesLinearLayout.addView(tv);
            }
            
            
            // displayPlayingRelatedNews passes false, so choosing a related item keeps the current
            // list instead of reloading it.
            if (updateRelatedNews) {
                // request related videos
                relatedNewsList.clear();
                requestPage(EndlessScrollListener.startingPageIndex);
            }
        }
    }

    @Override
    public void onDownloadCompleted(final ArrayList<News> relatedNewsList) {
        if (isAdded()) {
            if (this.relatedNewsList != null && !this.relatedNewsList.isEmpty()) {
                this.relatedNewsList.addAll(relatedNewsList);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        newsAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                this.relatedNewsList.clear();
                this.relatedNewsList.addAll(relatedNewsList);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        newsAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * startPlayer marks the player active, so the first branch depends only on isResuming. Every
     * caller here passes false, so the news is played directly when it is the fragment's own, or
     * as a related clip otherwise.
     */
    private void playMedia(boolean isResuming) {
        
    	if (isAdded()) {
	       	// start player
	    	startPlayer();
	    	
	    	try {
	    		if (playerManager.isPlayerActive() && isResuming) {
	    			playerManager.resumePlayer();
	    		} else if (fragmentNews.getNewsID().equals(playingNews.getNewsID())) {
	            	playerManager.playMedia(playingNews, this);
                } else {
                	playRelatedVideo(playingNews);
                }
	        } catch (Exception e) {
	        	
	        }
    	} 	
    }
    
	/**
	 * Hides the search icon while this screen is up; onDestroy shows it again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		Log.d("FragmentNews " + fragmentNews.getNewsID(), "resume");
		
		((MainActivity)getActivity()).setSearchIconVisibility(false);
        
        // Resumes only if this fragment's news is the one DataManager marks as currently visible,
        // so other live instances stay idle.
        if (playerManager.isPlayerActive() && fragmentNews.getNewsID().equals(dataManager.getCurrentVisibleNews().getNewsID())) {
        	startPlayer();
            playerManager.resumePlayer();
	        videoRelativeLayout.setVisibility(View.VISIBLE);
	        headerVideoRelativeLayout.setVisibility(View.GONE);
        }
	}
    
	/**
	 * Moves the shared player view into this fragment's video container and keeps the screen on.
	 * The page view is tracked before the player is set active, because
	 * trackComScoreArticlePageView reports nothing once the player is active.
	 */
	private void startPlayer() {
		
		trackComScoreArticlePageView();
		TomoNewsApplication.getApplication().trackComScoreStreamSenseSetClip(playingNews);
		
        playerManager.setPlayerActive(true);
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        params.weight = 1.0f;
        
        RelativeLayout player = playerManager.getPlayerLayout();
        player.setGravity(Gravity.CENTER);
        player.setLayoutParams(params);
        
        // The player layout is shared, so any previous child is removed before it is added again.
        if (newsVideoContainerLinearLayout.getChildCount() > 0)
        	newsVideoContainerLinearLayout.removeAllViews();
        newsVideoContainerLinearLayout.addView(player);
        
        // The image click is dropped while playing; stop() installs it again.
        newsImageView.setOnClickListener(null);
        newsImageView.setImageResource(android.R.color.darker_gray);
        
        videoRelativeLayout.setVisibility(View.VISIBLE);
        headerVideoRelativeLayout.setVisibility(View.GONE);
	}
	
    /**
     * Logs the choice, switches the player only if it is already active, and always updates the
     * header to the chosen item.
     */
    private void playRelatedVideo(News news) {
    	
		trackVideoEvent(R.string.google_analytics_action_VideoPage_RelatedSelected, news.getNewsID() + " - " + news.getTitle());
		TomoNewsApplication.getApplication().trackComScoreStreamSenseSetClip(news);
    	
        if (isAdded()) {
        	if (playerManager.isPlayerActive())
        		playerManager.playRelatedMedia(fragmentNews, news);
            displayPlayingRelatedNews(news);
        }
    }
    
    /**
     * Picks what to show from the player: its playing news while it plays a related clip,
     * otherwise fragmentNews. Nothing is updated if that news has a null or empty ID.
     */
    public void displayPlayingNews(boolean updateRelatedNews) {
    	
    	if (playerManager.isPlayingRelatedVideo()) {
    		playingNews = playerManager.getPlayingNews();
    	} else {
    		playingNews = fragmentNews;
    	}
    	
    	if (playingNews != null && playingNews.getNewsID() != null && !playingNews.getNewsID().isEmpty()) {

	        updateMainNews(updateRelatedNews);
	        newsAdapter.notifyDataSetChanged();
    	}
    }  
    
    private void displayPlayingRelatedNews(News news) {
        
    	playingNews = news;
    	updateMainNews(false);
    	newsAdapter.notifyDataSetChanged();
    }

    /**
     * Always asks for fragmentNews's related items, even while playingNews is a related item;
     * results come back through onDownloadCompleted.
     */
    private void requestPage(int pageNumber) {
        if (fragmentNews != null) {
            DownloadRelatedNewsTask task = new DownloadRelatedNewsTask(getActivity(), this, fragmentNews, pageNumber);
            task.execute();
        }
    }

	/**
	 * Read by the image loader at load time, so it follows playingNews as it changes.
	 */
	@Override
	public String getImageUrl() {
		return playingNews.getDefaultImageURL();
	}
	
	/**
	 * A URL matching the default image of either fragmentNews or playingNews sets both main image
	 * views and hides both spinners. Any other URL is matched against playingNews's additional
	 * images and set on the view stored for that index.
	 */
	@Override
	public void updateImage(String imageURL, Bitmap image) {
		
		Log.d("FragmentNews " + fragmentNews.getNewsID(), "update image : " + imageURL);
		
		if (fragmentNews != null && playingNews != null && newsImageView != null && headerNewsImageView != null
				&& (fragmentNews.getDefaultImageURL().equals(imageURL) || playingNews.getDefaultImageURL().equals(imageURL))) {
				
			if (headerProgressBar != null) headerProgressBar.setVisibility(View.GONE);
			if (progressBar != null) progressBar.setVisibility(View.GONE);
			
			headerNewsImageView.setImageBitmap(image);
			newsImageView.setImageBitmap(image);
	    } else {
	    	// update additional news image
	    	for (AdditionalImage additionalImage : playingNews.getAdditionalImageList()) {
	    		if (additionalImage.getAdditionalImageUrl().equals(imageURL)) {
	    			additionalImageViewArray.get(additionalImage.getAdditionalImageIndex()).setImageBitmap(image);
	    			break;
	    		}
	    	}
	    }
	}

	@Override
	public void displayMessage(String message) {
		// Loader messages are shown as a long toast through the application.
		TomoNewsApplication.getApplication().displayMessage(message, Toast.LENGTH_LONG);
	}
	
	@Override
	public String getImageId() {
		return playingNews.getNewsID();
	}
	
	/**
	 * Re-attaches the player view only while the fragment is added.
	 */
	public void resumePlayer() {

		if (isAdded()) 
			startPlayer();
	}
	
	/**
	 * Does nothing unless the player is active. After attaching the player view, it records the
	 * current visible news and starts playback 200 ms later on this thread's looper: the related
	 * clip from the player, or playingNews otherwise.
	 */
	public void play() {
	
		if (playerManager.isPlayerActive()) {
			startPlayer();
			
	        if (playerManager.isPlayingRelatedVideo()) {
	        	TomoNewsApplication.getApplication().getDataManager().setCurrentVisibleNews(playerManager.getPlayingNews());
	
	        	new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						playerManager.playMedia(playerManager.getPlayingRelatedNews(), NewsPortraitFragment.this);
					}
				}, 200);
	        } else {
	        	TomoNewsApplication.getApplication().getDataManager().setCurrentVisibleNews(fragmentNews);
	        	
	        	new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						playerManager.playMedia(playingNews, NewsPortraitFragment.this);
					}
				}, 200);
	        }
		}
	}
	
	/**
	 * Keeps the player active and leaves choosing the next item to the parent ViewPagerFragment.
	 */
	public void playNext() {
	    playerManager.setPlayerActive(true);
		((ViewPagerFragment)getParentFragment()).playNext();
	}
	
	/**
	 * Deactivates and clears the player, removes its view, reloads the still image from cache or
	 * the loader, and restores tap-to-play on the image.
	 */
	public void stop() {
		
		playerManager.setPlayerActive(false);
		playerManager.stopAndClear();
		newsVideoContainerLinearLayout.removeAllViews();
		
        if (fragmentNews != null) {
            Bitmap bitmap = imageLoader.getBitmapFromMemoryCache(playingNews.getNewsID());
            if (bitmap == null) {
            	imageLoader.addRequest(this);
            } else {
                updateImage(getImageUrl(), bitmap);
            }
        }

        newsImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	if (isAdded())
            		playMedia(false);
            }
        });
	}

    private void commentWithDisqus() {
    	trackVideoEvent(R.string.google_analytics_action_VideoPage_CommentView, playingNews.getNewsID() + " - " + playingNews.getTitle());
        ((MainActivity) getActivity()).commentWithDisqus(playingNews);
    }

    private void shareWithFacebook() {
    	trackVideoEvent(R.string.google_analytics_action_VideoPage_FBShareAttempt, playingNews.getNewsID() + " - " + playingNews.getTitle());
    	((MainActivity) getActivity()).shareWithFacebook(getString(R.string.share_url)
                + playingNews.getNewsID(), playingNews.getTitle(), 
                playingNews.getDefaultImageURL(), R.string.google_analytics_category_VideoPage, playingNews);
    }

    private void shareWithTwitter() {
    	trackVideoEvent(R.string.google_analytics_action_VideoPage_TwitterShareAttempt, playingNews.getNewsID() + " - " + playingNews.getTitle());
        ((MainActivity) getActivity()).shareWithTwitter(getString(R.string.share_url)
                + playingNews.getNewsID(), playingNews.getTitle(), 
                playingNews.getDefaultImageURL(), R.string.google_analytics_category_VideoPage, playingNews);
    }

    private void shareWithSystemShare() {
    	trackVideoEvent(R.string.google_analytics_action_VideoPage_AttemptXShare, playingNews.getNewsID() + " - " + playingNews.getTitle());
        ((MainActivity) getActivity()).shareWithSystemShare(getString(R.string.share_url)
                + playingNews.getNewsID(), playingNews.getTitle(), 
                R.string.google_analytics_category_VideoPage, playingNews);
    }

    /**
     * Every event here is filed under the video page category.
     */
    public void trackVideoEvent(int action, String videoLabel) {
        TomoNewsApplication.getApplication().trackEvent(R.string.google_analytics_category_VideoPage,
                action, videoLabel);
    }
    
    /**
     * Reports playback progress together with the playing item's category, which may be null if
     * its title is not found.
     */
    public void trackNGSVideoEvent(int totalSec, int percent) {
    	Category playingCategory = TomoNewsApplication.getApplication().getDataManager().getCategoryByTitle(playingNews.getCategory());
    	TomoNewsApplication.getApplication().trackNGSVideoProgress(playingCategory, playingNews, totalSec, percent);
    }
    
    /**
     * Swaps a URLSpan for a ClickableSpan over the same range and flags, so a tap opens the link
     * in an in-app web fragment placed on the back stack.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
            	
            	NewWebViewFragment newFragment = NewWebViewFragment.newInstance(span.getURL());
            	FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.drawer_content_layout, newFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Clears the cached child fragment manager, so it is not reused after detach. Reflection
	 * failures are ignored.
	 */
	@Override
	public void onDetach() {
		super.onDetach();

		if (sChildFragmentManagerField != null) {
			try {
				sChildFragmentManagerField.set(this, null);
			} catch (Exception e) {
				// Nothing to do.
			}
		}
	}
	
	/**
	 * Reports a page view only while the player is inactive, labelled by the current playlist:
	 * fixed labels for MyTomo and Latest, the playlist category title for a category list. Other
	 * playlist types report nothing.
	 */
	public void trackComScoreArticlePageView() {
		
		if (!playerManager.isPlayerActive()) {
			String newsTitle = dataManager.getCurrentVisibleNews().getTitle();
			switch (dataManager.getCurrentPlaylistType()) {
		    case NEWS_MYTOMO:
		    	TomoNewsApplication.getApplication()
		    		.trackComScoreView(R.string.menu_option_MyTomoNews, newsTitle, R.string.comScore_analytics_label_content_video);
		        break;
		    case NEWS_LATEST:
		    	TomoNewsApplication.getApplication()
		    		.trackComScoreView(R.string.menu_option_LatestNews, newsTitle, R.string.comScore_analytics_label_content_video);
		        break;
		    case NEWS_CATEGORY:
		    	TomoNewsApplication.getApplication().trackComScoreView(dataManager.getCurrentPlaylistCategory().getTitle(), 
		    															newsTitle, R.string.comScore_analytics_label_content_video);
		        break;
			}
		}
	}
	
    @Override
    public void onDestroy() {
    	
    	((MainActivity)getActivity()).setSearchIconVisibility(true);
        super.onDestroy();
    }

    /**
     * Groups the views of one video image block: container, watched overlay, category overlay,
     * image, play icon and spinner.
     */
    public static class VideoImageViewHolder {
        RelativeLayout videoRelativeLayout;
        RelativeLayout watchedRelativeLayout;
        ImageView categoryImageView;
        ImageView newsImageView;
        ImageView newsPlayImageView;
        ProgressBar progressBar;
    }
}
