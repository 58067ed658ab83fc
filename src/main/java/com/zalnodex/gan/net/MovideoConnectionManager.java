/*
 * Gets a session token for the Movideo API and fetches images, sending both requests through
 * ServiceProvider. A token is requested with a URL built from string resources, parsed by
 * JsonParser and cached with its save time in the application preferences. A cached token is
 * treated as expired two hours after it was saved. Any request failure is turned into a localized
 * message for the MessageHandler, and the caller gets an empty token or a null image instead of an
 * exception.
 */
package com.zalnodex.gan.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.json.JSONException;

/**
 * Manages the connection with the Movideo service using the GAN Movideo API
 */
public class MovideoConnectionManager {

	public final String logtag = "Movideo";
	public static final String ENCODING_UTF = "UTF-8";
	/**
	 * 3600000 ms is one hour, so the limit is 7,200,000 ms.
	 */
	public static final long SERVICE_SESSION_TIMEOUT = 3600000 * 2; // session timeout of 2 hours in milliseconds
	private Context context;
	private MessageHandler messageHandler;

	/**
	 * Handles display error messages
	 */
	public interface MessageHandler {
		public void displayMessage(String message);
	}

	public MovideoConnectionManager(Context context, MessageHandler messageHandler) {
		this.context = context;
		this.messageHandler = messageHandler;
	}

	/**
	 * Appends the resource pieces in a fixed order: base URL, endpoint, then each query parameter
	 * name followed by its value. Returns "" when the request or the parsing fails.
	 */
	public String requestServiceToken() {
		String token = "";
		StringBuilder requestURL = new StringBuilder();
		requestURL.append(context.getString(R.string.movideo_api_baseurl));
		requestURL.append(context.getString(R.string.movideo_api_endpoint_session));
		requestURL.append(context.getString(R.string.movideo_api_request_output));
		requestURL.append(context.getString(R.string.movideo_api_output));
		requestURL.append(context.getString(R.string.movideo_api_request_applicationalias));
		requestURL.append(context.getString(R.string.movideo_api_applicationalias));
		requestURL.append(context.getString(R.string.movideo_api_request_key));
		requestURL.append(context.getString(R.string.movideo_api_key));

		try {
			ServiceProvider service = new ServiceProvider(context);
			String response = service.submitDataRequest(requestURL.toString(), ServiceProvider.ConnectionMethod.GET, null);
			JsonParser jsonParser = new JsonParser(context, response);
			token = jsonParser.getToken();
		}catch (Exception e) {
			displayErrorMessage(e);
		}

		return token;
	}

	/**
	 * Does nothing when no Context was given. commit() writes synchronously, so a following read
	 * sees the new values.
	 */
	public void saveToken(String token, long timestamp) {
		if (context != null) {
			SharedPreferences preferences = TomoNewsApplication.getApplication().getPreferences();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(context.getString(R.string.preferences_key_movideo_token), token);
			editor.putLong(context.getString(R.string.preferences_key_movideo_token_timestamp), timestamp);
			editor.commit();
		}
	}
	
	/**
	 * Prefers the cached token. An empty result is never saved, so a failed request is tried again
	 * on the next call.
	 */
	private String getServiceToken() {
		String token = getSavedServiceToken();
		if (token.isEmpty()) {
			token = requestServiceToken();
			if (!token.isEmpty()) {
				Calendar calendar = Calendar.getInstance();
				saveToken(token, calendar.getTimeInMillis());
			}
		}
		return token;
	}
	
	public String getSavedServiceToken() {
		SharedPreferences preferences = TomoNewsApplication.getApplication().getPreferences();
		String token = preferences.getString(context.getString(R.string.preferences_key_movideo_token), "");
		long timestamp = preferences.getLong(context.getString(R.string.preferences_key_movideo_token_timestamp), 0);
		if (!token.isEmpty()) {
			Calendar calendar = Calendar.getInstance();
			long timeNow = calendar.getTimeInMillis();
			// Example: saved at 1,000,000 and read at 8,200,000 gives 7,200,000, which equals the
			// timeout, so the token is expired. A token stored without a timestamp counts from 0
			// and always expires.
			long difference = timeNow - timestamp;
			// Expired session: clear the saved token
			if (difference >= SERVICE_SESSION_TIMEOUT) {
				token = "";
				// Clears the stored token so later reads return "" without comparing times again.
				saveToken(token, calendar.getTimeInMillis());
			}
		}
		return token;
	}
	
	/**
	 * Returns null when the request fails or when the bytes cannot be decoded into a bitmap.
	 */
	public Bitmap requestImage(String url) {
		Log.e(logtag, "requestImage " + url);
		Bitmap image = null;

		ServiceProvider service = new ServiceProvider(context);
		try {
			image = service.submitImageRequest(url, ServiceProvider.ConnectionMethod.GET, null);
		} catch (Exception e) {
			displayErrorMessage(e);
		}
		
		return image;
	}

	/**
	 * Displays the error message matching the type of the given exception
	 * 
	 * @param error
	 *            the exception raised by the request
	 */
	private void displayErrorMessage(Exception error) {
		// Exceptions not matched here, such as InterruptedException from the retry delay, show no
		// message.
		if ((error instanceof ServiceProvider.BadRequestException) || (error instanceof UnsupportedEncodingException)) {
			messageHandler.displayMessage(context.getString(R.string.error_connect_movideo_BadRequestException));
		} else if (error instanceof ServiceProvider.ServiceUnavailableException) {
			messageHandler.displayMessage(context.getString(R.string.error_connect_movideo_ServiceUnavailableException));
		} else if (error instanceof ServiceProvider.ServiceIOException) {
			messageHandler.displayMessage(context.getString(R.string.error_connect_movideo_ServiceIOException));
		} else if (error instanceof ServiceProvider.NetworkUnavailableException) {
			messageHandler.displayMessage(context.getString(R.string.error_connect_movideo_NetworkUnavailableException));
		} else if (error instanceof JSONException) {
			messageHandler.displayMessage(context.getString(R.string.error_connect_movideo_JSONException));
		}
	}
}
