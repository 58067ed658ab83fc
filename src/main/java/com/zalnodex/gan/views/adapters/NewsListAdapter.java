/*
 * Binds a list of News items to rows of the listview_news_details layout and passes row actions to
 * the hosting MainActivity. getView reuses rows through NewsViewHolder. It fills in the text,
 * category tab, watched badge and image, then attaches click listeners that capture the row's
 * current News. Images come from the shared ImageManager: a memory-cache hit is shown at once, and
 * on a miss the holder itself is queued as the loader client and later receives updateImage. Share
 * and comment clicks first log an analytics event through trackShareEvent and then cast the
 * context to MainActivity, so the adapter must be built with a MainActivity.
 */
package com.zalnodex.gan.views.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.data.DataManager;
import com.zalnodex.gan.data.ImageManager;
import com.zalnodex.gan.data.tasks.ImageLazyLoaderTask;
import com.zalnodex.gan.models.Category;
import com.zalnodex.gan.models.News;
import com.zalnodex.gan.views.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class NewsListAdapter extends ArrayAdapter<News> {

	@SuppressWarnings("unused")
	private static final String logtag = NewsListAdapter.class.getSimpleName();

	private Activity context;
	/**
	 * Static, so every adapter instance shares it; each constructor call reassigns it in init from
	 * the application.
	 */
	private static DataManager dataManager;
	private ArrayList<News> newsList;
	private SimpleDateFormat dateFormat;
	private Typeface categoryFont;
	private Typeface titleFont;
	private ImageManager imageLoader;

	private Category category; // use for getView method to display category tab for Mytomo / latest news

	public NewsListAdapter(Activity context,
			Category category,
			ArrayList<News> newsList) {
		super(context, R.layout.listview_news_details, newsList);
		init(context, newsList);
		// A non-null category marks a single-category list, where getView hides the category tab
		// on every row.
		this.category = category;
	}

	public NewsListAdapter(Activity context,
			ArrayList<News> newsList) {
		// Leaves category null, so getView shows each row's own category tab.
		super(context, R.layout.listview_news_details, newsList);
		init(context, newsList);
	}

	/**
	 * Setup shared by both constructors. The date pattern comes from a string resource, and the
	 * same font asset is loaded for both the category and the title text.
	 */
	private void init(Activity context, ArrayList<News> newsList) {
		this.context = context;
		this.newsList = newsList;
		dataManager = TomoNewsApplication.getApplication().getDataManager();
		imageLoader = TomoNewsApplication.getApplication().getImageManager();
		dateFormat = new SimpleDateFormat(
				context.getString(R.string.standard_date_format),
				Locale.getDefault());
		categoryFont = Typeface.createFromAsset(context.getAssets(),
				"Gotham-Medium.otf");
		titleFont = Typeface.createFromAsset(context.getAssets(),
				"Gotham-Medium.otf");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final NewsViewHolder viewHolder;
		// Inflates only when no recycled row is offered. The holder caches every child lookup and
		// the fonts are applied once, then the holder is stored as the view's tag so later calls
		// read it back with getTag.
		if (convertView == null) {
			convertView = context.getLayoutInflater().inflate(
					R.layout.listview_news_details, null);
			viewHolder = new NewsViewHolder();
			viewHolder.newsImageView = (ImageView) convertView.findViewById(R.id.news_image_imageview);
			viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.news_image_progressbar);
			viewHolder.watchedRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.news_watched_relativelayout);
			viewHolder.categoryTitleTextView = (TextView) convertView.findViewById(R.id.news_category_name_textview);
			viewHolder.categoryRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.news_category_relativelayout);
			viewHolder.newsContainerRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.news_content_relativelayout);
			viewHolder.newsContainerView = convertView.findViewById(R.id.news_content_view);
			viewHolder.newsViewsTextView = (TextView) convertView.findViewById(R.id.news_views_count_textview);
			viewHolder.newsDateTextView = (TextView) convertView.findViewById(R.id.news_date_textview);
			viewHolder.newsThemeTextView = (TextView) convertView.findViewById(R.id.news_theme_textview);
			viewHolder.newsTitleTextView = (TextView) convertView.findViewById(R.id.news_title_textview);
			viewHolder.finalMargin = convertView.findViewById(R.id.news_final_margin);
			viewHolder.disqusCommentRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.news_comment_relativelayout);
			viewHolder.facebookShareImageView = (ImageView) convertView.findViewById(R.id.news_share_facebook_imagebutton);		
			viewHolder.twitterShareImageView = (ImageView) convertView.findViewById(R.id.news_share_twitter_imagebutton);			
			viewHolder.systemShareImageView = (ImageView) convertView.findViewById(R.id.news_share_system_imagebutton);			

			viewHolder.categoryTitleTextView.setTypeface(categoryFont);
			viewHolder.newsTitleTextView.setTypeface(titleFont);
			viewHolder.newsDateTextView.setTypeface(titleFont);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (NewsViewHolder) convertView.getTag();
		}

		final News news = newsList.get(position);

		// change visibility of category tab based on whether it was CategoryNewsList or LatestNewsList / MyTOMONewsList
		if(category != null){
			// INVISIBLE rather than GONE keeps the space the tab takes in the layout.
			viewHolder.categoryRelativeLayout.setVisibility(View.INVISIBLE);
		}else{

			// The category is looked up by the title stored on the news. A null result hides the
			// tab and clears its text, so a recycled row does not keep showing a previous
			// category.
			Category category = dataManager.getCategoryByTitle(news.getCategory());

			viewHolder.categoryRelativeLayout.setVisibility(View.VISIBLE);

			if(category != null) {
				viewHolder.categoryTitleTextView.setText(category.getTitle());
				// Requires the tab background to be a LayerDrawable whose first layer is a
				// GradientDrawable; that layer is recoloured per row. The stored colour has no
				// leading '#', so "ff0000" is parsed as "#ff0000", and any parse failure falls
				// back to the standard category colour.
				GradientDrawable drawable = (GradientDrawable) ((LayerDrawable) viewHolder.categoryRelativeLayout.getBackground()).getDrawable(0);
				try {
					drawable.setColor(Color.parseColor("#"+category.getColor()));
				} catch(Exception e) {
					drawable.setColor(context.getResources().getColor(R.color.category_standard_text_color));
				}
			}
			else {
				viewHolder.categoryRelativeLayout.setVisibility(View.INVISIBLE);
				viewHolder.categoryTitleTextView.setText("");
			}
		}

		// Rows are recycled, so the watched badge is set in both branches; GONE removes its space
		// when the video was not watched.
		if(dataManager.isWatchedVideo(news)) {
			viewHolder.watchedRelativeLayout.setVisibility(View.VISIBLE);
		} else {
			viewHolder.watchedRelativeLayout.setVisibility(View.GONE);
		}

		// reset background colors each time
		viewHolder.newsContainerRelativeLayout
				.setBackgroundColor(context.getResources().getColor(
						R.color.background_white));
		viewHolder.newsContainerView
				.setBackgroundColor(context.getResources().getColor(
						R.color.background_white));

		viewHolder.newsViewsTextView.setText(String.valueOf(news.getViews()));
		// The date is turned into a Long, which DateFormat.format reads as milliseconds since the
		// epoch.
		viewHolder.newsDateTextView.setText(dateFormat.format(Long.valueOf(news.getDate())));
		viewHolder.newsThemeTextView.setText(news.getTheme());
		viewHolder.newsTitleTextView.setText(news.getTitle());

		// check if requested news is same as (prev/current) to check if requested already
		if(viewHolder.news != null &&
				viewHolder.news.getNewsID().equals(news.getNewsID())) {
			// The holder already shows this news ID, so only the reference is refreshed. The image
			// and any queued request are left alone, so scrolling back does not request the image
			// again.
			viewHolder.news = news;
		}
		else {
			// For a different item, the holder points to the new News before any load starts, so a
			// late updateImage for the previous URL is dropped. A gray placeholder and the
			// progress bar show until the bitmap arrives.
			viewHolder.news = news;
			viewHolder.progressBar.setVisibility(View.VISIBLE);
			viewHolder.newsImageView.setImageResource(android.R.color.darker_gray);
			
			// The memory cache is keyed by news ID. On a hit the bitmap is passed with the
			// holder's own URL, so the URL check in updateImage passes.
			Bitmap image = imageLoader.getBitmapFromMemoryCache(news.getNewsID());
			if (image == null) { // not in memory cache, request loading
				imageLoader.addRequest(viewHolder);
			} else {
				viewHolder.updateImage(viewHolder.getImageUrl(), image);
			}
		}

		viewHolder.categoryRelativeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}

		});

		// Only the last row keeps the margin's space (INVISIBLE); every other row removes it with
		// GONE.
		if(position == newsList.size()-1)
			viewHolder.finalMargin.setVisibility(View.INVISIBLE);
		else
			viewHolder.finalMargin.setVisibility(View.GONE);

		// These listeners are set again on every call because they capture this position's News; a
		// recycled row would otherwise act on the item it showed before.
		viewHolder.disqusCommentRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(context != null) {
					commentWithDisqus(news);
				}
			}
		});
		viewHolder.facebookShareImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (context != null) {
					shareWithFacebook(news);
				}
			}
		});		
		viewHolder.twitterShareImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (context != null) {
					shareWithTwitter(news);
				}
			}
		});
		viewHolder.systemShareImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (context != null) {
					shareWithSystemShare(news);
				}
			}
		});
		return convertView;
	}

	/**
	 * Linear search by news ID. It returns 0 when the list is null or empty or no item matches,
	 * which is the same value as a match on the first item.
	 */
	public int getPositionOfNews(String newsId) {
		if(newsList != null && !newsList.isEmpty()) {
			for(int index = 0; index < newsList.size(); index++) {
				News news = newsList.get(index);
				if(news.getNewsID().equals(newsId)) {
					return index;
				}
			}
		}
		return 0;
	}

	private void shareWithFacebook(News news) {
		// Logs the attempt first, then hands off to MainActivity with a share link made of the
		// share_url string followed by the news ID. The cast throws ClassCastException if the
		// context is not a MainActivity.
		trackShareEvent(R.string.google_analytics_action_ListingPage_FBShareAttempt, news);

		((MainActivity) context).shareWithFacebook(
				context.getString(R.string.share_url) + news.getNewsID(),
                news.getTitle(),
                news.getDefaultImageURL(),
				R.string.google_analytics_category_ListingPage,
                news);
	}

	private void shareWithTwitter(News news) {
		trackShareEvent(R.string.google_analytics_action_ListingPage_TwitterShareAttempt, news);

		((MainActivity) context).shareWithTwitter(
				context.getString(R.string.share_url) + news.getNewsID(),
                news.getTitle(),
                news.getDefaultImageURL(),
				R.string.google_analytics_category_ListingPage,
                news);
	}
	
	/**
	 * Unlike the Facebook and Twitter paths, this passes no image URL.
	 */
	private void shareWithSystemShare(News news) {
		trackShareEvent(R.string.google_analytics_action_ListingPage_AttemptXShare, news);
		
		((MainActivity) context).shareWithSystemShare(
				context.getString(R.string.share_url) + news.getNewsID(),
				news.getTitle(),
				R.string.google_analytics_category_ListingPage,
				news);
	}


	/**
	 * Opening comments is logged through the same share tracker, with its own action.
	 */
	private void commentWithDisqus(News news) {
		trackShareEvent(R.string.google_analytics_action_ListingPage_CommentView, news);

		((MainActivity) context).commentWithDisqus(news);
	}

	/**
	 * Every event uses the listing-page category and a label of the form "<news ID> - <title>".
	 */
	private static void trackShareEvent(int trackerAction, News news) {
		TomoNewsApplication.getApplication().trackEvent(
                R.string.google_analytics_category_ListingPage,
				trackerAction,
                news.getNewsID() + " - " + news.getTitle());
	}

	/**
	 * Row holder that is also the image loader's client: the loader gets the URL and ID from the
	 * holder's current News and calls updateImage when a bitmap is ready.
	 */
	static class NewsViewHolder implements ImageLazyLoaderTask.ImageLazyLoaderClient {

		ImageView newsImageView;
		ProgressBar progressBar;
		RelativeLayout watchedRelativeLayout;
		RelativeLayout categoryRelativeLayout;
		TextView categoryTitleTextView;
		RelativeLayout newsContainerRelativeLayout;
		View newsContainerView;
		TextView newsViewsTextView;
		TextView newsDateTextView;
		TextView newsThemeTextView;
		TextView newsTitleTextView;
		RelativeLayout disqusCommentRelativeLayout;
		ImageView systemShareImageView;
		ImageView twitterShareImageView;
		ImageView facebookShareImageView;
		View finalMargin;
		News news;

		@Override
		public String getImageUrl() {
			// Reads the current news, so news must be set before the holder is queued; getView
			// sets it first.
			return news.getDefaultImageURL();
		}

		@Override
		public void updateImage(String imageUrl, Bitmap bitmap) {
			if(news == null || newsImageView == null)
				return;

			// The row may have been recycled for another item while the load ran. A bitmap for any
			// URL other than the current news's default image is ignored, so it cannot appear on
			// the wrong row.
			if (!news.getDefaultImageURL().equals(imageUrl)) {
				return;
			}
			
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			newsImageView.setImageBitmap(bitmap);
		}

		@Override
		public void displayMessage(final String response) {
			// Shown by the application as a long toast, independent of the row's view.
			TomoNewsApplication
					.getApplication()
					.displayMessage(response, Toast.LENGTH_LONG);
		}

		@Override
		public String getImageId() {
			// The same news ID that getView uses as the memory-cache key.
			return news.getNewsID();
		}
	}

}
