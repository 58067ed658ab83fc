/*
 * Turns app lifecycle, page, article and video views into analytics events. Each public log method
 * builds a JSON object, wraps it as the json parameter next to an event type, and hands it to a
 * fresh LorbeBexModel after pointing the shared API URL at the base URL read from LoggingSettings.
 * A background LoggerThread, started by the constructor, separately drains logQueue and sends each
 * queued request with writeLog; stopThread interrupts it. getInstance keeps one process-wide
 * helper.
 */
package com.lorbebex.logging;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.bellavia.lorbebex.LorbeBexModel;
import com.bellavia.lorbebex.loopj.android.http.RequestParams;
import com.lorbebex.logging.config.Constants;
import com.lorbebex.logging.config.Settings;
import com.lorbebex.logging.data.LoggingSettings;

import java.io.IOException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class NgsLoggingHelper {
	static NgsLoggingHelper instance;
	Context mContext;
	LoggerThread loggerThread;
	/**
	 * Its own monitor guards both wait and remove; the worker thread blocks on it while the queue
	 * is empty.
	 */
	Queue<HttpRequestBase> logQueue;
	public LoggingSettings getSettings(){
		return new LoggingSettings(mContext);
	}

	
	class LoggerThread extends Thread{
		public void run(){
			try {
				// Loops until the thread's interrupt flag is set; an interrupt during wait throws
				// InterruptedException, which ends run.
				do {
					HttpRequestBase httpRequest;
					
					// Waits only when empty; after waking, the isEmpty check below skips the
					// remove if nothing arrived.
					if (logQueue.size() == 0)
						synchronized (logQueue) {
							logQueue.wait();
						}

					if (!logQueue.isEmpty()) {
						synchronized (logQueue) {
							httpRequest = logQueue.remove();
						}
						writeLog(httpRequest);
					}

				} while (!Thread.interrupted());
			} catch (InterruptedException e) {
			}
		}
		
	}
	
	/**
	 * Starts the worker at once at minimum priority; each new helper owns its own queue and
	 * thread.
	 */
	public NgsLoggingHelper(Context context){
		logQueue = new LinkedList<HttpRequestBase>();
		mContext = context;
		loggerThread = new LoggerThread();
		loggerThread.setPriority(Thread.MIN_PRIORITY);
		loggerThread.start();
	}
	
	public void onAppStart(){
		logEvent("app_start", null, null, null, null, null, null);
	}
	public void onAppStop(){
		logEvent("app_end", null, null, null, null, null, null);
	}
	
	public void onResume(){
		logEvent("app_resume", null, null, null, null, null, null);
	}
	
	public void onPause(){
		logEvent("app_pause", null, null, null, null, null, null);

	}
	
	public void logPage(String menuId, String menuName){
		logEvent("page_view", menuId, menuName, null, null, null, null);

	}
	
	public void logPage(String menuId, String menuName, String categoryId, String categoryName){
		logEvent("page_view", menuId, menuName, categoryId, categoryName, null, null);
	}
	
	public void logArticle(String menuId, String menuName, String categoryId, String categoryName, String articleId, String articleName){
		logEvent("page_view", menuId, menuName, categoryId, categoryName, articleId, articleName);
	}
	
	/**
	 * Ids that are null or empty drop their pair of fields and their page_name segment; e.g. menu
	 * "News" and category "Sport" with no article give page_name "News/Sport/", while lifecycle
	 * events carry only datetime.
	 */
	private void logEvent(String  eventType, String menuId, String menuName, String categoryId, String categoryName, String articleId, String articleName){
		try{
			JSONObject jObj = new JSONObject();
			String pageName = "";
			if((menuId != null) && (!menuId.isEmpty())){
				jObj.put("menu_id", menuId);
				jObj.put("menu", menuName);
				pageName = pageName + menuName + "/";
			}
			
			if((categoryId != null) && (!categoryId.isEmpty())){
				jObj.put("article_category_id", categoryId);
				jObj.put("article_category", categoryName);
				pageName = pageName + categoryName + "/";
			}

			if((articleId != null) && (!articleId.isEmpty())){
				jObj.put("article_id", articleId);
				jObj.put("article_title", articleName);	
				pageName = pageName + articleName + "/";
			}
			if(!pageName.isEmpty()){
				jObj.put("page_name", pageName);
			}
			
			jObj.put("datetime", Calendar.getInstance().getTimeInMillis()/1000);
			
			RequestParams params = new RequestParams();
			params.put("event", eventType);
			params.put("json", jObj.toString());
			
			// Constructing the model rebuilds the header table and resets the version to "/"; the
			// static URL set next is read by fireEvent, so it must be set before that call.
			LorbeBexModel model = new LorbeBexModel(mContext, getSettings().getAppName());
			LorbeBexModel.setAPI_URL(getSettings().getApiBaseUrl());
			model.fireEvent(params);
			
		}catch(JSONException e){
			Log.e(Constants.logTag, "logEvent", e);
		}		
	}
	
	public void logVideo(String menuId, String menuName, String categoryId, String categoryName, String articleId, String articleName, String videoId, String videoName, int totalSec, int percent){
		// An empty video title falls back to the article title, so page_name still ends in a name.
		if(videoName.isEmpty())
			videoName = articleName;
		try{
			JSONObject jObj = new JSONObject();
			jObj.put("datetime", Calendar.getInstance().getTimeInMillis()/1000);
			jObj.put("menu_id", menuId);
			jObj.put("menu", menuName);
			jObj.put("video_category_id", categoryId);
			jObj.put("video_category", categoryName);
			jObj.put("article_id", articleId);
			jObj.put("article_title", articleName);	
			jObj.put("video_id", videoId);
			jObj.put("video_title", videoName);	
			jObj.put("view_through", percent + "%");
			// Integer arithmetic: 200 seconds at 37 percent gives 7400 / 100 = 74.
			jObj.put("view_through_sec", totalSec*percent/100);
			jObj.put("seconds", totalSec);
			jObj.put("page_name", menuName+"/"+categoryName+"/"+articleName+"/"+videoName);
			RequestParams params = new RequestParams();
			params.put("event", "video_view");
			params.put("json", jObj.toString());
			
			LorbeBexModel model = new LorbeBexModel(mContext, getSettings().getAppName());
			LorbeBexModel.setAPI_URL(getSettings().getApiBaseUrl());
			model.fireEvent(params);
			
		}catch(JSONException e){
			Log.e(Constants.logTag, "logEvent", e);
		}
		
	}
	
	/**
	 * If the worker is waiting on the queue, run catches the resulting exception and exits.
	 */
	public void stopThread(){
		loggerThread.interrupt();
	}

	/**
	 * Builds a client per request with connection and read timeouts of Settings.TimeOut ms, closes
	 * it on both paths, and returns false only when execute throws IOException.
	 */
	private boolean writeLog(HttpRequestBase httpRequest){
		boolean isSuccess = true;
		// Set timeout 
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("");
	    HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), Settings.TimeOut);
	    HttpConnectionParams.setSoTimeout(httpClient.getParams(), Settings.TimeOut);

		try {
			httpClient.execute(httpRequest);

			httpClient.close();
		} catch (IOException e) {
			Log.e(Constants.logTag, "writeLog", e);
			isSuccess= false;
			httpClient.close();
		}
		return isSuccess;
	}

	/**
	 * The context from the first call is kept; later calls return the same helper whatever context
	 * they pass.
	 */
	public static NgsLoggingHelper getInstance(Context context) {
		if (instance == null) {
			instance = new NgsLoggingHelper(context);
		}
		return instance;
	}
}
