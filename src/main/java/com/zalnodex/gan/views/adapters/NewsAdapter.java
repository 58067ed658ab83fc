/*
 * Binds a list of news items to rows that show a category badge, view count, date, theme, title,
 * watched marker and thumbnail, plus comment and share buttons. Thumbnails come from the
 * application's ImageManager: a memory-cache hit is drawn at once, otherwise the row's view holder
 * is queued as the loader client and later receives the bitmap through updateImage. Button clicks
 * record an analytics event and then call into MainActivity, so the adapter must be created with a
 * MainActivity. Categories and watched state are read from the application's DataManager.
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
import android.widget.BaseAdapter;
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

public class NewsAdapter extends BaseAdapter {
	private static final String logtag = "NewsAdapter";
	private Activity context;
	private ArrayList<News> relatedNewsList;
	/**
	 * Static, so it is shared by every instance and reset to the application's DataManager by each
	 * constructor.
	 */
	private static DataManager dataManager;
	private SimpleDateFormat dateFormat;
	private ImageManager imageLoader;
	private Typeface categoryFont;
	private Typeface titleFont;

	public NewsAdapter(Activity context, ArrayList<News> relatedNewsList) {
		this.context = context;
		this.relatedNewsList = relatedNewsList;
		dataManager = TomoNewsApplication.getApplication().getDataManager();
		imageLoader = TomoNewsApplication.getApplication().getImageManager();
		// The pattern comes from a string resource and uses the device's default locale.
		this.dateFormat = new SimpleDateFormat(this.context.getString(R.string.standard_date_format), Locale.getDefault());
		this.categoryFont = Typeface.createFromAsset(context.getAssets(),"Gotham-Medium.otf");
		this.titleFont = Typeface.createFromAsset(context.getAssets(),"Gotham-Medium.otf");
	}

	@Override
	public int getCount() {
		return relatedNewsList.size();
	}

	@Override
	public Object getItem(int position) {
		return relatedNewsList!=null&&!relatedNewsList.isEmpty()?relatedNewsList.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final RelatedNewsViewHolder viewHolder;

		if (convertView == null) {
			convertView = context.getLayoutInflater().inflate(R.layout.listview_news_related, null);
			viewHolder = new RelatedNewsViewHolder();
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
			
			viewHolder.categoryTitleTextView.setTypeface(this.categoryFont);
			viewHolder.newsTitleTextView.setTypeface(this.titleFont);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (RelatedNewsViewHolder) convertView.getTag();
		}

		final News relatedNews = relatedNewsList.get(position);
		// The category is matched by the news item's category title. With no match, the badge is
		// hidden but keeps its space through INVISIBLE.
		Category newsCategory = dataManager.getCategoryByTitle(relatedNews.getCategory());
		viewHolder.categoryRelativeLayout.setVisibility(View.VISIBLE);
		if (newsCategory != null) {
			viewHolder.categoryRelativeLayout.setVisibility(View.VISIBLE);
			viewHolder.categoryTitleTextView.setText(newsCategory.getTitle());
			// Assumes the badge background is a LayerDrawable whose first layer is a
			// GradientDrawable; any other background throws ClassCastException. Only that layer's
			// fill colour is changed.
			GradientDrawable shape = (GradientDrawable) (((LayerDrawable) (viewHolder.categoryRelativeLayout.getBackground())).getDrawable(0));
			try {
				// Same hex convention as the other adapters: a missing or malformed colour falls
				// back to the standard badge colour.
				shape.setColor(Color.parseColor("#"+newsCategory.getColor()));		
			} catch (Exception e) {
				shape.setColor(context.getResources().getColor(R.color.category_standard_background_color));
			}
		} else {
			viewHolder.categoryRelativeLayout.setVisibility(View.INVISIBLE);
		}
		viewHolder.newsContainerRelativeLayout.setBackgroundColor(context.getResources().getColor(R.color.background_white));
		viewHolder.newsContainerView.setBackgroundColor(context.getResources().getColor(R.color.background_white));
		viewHolder.newsViewsTextView.setText(String.valueOf(relatedNews.getViews()));
		viewHolder.newsDateTextView.setText(this.dateFormat.format(relatedNews.getDate()));
		viewHolder.newsThemeTextView.setText(relatedNews.getTheme());
		viewHolder.newsTitleTextView.setText(relatedNews.getTitle());
		
		// Image and watched state are reloaded only when the recycled row switches to a different
		// news ID. Rebinding the same item just refreshes the reference, so the thumbnail is not
		// reset.
		if (viewHolder.news==null||!viewHolder.news.getNewsID().equals(relatedNews.getNewsID())) {
			viewHolder.news = relatedNews;
			viewHolder.progressBar.setVisibility(View.VISIBLE);
			if (dataManager.isWatchedVideo(relatedNews)) {
				viewHolder.watchedRelativeLayout.setVisibility(View.VISIBLE);
			} else {
				viewHolder.watchedRelativeLayout.setVisibility(View.GONE);
			}
			
			// The gray placeholder clears the previous row's image until the new one arrives.
			viewHolder.newsImageView.setImageResource(android.R.color.darker_gray);
			Bitmap bitmap = imageLoader.getBitmapFromMemoryCache(relatedNews.getNewsID());
			if (bitmap==null) {
				// Cache miss: the holder itself is queued as the client. Its updateImage later
				// checks the URL, so a row recycled in the meantime ignores the stale bitmap.
				imageLoader.addRequest(viewHolder);
			} else {
				// Passing the holder's own URL makes the check in updateImage pass, so the
				// progress bar is hidden immediately.
				viewHolder.updateImage(viewHolder.getImageUrl(), bitmap);
			}
		} else {
			viewHolder.news = relatedNews;
		}
		

		viewHolder.categoryRelativeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		// Only the last row keeps the bottom margin's space (INVISIBLE); other rows drop it
		// (GONE).
		if (position==relatedNewsList.size()-1) {
			viewHolder.finalMargin.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.finalMargin.setVisibility(View.GONE);
		}
		
		
		viewHolder.disqusCommentRelativeLayout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The listeners capture this bind's News and are replaced on every bind, so a
				// recycled row acts on the item it currently shows.
				if (context!=null) {
					commentWithDisqus(relatedNews);
				}				
			}
		});
		
		viewHolder.facebookShareImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (context!=null) {
					shareWithFacebook(relatedNews);
				}
			}
		});
		
		viewHolder.twitterShareImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (context!=null) {
					shareWithTwitter(relatedNews);
				}
			}
		});
		
		viewHolder.systemShareImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (context!=null) {
					shareWithSystemShare(relatedNews);
				}
			}
		});
		
		return convertView;
	}
	
	private void commentWithDisqus(News news) {
		trackShareEvent( R.string.google_analytics_action_VideoPage_CommentView, news);
		((MainActivity) this.context).commentWithDisqus(news);
	}
	
	/**
	 * The share link is the share_url string followed by the news ID. The cast fails unless the
	 * context is a MainActivity.
	 */
	private void shareWithFacebook(News news) {
		trackShareEvent( R.string.google_analytics_action_VideoPage_FBShareAttempt, news );
		((MainActivity) this.context).shareWithFacebook(this.context.getString(R.string.share_url)+news.getNewsID(), news.getTitle(), news.getDefaultImageURL(), R.string.google_analytics_category_VideoPage, news);
	}
	
	private void shareWithTwitter(News news) {
		trackShareEvent( R.string.google_analytics_action_VideoPage_TwitterShareAttempt, news );
		((MainActivity) this.context).shareWithTwitter(this.context.getString(R.string.share_url)+news.getNewsID(), news.getTitle(), news.getDefaultImageURL(), R.string.google_analytics_category_VideoPage, news);
	}
	
	private void shareWithSystemShare(News news) {
		trackShareEvent( R.string.google_analytics_action_VideoPage_AttemptXShare, news );
		((MainActivity) this.context).shareWithSystemShare(this.context.getString(R.string.share_url)+news.getNewsID(), news.getTitle(), R.string.google_analytics_category_VideoPage, news);
	}
	
	private void trackShareEvent( int trackerAction, News news ) {
		// Logged under the video page category, with a label of the form "newsID - title".
		TomoNewsApplication.getApplication().trackEvent( R.string.google_analytics_category_VideoPage, trackerAction, news.getNewsID()+" - "+news.getTitle() );
	}
	
	/**
	 * Holds the row views plus the bound News. It also serves as the image loader's client,
	 * identified by news ID through getImageId.
	 */
	static class RelatedNewsViewHolder implements ImageLazyLoaderTask.ImageLazyLoaderClient {
		News news;
		RelativeLayout categoryRelativeLayout;
		RelativeLayout watchedRelativeLayout;
		ImageView newsImageView;
		ProgressBar progressBar;
		TextView categoryTitleTextView;
		RelativeLayout newsContainerRelativeLayout;
		View newsContainerView;
		TextView newsViewsTextView;
		TextView newsDateTextView;
		TextView newsThemeTextView;
		TextView newsTitleTextView;
		View finalMargin;
		RelativeLayout disqusCommentRelativeLayout;
		ImageView facebookShareImageView;
		ImageView twitterShareImageView;
		ImageView systemShareImageView;
		
		@Override
		public String getImageUrl() {			
			// Throws if called before news is set; getView sets it before handing the holder to
			// the loader.
			return news.getDefaultImageURL();
		}
		@Override
		public void updateImage(String imageURL, Bitmap image) {
			// Drops bitmaps for any URL other than the one the row now shows. This happens when
			// the row was recycled while its image was loading.
			if(news != null && newsImageView != null && news.getDefaultImageURL().equals(imageURL)) {
				if(progressBar!=null) progressBar.setVisibility(View.GONE);
				newsImageView.setImageBitmap(image);
			}
		}
		@Override
		public void displayMessage(String message) {
			TomoNewsApplication.getApplication().displayMessage(message, Toast.LENGTH_LONG);
		}
		
		@Override
		public String getImageId() {
			return news.getNewsID();
		}
	}

}
