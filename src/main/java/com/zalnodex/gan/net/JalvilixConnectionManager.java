package com.zalnodex.gan.net;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.models.Category;
import com.zalnodex.gan.models.News;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds requests to the Jalvilix API and feeds to retrieve categories and news,
 * signing the API requests with the required authentication parameters.
 *
 */
public class JalvilixConnectionManager {

    /**
     * Request failures inside the try blocks are caught and reported, and the method then returns
     * an empty list. getCategories instead falls back to the cached list. Failures before the try,
     * such as parsing the page size, are not caught.
     */
    private Context context;
    private MovideoConnectionManager.MessageHandler messageHandler;
    // Logging tag
    private static final String logtag = "JalvilixConnectionManager";
    public static final String ENCODING_UTF = "UTF-8";

    /**
     * list_categories is both the POST body and the first part of the signed text. Changing it
     * changes the signature.
     */
    static final String list_categories = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<request>" +
            "<type>list_categories</type>" +
            "<params></params>" +
            "</request>";

    static final String list_videos = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<request>" +
            "<type>list_videos</type>" +
            "<params></params>" +
            "</request>";

    /**
     * messageHandler receives every user-facing error from displayErrorMessage, so it must be
     * non-null whenever a request can fail.
     */
    public JalvilixConnectionManager(Context context, MovideoConnectionManager.MessageHandler messageHandler) {
        this.context = context;
        this.messageHandler = messageHandler;
    }

    /**
     * Construct the signature to be passed in the restful query
     *
     * @param sgnInput raw string input to be signed
     * @return URL encoded Base64 HMAC-SHA256 signature, or null on failure
     */
    public String sgnConstruct(String sgnInput) {
        String signature = null;
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key =
                    new SecretKeySpec(context.getString(R.string.jalvilix_privateKey).getBytes(ENCODING_UTF), "HmacSHA256");
            sha256_HMAC.init(secret_key);

            // NO_WRAP keeps line breaks out of the query. The Base64 text is then URL-encoded
            // because its alphabet includes '+', '/' and '='. Any failure while building the key
            // or the MAC leaves the result null.
            signature = URLEncoder.encode(Base64.encodeToString(sha256_HMAC.doFinal(sgnInput.getBytes(ENCODING_UTF)), Base64.NO_WRAP), ENCODING_UTF);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(logtag, e.getMessage());
        }
        return signature;
    }


    /**
     * Load newly retrieved news themes
     *
     * @return array of themes
     */
    public ArrayList<Category> getThemes() {
        ArrayList<Category> themes = new ArrayList<Category>();

        try {

            String requestURL = "http://news-app.example/themes.json";
            ServiceProvider service = new ServiceProvider(context);
            String response = service.submitDataRequest(requestURL, ServiceProvider.ConnectionMethod.GET, null);
            JsonParser jsonParser = new JsonParser(context, response);
            themes = jsonParser.getThemes();
            // Every parsed category is flagged as a theme. Failures are only logged here, with no
            // user message, and an empty list is returned.
            if (!themes.isEmpty()) {
                for (Category category : themes) {
                    category.setTheme(true);
                }
            }
        } catch (Exception e) {
            Log.e(logtag, e.toString());
            e.printStackTrace();
        }

        return themes;
    }

    /**
     * Load newly retrieved news categories, falling back to the last
     * retrieved ones when none could be loaded
     *
     * @return array of categories
     */
    public ArrayList<Category> getCategories() {
        Log.e(logtag, "getCategories");
        ArrayList<Category> categoriesArray = new ArrayList<Category>();

        StringBuilder requestURL = new StringBuilder();
        // Seconds since the epoch, read once so the signed value and the URL value agree.
        int timeStamp = (int) (System.currentTimeMillis() / 1000);
        // The signed text is the exact request body followed by the decimal timestamp; with
        // timeStamp 1000 it ends "</request>1000". The body posted below and the timestamp in the
        // URL must be these same values, or the signature no longer matches the request.
        String sgn = sgnConstruct(list_categories + timeStamp);

        // Forming the request URL according to Jalvilix's structure
        requestURL.append(context.getString(R.string.jalvilix_api_url));
        // Each parameter-name resource is appended directly before its value. The order of these
        // appends is therefore the order of the query parameters.
        requestURL.append(context.getString(R.string.jalvilix_request_id));
        requestURL.append(context.getString(R.string.jalvilix_publicKey));
        requestURL.append(context.getString(R.string.jalvilix_request_timestamp));
        requestURL.append(timeStamp);
        requestURL.append(context.getString(R.string.jalvilix_request_sgn));
        requestURL.append(sgn);
        requestURL.append(context.getString(R.string.jalvilix_request_page_sz));
        requestURL.append(context.getString(R.string.jalvilix_categoryPageSize));


        try {
            ServiceProvider service = new ServiceProvider(context);
            // POSTs list_categories, the same string that was signed above.
            String response = service.submitDataRequest(requestURL.toString(), ServiceProvider.ConnectionMethod.POST, list_categories);
            XmlParser xmlParser = new XmlParser(this.context, response);
            categoriesArray = xmlParser.getCategories();
            // The raw response is cached only when it parsed into at least one category. An empty
            // answer therefore never replaces the last good copy.
            if (!categoriesArray.isEmpty()) {
                TomoNewsApplication.getApplication().getDataManager().saveLastRetrievedCategories(response);
            }
        } catch (Exception e) {
            displayErrorMessage(e);
        } finally {
            // Runs after success and failure alike. Both an exception and a response with no
            // categories fall back to the last cached categories. On an exception, the error
            // message has already been shown by then.
            if (categoriesArray.isEmpty()) {
                categoriesArray = TomoNewsApplication.getApplication().getDataManager().readLastRetrievedCategories();
            }
        }
        return categoriesArray;
    }

    /**
     * Load newly retrieved news feeds given initial index
     *
     * @param pageStart start page index
     * @return array of news
     */
    public ArrayList<News> getNewsPageForCategory(Category category, int pageStart) {
        Log.e(logtag, "getNewsPageForCategory");
        ArrayList<News> newsArray = new ArrayList<News>();

        String categoryFeed = CategoryMetadata.getCategoryFeeds(category.getCategoryID());
        // As for themes, a category id with no entry in CategoryMetadata sends no request.
        if (categoryFeed == null) {
            return newsArray;
        }
        int requestAPISize = Integer.parseInt(context.getString(R.string.jalvilix_pageSize));
        // pageStart is a page index, while the feed expects an item offset. Page 2 with a page
        // size of 20 gives offset 40. The page size comes from a string resource; a value that is
        // not an integer throws NumberFormatException outside the try.
        int tempPageStart = pageStart * requestAPISize;

        StringBuilder requestURL = new StringBuilder();
        requestURL.append(context.getString(R.string.jalvilix_feeds_url));
        requestURL.append(categoryFeed);
        requestURL.append(context.getString(R.string.jalvilix_feeds_sort));
        requestURL.append(context.getString(R.string.jalvilix_feeds_response_date));
        // In a query string '+' stands for a space, joining the sort field and the desc direction.
        requestURL.append("+");
        requestURL.append(context.getString(R.string.jalvilix_request_sort_order_desc));
        requestURL.append(context.getString(R.string.jalvilix_feeds_page_start));
        requestURL.append(String.valueOf(tempPageStart));
        requestURL.append(context.getString(R.string.jalvilix_feeds_page_count));
        requestURL.append(context.getString(R.string.jalvilix_pageSize));

        try {
            ServiceProvider service = new ServiceProvider(this.context);
            String response = service.submitDataRequest(requestURL.toString(), ServiceProvider.ConnectionMethod.GET, null);
            JsonParser parser = new JsonParser(this.context, response);
            newsArray = parser.getNewsListPage(null);
        } catch (Exception e) {
            displayErrorMessage(e);
        }
        return newsArray;
    }

    /**
     * Load newly retrieved news feeds given initial index
     *
     * @param pageStart start page index
     * @return array of news
     */
    public ArrayList<News> getNewsPageForTheme(Category category, int pageStart) {
        Log.e(logtag, "getNewsPageForTheme");
        ArrayList<News> newsArray = new ArrayList<News>();


        StringBuilder requestURL = new StringBuilder();
        String themeFeed = CategoryMetadata.getCategoryFeeds(category.getCategoryID());
        int requestAPISize = Integer.parseInt(context.getString(R.string.jalvilix_pageSize));
        int tempPageStart = pageStart * requestAPISize;

        // A category id with no entry in CategoryMetadata gives a null feed. In that case no
        // request is sent and the empty list is returned.
        if (themeFeed != null) {
            requestURL.append(context.getString(R.string.jalvilix_feeds_url));
            requestURL.append(themeFeed);
            requestURL.append(context.getString(R.string.jalvilix_feeds_sort));
            requestURL.append(context.getString(R.string.jalvilix_feeds_response_date));
            requestURL.append("+");
            requestURL.append(context.getString(R.string.jalvilix_request_sort_order_desc));
            requestURL.append(context.getString(R.string.jalvilix_feeds_page_start));
            requestURL.append(String.valueOf(tempPageStart));
            requestURL.append(context.getString(R.string.jalvilix_feeds_page_count));
            requestURL.append(context.getString(R.string.jalvilix_pageSize));

            try {
                ServiceProvider service = new ServiceProvider(this.context);
                String response = service.submitDataRequest(requestURL.toString(), ServiceProvider.ConnectionMethod.GET, null);
                JsonParser parser = new JsonParser(this.context, response);
                newsArray = parser.getNewsListPage(null);
            } catch (Exception e) {
                displayErrorMessage(e);
            }
        }

        return newsArray;
    }

    /**
     * Load newly retrieved latest news feeds given initial index
     *
     * @param pageStart start page index
     * @return array of news
     */
    public ArrayList<News> getLatestNewsPage(int pageStart) {
        Log.e(logtag, "getLatestNewsPage");
        ArrayList<News> newsArray = new ArrayList<News>();

        int requestAPISize = Integer.parseInt(context.getString(R.string.jalvilix_pageSize));
        int tempPageStart = pageStart * requestAPISize;

        StringBuilder requestURL = new StringBuilder();
        requestURL.append(context.getString(R.string.jalvilix_feeds_url));
        requestURL.append(context.getString(R.string.jalvilix_feeds_all_videos));
        requestURL.append(context.getString(R.string.jalvilix_feeds_sort));
        requestURL.append(context.getString(R.string.jalvilix_feeds_response_date));
        requestURL.append("+");
        requestURL.append(context.getString(R.string.jalvilix_request_sort_order_desc));
        requestURL.append(context.getString(R.string.jalvilix_feeds_page_start));
        requestURL.append(String.valueOf(tempPageStart));
        requestURL.append(context.getString(R.string.jalvilix_feeds_page_count));
        requestURL.append(context.getString(R.string.jalvilix_pageSize));

        try {
            ServiceProvider service = new ServiceProvider(this.context);
            String response = service.submitDataRequest(requestURL.toString(), ServiceProvider.ConnectionMethod.GET, null);
            JsonParser parser = new JsonParser(this.context, response);
            newsArray = parser.getNewsListPage(null);
        } catch (Exception e) {
            displayErrorMessage(e);
        }

        return newsArray;
    }

    /**
     * Load newly retrieved news feeds given initial index
     *
     * @param pageStart start page index
     * @return array of news
     */
    public ArrayList<News> getNewsFeedPage(int pageStart) {
        Log.e(logtag, "getNewsFeedPage");
        return getLatestNewsPage(pageStart);
    }

    /**
     * Load newly retrieved most viewed news feeds given initial index
     *
     * @param pageStart start page index
     * @return array of news
     */
    public ArrayList<News> getMostViewedNewsPage(int pageStart) {
        // Served from the same all-videos feed, sorted by date, as getLatestNewsPage.
        return getLatestNewsPage(pageStart);
    }

    /**
     * Load newly retrieved related news feeds given initial index
     *
     * @param currentNews News to obtain related news from
     * @param pageStart   start page index
     * @return array of news
     */
    public ArrayList<News> getRelatedNewsPage(News currentNews, int pageStart) {
        ArrayList<News> newsArray = new ArrayList<News>();

        int requestAPISize = Integer.parseInt(context.getString(R.string.jalvilix_pageSize));
        int tempPageStart = pageStart * requestAPISize;

        StringBuilder requestURL = new StringBuilder();
        requestURL.append(context.getString(R.string.jalvilix_feeds_url));
        requestURL.append(context.getString(R.string.jalvilix_feeds_all_videos));
        requestURL.append(context.getString(R.string.jalvilix_feeds_sort));
        requestURL.append(context.getString(R.string.jalvilix_feeds_response_date));
        requestURL.append("+");
        requestURL.append(context.getString(R.string.jalvilix_request_sort_order_desc));
        requestURL.append(context.getString(R.string.jalvilix_feeds_page_start));
        requestURL.append(String.valueOf(tempPageStart));
        requestURL.append(context.getString(R.string.jalvilix_feeds_page_count));
        requestURL.append(context.getString(R.string.jalvilix_pageSize));

        try {
            ServiceProvider service = new ServiceProvider(this.context);
            String response = service.submitDataRequest(requestURL.toString(), ServiceProvider.ConnectionMethod.GET, null);
            JsonParser jsonParser = new JsonParser(this.context, response);
            // The URL is identical to the one in getLatestNewsPage and does not depend on
            // currentNews. currentNews is only passed to the parser.
            newsArray = jsonParser.getNewsListPage(currentNews);
        } catch (Exception e) {
            displayErrorMessage(e);
        }

        return newsArray;
    }

    /**
     * Load newly retrieved TOMO news feeds given a user's interest
     * categories and initial index.
     *
     * @param userCategories array of user interests
     * @param pageStart      start page index
     * @return array of news
     */
    public ArrayList<News> getMyTOMONews(ArrayList<Category> userCategories, int pageStart) {
        ArrayList<News> newsArray = new ArrayList<News>();

        int requestAPISize = Integer.parseInt(context.getString(R.string.jalvilix_pageSize));
        int tempPageStart = pageStart * requestAPISize;

        StringBuilder requestURL = new StringBuilder();
        requestURL.append(context.getString(R.string.jalvilix_feeds_url));
        requestURL.append(context.getString(R.string.jalvilix_feeds_all_videos));
        requestURL.append(context.getString(R.string.jalvilix_feeds_sort));
        requestURL.append(context.getString(R.string.jalvilix_feeds_response_date));
        requestURL.append("+");
        requestURL.append(context.getString(R.string.jalvilix_request_sort_order_desc));
        requestURL.append(context.getString(R.string.jalvilix_feeds_filters));
        requestURL.append(context.getString(R.string.jalvilix_feeds_response_category));
        requestURL.append("=");
        // Each id is wrapped in double quotes and entries are separated by commas, so ids 4476 and
        // 4478 give "4476","4478". An empty list gives an empty filter value. The quotes go out
        // percent-encoded, as a URL may not hold them raw.
        requestURL.append(getCategoryIDString(userCategories).replace("\"", "%22"));
        requestURL.append(context.getString(R.string.jalvilix_feeds_page_start));
        requestURL.append(String.valueOf(tempPageStart));
        requestURL.append(context.getString(R.string.jalvilix_feeds_page_count));
        requestURL.append(context.getString(R.string.jalvilix_pageSize));

        try {
            ServiceProvider service = new ServiceProvider(this.context);
            String response = service.submitDataRequest(requestURL.toString(), ServiceProvider.ConnectionMethod.GET, null);
            JsonParser parser = new JsonParser(this.context, response);
            newsArray = parser.getNewsListPage(null);
        } catch (Exception e) {
            displayErrorMessage(e);
        }

        return newsArray;
    }

    /**
     * Searching by tag is not supported; always returns an empty list.
     *
     * @param tag tag to query
     * @return empty array of news
     */

    public ArrayList<News> getSearchNewsPageWithTag(String tag, int requestIndex) {
        return new ArrayList<News>();
    }

    /**
     * Return newly retrieved news given a key-word and
     * initial index.
     *
     * @param keyword Keyword to query
     * @return array of news
     */
    public ArrayList<News> getSearchNewsPageWithKeyword(String keyword, int pageStart) {
        ArrayList<News> newsList = new ArrayList<News>();

        StringBuilder requestURL = new StringBuilder();
        int requestAPISize = Integer.parseInt(context.getString(R.string.jalvilix_pageSize));
        int tempPageStart = pageStart * requestAPISize;

        String encodedKeyword = "";
        try {
            // A keyword that is null or cannot be encoded leaves encodedKeyword empty. The request then
            // goes out with an empty search term instead of failing.
            encodedKeyword = URLEncoder.encode(keyword, ENCODING_UTF);
        } catch (Exception ex) {
            // keep the empty keyword
        }

        requestURL.append(context.getString(R.string.jalvilix_feeds_url));
        requestURL.append(context.getString(R.string.jalvilix_feeds_all_videos));
        requestURL.append(context.getString(R.string.jalvilix_feeds_sort));
        requestURL.append(context.getString(R.string.jalvilix_feeds_response_date));
        requestURL.append("+");
        requestURL.append(context.getString(R.string.jalvilix_request_sort_order_desc));
        requestURL.append(context.getString(R.string.jalvilix_feeds_search));
        requestURL.append(encodedKeyword);
        requestURL.append(context.getString(R.string.jalvilix_feeds_page_start));
        requestURL.append(String.valueOf(tempPageStart));
        requestURL.append(context.getString(R.string.jalvilix_feeds_page_count));
        requestURL.append(context.getString(R.string.jalvilix_pageSize));

        try {
            ServiceProvider service = new ServiceProvider(this.context);
            String response = service.submitDataRequest(requestURL.toString(), ServiceProvider.ConnectionMethod.GET, null);
            JsonParser jsonParser = new JsonParser(this.context, response);
            newsList = jsonParser.getNewsListPage(null);

        } catch (Exception e) {
            displayErrorMessage(e);
        }
        return newsList;

    }

    /**
     * Return newly retrieved news given a title, searched as a key-word,
     * and initial index.
     *
     * @param title Keyword to query
     * @return array of news
     */
    public ArrayList<News> getSearchNewsPageWithTitle(String title, int pageStart) {
        return getSearchNewsPageWithKeyword(title, pageStart);
    }

    /**
     * Display messages relating to connection failures.
     *
     * @param e Exception encountered
     */
    private void displayErrorMessage(Exception e) {
        Log.e(logtag, e.toString());
        e.printStackTrace();
        // An encoding failure is shown to the user as a bad request.
        if (e instanceof ServiceProvider.BadRequestException || e instanceof UnsupportedEncodingException) {
            messageHandler.displayMessage(context.getString(R.string.error_connect_movideo_BadRequestException));
        } else if (e instanceof ServiceProvider.ServiceUnavailableException) {
            messageHandler.displayMessage(context.getString(R.string.error_connect_movideo_ServiceUnavailableException));
        } else if (e instanceof ServiceProvider.ServiceIOException) {
            messageHandler.displayMessage(context.getString(R.string.error_connect_movideo_ServiceIOException));
        } else if (e instanceof ServiceProvider.NetworkUnavailableException) {
            messageHandler.displayMessage(context.getString(R.string.error_connect_movideo_NetworkUnavailableException));
        } else if (e instanceof XmlPullParserException) {
            // XML and JSON parse errors share one message. Exception types not listed here are
            // only logged, with nothing shown to the user.
            messageHandler.displayMessage(context.getString(R.string.error_connect_movideo_JSONException));
        } else if (e instanceof JSONException) {
            messageHandler.displayMessage(context.getString(R.string.error_connect_movideo_JSONException));
        }
    }

    /**
     * Creates a category string for filtering queries, made of the ids of the
     * given categories, each wrapped in double quotes, separated by commas.
     *
     * @param userCategories categories of interest retrieved as favorites
     * @return category string representation
     */
    private String getCategoryIDString(ArrayList<Category> userCategories) {
        StringBuilder categoryString = new StringBuilder();
        for (int i = 0; i < userCategories.size(); i++) {
            if (i > 0) {
                categoryString.append(",");
            }
            categoryString.append("\"");
            String categoryTitle = userCategories.get(i).getTitle();
            // The id is taken from the stored category with the same title, not from the passed
            // object.
            Category category = TomoNewsApplication.getApplication().getDataManager().getCategoryByTitle(categoryTitle);
            categoryString.append(category.getCategoryID());
            categoryString.append("\"");
        }
        return categoryString.toString();
    }
}
