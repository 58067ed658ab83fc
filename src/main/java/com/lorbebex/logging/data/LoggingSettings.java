/*
 * Reads and writes the logging configuration in a private shared-preferences file, falling back to
 * the Settings defaults for any key not yet stored. Every getter reopens the preferences through
 * the context, and every setter commits synchronously, so a value written through one instance is
 * read by any other.
 */
package com.lorbebex.logging.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lorbebex.logging.config.Constants;
import com.lorbebex.logging.config.Settings;

public class LoggingSettings {
	Context mContext;
	static LoggingSettings instance;
	public LoggingSettings(Context context){
		mContext = context;
	}
	
	public SharedPreferences getPreference(){
		return mContext.getSharedPreferences(Constants.PREFERENCE_APP, Context.MODE_PRIVATE);
	}

	public String getApiBaseUrl(){
		return getPreference().getString(Constants.API_BASEURL, Settings.apiDefaultBaseURL);
	}
	
	public void setApiBaseUrl(String apiBaseURL){
		
		SharedPreferences.Editor editor = getPreference().edit();
		editor.putString(Constants.API_BASEURL, apiBaseURL);
		editor.commit();
	}
	
	public String getAppName(){
		String appName = getPreference().getString(Constants.APP_NAME, getNgsAppName());
		// Also true when the stored name is literally the default, not only when none was ever
		// set.
		if (appName.equals(getNgsAppName())){
			// app name was never set; still the default
			Log.e(Constants.logTag, "You may need to update app name. NgsLoggingHelper.getSettings().setXXX()");
		}
		return appName;
	}

	public void setAppName(String appName){
		SharedPreferences.Editor editor = getPreference().edit();
		editor.putString(Constants.APP_NAME, appName);
		editor.commit();
	}
	
	public String getPackageVerName(){
		PackageManager pkgMgr = mContext.getPackageManager();
		String versionName = "Unknown";
		try {
			// Any failure leaves "Unknown" as the result.
			PackageInfo pkgInfo = pkgMgr.getPackageInfo(mContext.getPackageName(), 0);
			versionName = pkgInfo.versionName;
		} catch (Exception e) {
		}
		return versionName;
	}
	
	public String getTnC(){
		return getPreference().getString(Constants.APP_TNC, Settings.defaultTnC);
	}
	
	public void setTnC(String tnc){
		SharedPreferences.Editor editor = getPreference().edit();
		editor.putString(Constants.APP_TNC, tnc);
		editor.commit();
	}
	
	/**
	 * Returns the instance from the first call; the public constructor still allows separate ones,
	 * which share the same stored values.
	 */
	public static LoggingSettings getInstance(Context context){
		if (instance ==null){
			instance = new LoggingSettings(context);
		}
		return instance;
	}
	

	/**
	 * The default app name used by the GAN API.
	 */
	public String getNgsAppName(){
		return Settings.apiName;
	}
}
