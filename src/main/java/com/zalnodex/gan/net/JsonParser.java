/*
 * Wraps one JSON response, parsed once in the constructor and kept in responseObject, and reads
 * typed results from it: a session token, themes as Category objects, a page of News items, and an
 * error code and message. Every key name comes from the application's string resources through the
 * Context. The public getters turn any failure into JSONException, while the private parse helpers
 * swallow errors and fall back to "" or 0. Several fields may arrive either as an array or as a
 * single object, and both shapes are handled.
 */
package com.zalnodex.gan.net;

import android.content.Context;
import android.util.Log;

import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.models.AdditionalImage;
import com.zalnodex.gan.models.Category;
import com.zalnodex.gan.models.News;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
	
	private static final String logtag = "JsonParser";
	private JSONObject responseObject;
	private Context context;
	/**
	 * Size in pixels of the one thumbnail parseNews picks as the default image; other sizes are
	 * passed over.
	 */
	final int thumbNailWidth = 348;
	final int thumbNailHeight = 195;


	public JsonParser(Context context, String jsonString)
			throws Exception {
		this.context = context;
		try {

			responseObject = new JSONObject(jsonString);
		} catch (Exception ex) {
			Log.d(JsonParser.class.toString(), ex.toString());
			// Invalid JSON is rethrown as JSONException carrying the original exception text, so
			// callers deal with a single exception type.
			throw new JSONException(ex.toString());
		}
	}

	public String getToken() throws Exception {
		// Parse session object
		try {
			// getJSONObject throws if the session object is missing, which surfaces as
			// JSONException; a missing token inside it returns "" instead.
			JSONObject sessionObject = responseObject
					.getJSONObject(context
							.getString(R.string.movideo_api_response_session));
			return (parseString(sessionObject, context
					.getString(R.string.movideo_api_response_token)));
		} catch (Exception ex) {
			Log.d(JsonParser.class.toString(), ex.toString());
			throw new JSONException(ex.toString());
		}
	}
	
	
	public ArrayList<Category> getThemes() throws Exception {
		ArrayList<Category> categoryList = new ArrayList<Category>();
		try {
			// As the responseObject is a playlist object, hence it can grasp a list object only.
			if (responseObject != null) {
				// getJSONArray requires the list array, so its absence fails the call. Only its
				// first element is read, and an empty array gives an empty result.
				JSONObject listObject = responseObject.getJSONArray(context.getString(R.string.movideo_api_response_list)).optJSONObject(0);		
				if (listObject != null) {
				JSONArray mediaArray = listObject.optJSONArray(context.getString(R.string.movideo_api_response_playlist));
				// If the playlist content is not a Json Array
					if (mediaArray == null) {
						// A playlist held as one object yields a one-item list; with neither shape
						// present, the list stays empty.
						JSONObject mediaObject = listObject.optJSONObject(context.getString(R.string.movideo_api_response_playlist));
						// If the playlist contains a single object
						if (mediaObject != null) {
							Category category = parseTheme(mediaObject);
							categoryList.add(category);
						}
					} 
					else {
						for (int i = 0; i < mediaArray.length(); i++) {
							// getJSONObject throws on a non-object element, and any failing theme
							// aborts the whole call rather than being skipped.
							JSONObject categoryObject = mediaArray
									.getJSONObject(i);
							
							Category category = parseTheme(categoryObject);
							categoryList.add(category);
						}
					}
				}
			}		
		} catch (Exception ex) {
			Log.d(JsonParser.class.toString(), ex.toString());
			throw new JSONException(ex.toString());
		}
		return categoryList;
	}
	
	/**
	 * The tags field may be an array, in which case only its first element is used, or a single
	 * object. The tag inside it may also be an array or a single object. In both forms, priority
	 * is set only when it is present, and in the single-object form color too. A non-numeric
	 * priority makes Integer.parseInt throw, so the whole theme fails.
	 */
	private Category parseTheme(JSONObject categoryObject) throws Exception {
		Category category = new Category();
		try { 
			// Extract Id
			category.setCategoryID(parseString(categoryObject, context.getString(R.string.movideo_api_response_id)));

			// Extract Title
			category.setTitle(parseString(categoryObject, context.getString(R.string.movideo_api_response_title)));
			
			// Extract color and priority.
			JSONArray tagsObjectArray = categoryObject.optJSONArray(context.getString(R.string.movideo_api_response_tags));
			JSONObject tagsObject = null;
			if(tagsObjectArray != null){
				tagsObject = tagsObjectArray.optJSONObject(0);
			}else{
				tagsObject = categoryObject.optJSONObject(context.getString(R.string.movideo_api_response_tags));
			}
			if (tagsObject != null) {				
				JSONArray tagsArray = tagsObject.optJSONArray(context.getString(R.string.movideo_api_response_tag));
				if (tagsArray == null) {
					JSONObject tagObject = tagsObject.optJSONObject(context.getString(R.string.movideo_api_response_tag));
					if (tagObject != null) {
						String value = "";
						// Color
						value = parseValueFromTagObject(tagObject, context.getString(R.string.movideo_api_response_tag_ns_color), context.getString(R.string.movideo_api_response_tag_predicate_hexcode));
						if (!value.isEmpty()){
							category.setColor(value);
						}
						
						// Priority
						value = parseValueFromTagObject(tagObject, context.getString(R.string.movideo_api_response_tag_ns_order), context.getString(R.string.movideo_api_response_tag_predicate_priority));
						if (!value.isEmpty()){
							// Example: a matching tag whose value is "2" sets priority 2; with no
							// match, value is "" and priority is left untouched.
							category.setPriority(Integer.parseInt(value));
						}
					
					}
				} else {
					// Unlike the single-object form, color is set even when no tag matches, in
					// which case it becomes "".
					category.setColor(parseValueFromTagArray(tagsArray, context.getString(R.string.movideo_api_response_tag_ns_color), context.getString(R.string.movideo_api_response_tag_predicate_hexcode)));
					String priority = parseValueFromTagArray(tagsArray, context.getString(R.string.movideo_api_response_tag_ns_order), context.getString(R.string.movideo_api_response_tag_predicate_priority));
					if (!priority.isEmpty()){
						category.setPriority(Integer.parseInt(priority));
					}
				}
			}
		} catch (Exception ex) {
			Log.d(JsonParser.class.toString(), ex.toString());
			throw new JSONException(ex.toString());
		}
		return category;
	}
	
	/**
	 * Builds one News item, or returns null when its id equals the id of currentNews, so callers
	 * can drop the item they already hold.
	 */
	private News parseNews(JSONObject newsObject, News currentNews) throws Exception {
		News news = new News();
		try {
			// Extract Id
			String id = parseString(newsObject, context.getString(R.string.jalvilix_feeds_response_id));
			
			// Eliminate duplicate news.
			if(currentNews != null && currentNews.getNewsID().equals(id)){
				return null;
			}
			
			news.setNewsID(id);
			
			// Extract the news timestamp and convert it into milliseconds
			long timestamp = parseLong(newsObject, context.getString(R.string.jalvilix_feeds_response_date));
			// The feed gives seconds, and multiplying by 1000 gives milliseconds: 1500 becomes
			// 1500000. A missing date gives 0.
			news.setDate(timestamp * 1000);
			
			// Extract title
			news.setFullTitle(parseString(newsObject, context.getString(R.string.jalvilix_feeds_response_title)));
			
			//Extract description
			news.setFullDescription(parseString(newsObject,context.getString(R.string.jalvilix_feeds_response_description)));
			
			//Extract mobile title
			String mobileTitle =  parseString(newsObject,context.getString(R.string.jalvilix_feeds_response_mobile_headline));
			// A missing or empty mobile headline falls back to the full title; the description
			// below follows the same rule.
			if(mobileTitle.isEmpty()){
				news.setTitle(parseString(newsObject, context.getString(R.string.jalvilix_feeds_response_title)));
			}else {
				news.setTitle(mobileTitle);
			}
			
			//Extract mobile description
			String mobileDescription =  parseString(newsObject,context.getString(R.string.jalvilix_feeds_response_mobile_description));
			if(mobileDescription.isEmpty()){
				news.setDescription(parseString(newsObject, context.getString(R.string.jalvilix_feeds_response_description)));
			}else {
				news.setDescription(mobileDescription);
			}			
			
			//Extract theme
			String theme =  parseString(newsObject,context.getString(R.string.jalvilix_feeds_response_theme));
			// Theme, hat tip name and hat tip URL are set only when non-empty, so absent fields
			// leave whatever News already holds.
			if(!theme.isEmpty()){
				news.setTheme(theme);
			}
			
			//Extract hatTip
			String hatTip =  parseString(newsObject,context.getString(R.string.jalvilix_feeds_response_hat_tip_name));
			if(!hatTip.isEmpty()){
				news.setHatTip(hatTip);
			}
			
			//Extract hatTipUrl
			String hatTipUrl =  parseString(newsObject,context.getString(R.string.jalvilix_feeds_response_hat_tip_url));
			if(!hatTipUrl.isEmpty()){
				news.setHatTipUrl(hatTipUrl);
			}
			
			// Extract category
			JSONArray categoryArray = newsObject.optJSONArray(context.getString(R.string.jalvilix_feeds_response_category));
			// The category field must be an array whose first element is a string id; a missing
			// array or another element type throws, failing this item and so the whole page. The
			// id is turned into a title through the application's data manager.
			String categoryStr = TomoNewsApplication.getApplication().getDataManager().getCategoryTitleByID((String) categoryArray.get(0));
			news.setCategory(categoryStr);
				
			// Duration
			JSONObject infoObject = newsObject.optJSONObject(context.getString(R.string.jalvilix_feeds_response_info));
			// A missing info object or duration gives 0.
			news.setDuration(parseDouble(infoObject, context.getString(R.string.jalvilix_feeds_response_duration)));
			
				
			//ThumbNail or posters.
		
			JSONArray thumbNailArray = newsObject.optJSONArray(context.getString(R.string.jalvilix_feeds_response_thumbnails));
			String posterURL="";
			for(int i=0;thumbNailArray!=null&&i<thumbNailArray.length();i++){
				// Each entry must be a JSON object, or the cast throws and fails the item.
				JSONObject imageObject= (JSONObject) thumbNailArray.get(i);
				String imageRole=parseString(imageObject, context.getString(R.string.jalvilix_feeds_image_role));
				if(imageRole.equals(context.getString(R.string.jalvilix_feeds_poster))){
					// A later poster entry overwrites an earlier one; the poster serves only as a
					// fallback.
					posterURL=parseString(imageObject, context.getString(R.string.jalvilix_feeds_image_url));
				}
				else if(imageRole.equals(context.getString(R.string.jalvilix_feeds_Thumbnail))){
					int width=parseInt(imageObject, context.getString(R.string.jalvilix_feeds_Thumbnail_width));
					// Missing dimensions read as 0, so such an entry never matches.
					int height=parseInt(imageObject, context.getString(R.string.jalvilix_feeds_Thumbnail_height));
					//our interested thumbNail is 348/195
					
					if(width==thumbNailWidth&&height==thumbNailHeight){
						String thumbNailURL=parseString(imageObject, context.getString(R.string.jalvilix_feeds_image_url));

						news.setDefaultImageURL(thumbNailURL);	
						// The first 348x195 thumbnail wins and ends the scan.
						break;
					}
				}
			}
			// With no 348x195 thumbnail, the poster URL is used; it stays "" when there is no
			// poster entry or no thumbnails array.
			if(news.getDefaultImageURL()==null){
				Log.e("jsonParser","thumbnail not found");
				news.setDefaultImageURL(posterURL);
			}



		} catch (Exception ex) {
			Log.d(JsonParser.class.toString(), ex.toString());
			throw new JSONException(ex.toString());
		}
		return news;
	}

	
	public ArrayList<News> getNewsListPage(News currentNews) throws Exception {
		ArrayList<News> newsList = new ArrayList<News>();
		try {
			if (responseObject != null) {
				// Feed items may be an array or a single object under the same key. Each parsed
				// item is added unless parseNews returned null, and one failing item fails the
				// whole page.
				JSONArray mediaArray = responseObject.optJSONArray(context.getString(R.string.jalvilix_feeds_response_array));
				if (mediaArray == null) {
					JSONObject mediaObject = responseObject.optJSONObject(context.getString(R.string.jalvilix_feeds_response_array));
					if (mediaObject != null) {
						News news = parseNews(mediaObject,currentNews);
						if(news != null){
							newsList.add(news);
						}
					}
				} else {
					for (int i = 0; i < mediaArray.length(); i++) {
						JSONObject newsObject = mediaArray.getJSONObject(i);
						News news = parseNews(newsObject,currentNews);
						if(news != null){
							newsList.add(news);
						}
					}
				}		
			}
		} catch (Exception ex) {
			Log.d(JsonParser.class.toString(), ex.toString());
			throw new JSONException(ex.toString());
		}
		return newsList;
	}
	

	public int getErrorCode() throws Exception {
		try {
			// A missing or non-integer code yields 0 rather than an exception, because parseInt
			// swallows the error.
			return parseInt(responseObject,
					context.getString(R.string.tomotips_api_response_tag_code));
		} catch (Exception ex) {
			Log.d(JsonParser.class.toString(), ex.toString());
			throw new JSONException(ex.toString());
		}
	}
	
	public String getErrorMessage() throws Exception {
		try {
			// A missing message gives "".
			return parseString(responseObject, context.getString(R.string.tomotips_api_response_tag_message));
		} catch (Exception ex) {
			Log.d(JsonParser.class.toString(), ex.toString());
			throw new JSONException(ex.toString());
		}
	}
	
	/**
	 * Shared fallback for every string lookup: a null object and a missing key both give "", so
	 * callers can't tell an absent field from an empty one.
	 */
	private String parseString(JSONObject jsonObject, String tag) {
		String value = "";
		try {
			if (jsonObject != null) {
				value = jsonObject.getString(tag);
			}
		} catch (Exception ex) {
			Log.d(JsonParser.class.toString(), ex.toString());
		}
		return value;
	}
	
	/**
	 * Returns 0 for a null object, a missing key or a value that can't be read as a long, so 0
	 * also marks an absent field.
	 */
	private long parseLong(JSONObject jsonObject, String tag) {
		long value = 0;
		try {
			if (jsonObject != null) {
				value = jsonObject.getLong(tag);
			}
		} catch (Exception ex) {
			Log.d(JsonParser.class.toString(), ex.toString());
		}
		return value;
	}
	
	/**
	 * Same fallback rule as parseLong, for int values.
	 */
	private int parseInt(JSONObject jsonObject, String tag) {
		int value = 0;
		try {
			if (jsonObject != null) {
				value = jsonObject.getInt(tag);
			}
		} catch (Exception ex) {
			Log.d(JsonParser.class.toString(), ex.toString());
		}
		return value;
	}
	
	/**
	 * Same fallback rule as parseLong, for double values.
	 */
	private double parseDouble(JSONObject jsonObject, String tag) {
		double value = 0;
		try {
			if (jsonObject != null) {
				value = jsonObject.getDouble(tag);
			}
		} catch (Exception ex) {
			Log.d(JsonParser.class.toString(), ex.toString());
		}
		return value;
	}

	/**
	 * Parses the field with the date pattern from resources in the device's default locale and
	 * returns epoch milliseconds. Any failure, including text that doesn't match the pattern,
	 * returns 0.
	 */
	private long parseDate(JSONObject jsonObject, String tag) {
		try {
			if (jsonObject != null) {
				String value = jsonObject.getString(tag);
				// Parse string to date
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						context.getString(R.string.movideo_api_response_date_format), Locale.getDefault());
				return dateFormat.parse(value).getTime();
			}
		} catch (Exception ex) {
			Log.d(JsonParser.class.toString(), ex.toString());
		}
		return 0;
	}	

	/**
	 * Returns the value of the first tag whose namespace and predicate both equal the requested
	 * pair. It returns "" when none matches, when tagsArray is null, or when an element before the
	 * match isn't an object.
	 */
	private String parseValueFromTagArray(JSONArray tagsArray, String tagNS,
			String tagPredicate) {
		String value = "";
		try {
			for (int i = 0; i < tagsArray.length(); i++) {
				JSONObject tagObject = tagsArray.getJSONObject(i);

				String tagNSValue = parseString(
						tagObject,
						context.getString(R.string.movideo_api_response_tag_ns));
				String tagPredicateValue = parseString(
						tagObject,
						context.getString(R.string.movideo_api_response_tag_predicate));
				if (tagNSValue.equals(tagNS)
						&& tagPredicateValue.equals(tagPredicate)) {
					value = parseString(
							tagObject,
							context.getString(R.string.movideo_api_response_tag_value));
					break;
				}
			}
		} catch (Exception ex) {
			Log.d(JsonParser.class.toString(), ex.toString());
		}
		return value;
	}

	/**
	 * Single-tag form of the same match: the tag's value only when both namespace and predicate
	 * equal the requested pair, otherwise "".
	 */
	private String parseValueFromTagObject(JSONObject tagObject, String tagNS,
			String tagPredicate) {
		String value = "";
		try {

			String tagNSValue = parseString(
					tagObject,
					context.getString(R.string.movideo_api_response_tag_ns));
			String tagPredicateValue = parseString(
					tagObject,
					context.getString(R.string.movideo_api_response_tag_predicate));
			if (tagNSValue.equals(tagNS)
					&& tagPredicateValue.equals(tagPredicate)) {
				value = parseString(
						tagObject,
						context.getString(R.string.movideo_api_response_tag_value));
			}
		} catch (Exception ex) {
			Log.d(JsonParser.class.toString(), ex.toString());
		}
		return value;
	}

	/**
	 * Collects a caption for each tag in the additional namespace whose predicate contains the
	 * caption marker. The image index is the predicate's last character, so only 0 to 9 fit: a
	 * predicate ending in "3" gives index 3. A non-digit last character throws, and the catch
	 * returns only the images gathered before that tag.
	 */
	private ArrayList<AdditionalImage> parseAdditionalImagesCaptionFromTagArray(
			JSONArray tagsArray) {
		ArrayList<AdditionalImage> additionalImageList = new ArrayList<AdditionalImage>();

		try {
			for (int i = 0; i < tagsArray.length(); i++) {
				JSONObject tagObject = tagsArray.getJSONObject(i);

				String tagNSValue = parseString(
						tagObject,
						context.getString(R.string.movideo_api_response_tag_ns));
				String tagPredicateValue = parseString(
						tagObject,
						context.getString(R.string.movideo_api_response_tag_predicate));
				if (tagNSValue
						.equals(context
								.getString(R.string.movideo_api_response_tag_ns_add))
						&& tagPredicateValue
								.contains(context
										.getString(R.string.movideo_api_response_tag_predicate_caption))) {
					AdditionalImage additionalImage = new AdditionalImage();
					additionalImage
							.setAdditionalImageCaption(parseString(
									tagObject,
									context.getString(R.string.movideo_api_response_tag_value)));
					additionalImage
							.setAdditionalImageIndex(Integer.parseInt(tagPredicateValue
									.substring(tagPredicateValue.length() - 1)));
					additionalImageList.add(additionalImage);
				}
			}
		} catch (Exception ex) {
			Log.d(JsonParser.class.toString(), ex.toString());
		}
		return additionalImageList;
	}

	/**
	 * Single-object form of the same rule, returning a list of zero or one caption; a non-digit
	 * last character leaves the list empty.
	 */
	private ArrayList<AdditionalImage> parseAdditionalImagesCaptionFromTagObject(
			JSONObject tagObject) {
		ArrayList<AdditionalImage> additionalImageList = new ArrayList<AdditionalImage>();

		try {
			String tagNSValue = parseString(
					tagObject,
					context.getString(R.string.movideo_api_response_tag_ns));
			String tagPredicateValue = parseString(
					tagObject,
					context.getString(R.string.movideo_api_response_tag_predicate));
			if (tagNSValue.equals(context
					.getString(R.string.movideo_api_response_tag_ns_add))
					&& tagPredicateValue
							.contains(context
									.getString(R.string.movideo_api_response_tag_predicate_caption))) {
				AdditionalImage additionalImage = new AdditionalImage();
				additionalImage.setAdditionalImageCaption(parseString(
						tagObject,
						context.getString(R.string.movideo_api_response_tag_value)));
				additionalImage
						.setAdditionalImageIndex(Integer.parseInt(tagPredicateValue
								.substring(tagPredicateValue.length() - 1)));
				additionalImageList.add(additionalImage);
			}

		} catch (Exception ex) {
			Log.d(JsonParser.class.toString(), ex.toString());
		}
		return additionalImageList;
	}
}
