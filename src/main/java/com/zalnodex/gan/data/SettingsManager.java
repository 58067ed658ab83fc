/*
 * Keeps the user's language and category choices in a Settings object, loads them from the
 * application's SharedPreferences on construction and writes them back only when a save method is
 * called. It also holds the preference-backed counters behind the rating prompt, the daily ad cap,
 * the watched-video set and the push flag. The constructor must run first: it starts Urban
 * Airship, applies the stored push choice, then reads preferences and applies the saved locale.
 * Changing language also empties the data manager's categories and themes, clears the stored
 * Movideo token and restarts the player.
 */
package com.zalnodex.gan.data;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.models.Category;
import com.zalnodex.gan.models.Settings;
import com.zalnodex.gan.models.Settings.Language;
import com.zalnodex.gan.services.PushNotificationsReceiver;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class SettingsManager
{
	private TomoNewsApplication application;
	/**
	 * In-memory settings. setLanguage and setSelectedCategories change only this object until
	 * saveRegionSettingsPreferences or saveCategorySettingsPreferences persists it.
	 */
	private Settings settings;
	
	public SettingsManager(TomoNewsApplication application)
	{
		this.application  = application;
		this.settings     = new Settings();
		
		// Airship must take off before PushManager is used below, so push is enabled or disabled
		// from the stored flag only after this call.
		AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this.application);
		UAirship.takeOff(this.application, options);
    	if(isPushNotificationsEnabled())
    	{
    		PushManager.enablePush();
    	}
    	else
    	{
    		PushManager.disablePush();
    	}
    	PushManager.shared().setIntentReceiver(PushNotificationsReceiver.class);
    	
		// Runs last, so the Settings object is filled from preferences only once push setup is
		// done.
		iniSettings();
	}
	
	public void iniSettings()
	{
    	// Preferences are read first because setSavedLanguage picks the locale from the language
    	// just loaded.
    	readSettingsFromPreferences();
		setSavedLanguage();
	}
	
	// Language settings
	
	public void setLanguage(Language language)
	{
		/**
		 * Clean all data when switching language.
		 */
		
		clearCategoriesData();
		clearPreviousMovideoToken();
		
		settings.setLanguage(language);
		// The locale is applied after the new language is stored, since setApplicationLocale reads
		// it from settings. The language is not written to preferences here.
		setApplicationLocale();
		application.getPlayerManager().restartPlayerInstance();
	}
		
	public Language getSelectedLanguage()
	{
		return settings.getLanguage();
	}
	
	public void setSavedLanguage()
	{
		setApplicationLocale();
	}
	
	private void setApplicationLocale()
	{
		Resources resources = application.getResources();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		Configuration configuration = resources.getConfiguration();
		
		// Any value other than ENGLISH or JAPANESE falls back to English. Locale.setDefault
		// changes the JVM default and updateConfiguration changes the application's resources, so
		// strings loaded afterwards follow the new language.
		switch(settings.getLanguage())
		{
			case ENGLISH:
				Locale.setDefault(Locale.ENGLISH);
				configuration.locale = Locale.ENGLISH;
				break;
			case JAPANESE:
				Locale.setDefault(Locale.JAPANESE);
				configuration.locale = Locale.JAPANESE;
				break;
			default:
				Locale.setDefault(Locale.ENGLISH);
				configuration.locale = Locale.ENGLISH;
				break;
		}

		resources.updateConfiguration(configuration, displayMetrics);
	}
	
	// Category settings
	
	public void setSelectedCategories(ArrayList<Category> selected)
	{
		settings.setSelectedCategories(selected);
	}
	
	public ArrayList<Category> getSavedCategories()
	{
		return settings.getSelectedCategories();
	}
	
	// Misc
	
	public boolean isUserConfigured()
	{
		// Reads the flag that saveRegionSettingsPreferences and saveCategorySettingsPreferences
		// set to true. It stays false until one of them has committed.
		SharedPreferences preferences = application.getPreferences();
		return preferences.getBoolean(application.getString(R.string.preferences_key_settings), false);
	}
	
	public void saveFirstUseDateInPreferences()
    {
		SharedPreferences preferences = application.getPreferences();
		long date = preferences.getLong(application.getString(R.string.preferences_key_rate_firstUse), 0);

		// Zero means no first-use date has been stored yet, so only the first call writes the
		// current time and later calls leave it unchanged.
		if(0 == date)
		{
			Editor editor = preferences.edit();

			date = Calendar.getInstance(Locale.getDefault()).getTimeInMillis();
			
			editor.putLong(application.getString(R.string.preferences_key_rate_firstUse), date);
			editor.commit();
		}
    }
    
    public void saveUsesCountInPreferences()
    {
    	SharedPreferences preferences = application.getPreferences();
    	
    	/**
    	 * Count only the uses previous to rating. Stop counting otherwise.
    	 */
    	
    	boolean askedToRate = preferences.getBoolean(
        		application.getString(R.string.preferences_key_rate_askedToRate),
        		false);
    	
    	// Once saveAskedToRateInPreferences has run, the count stays frozen. Otherwise each call
    	// adds one, e.g. a stored 4 becomes 5.
    	if(!askedToRate)
    	{
	    	int count = preferences.getInt(application.getString(R.string.preferences_key_rate_usesCount), 0);
	
	    	Editor editor = preferences.edit();
	
	    	count++;
	    	
			editor.putInt(application.getString(R.string.preferences_key_rate_usesCount), count);
			editor.commit();
    	}
    }
    
    public void saveHasPlayedVideoInPreferences()
    {
    	SharedPreferences preferences = application.getPreferences();
    	
    	Editor editor = preferences.edit();

    	editor.putBoolean(application.getString(R.string.preferences_key_rate_hasPlayedVideo), true);
		editor.commit();
    }
    
    public void saveAskedToRateInPreferences()
    {
    	SharedPreferences preferences = application.getPreferences();
    	Editor editor = preferences.edit();

    	editor.putBoolean(application.getString(R.string.preferences_key_rate_askedToRate), true);
		editor.commit();
    }
    
    public void saveAskToRemindInPreferences()
    {
    	SharedPreferences preferences = application.getPreferences();
    	Editor editor = preferences.edit();

    	editor.putBoolean(application.getString(R.string.preferences_key_rate_askedToRemind), true);
    	// The current time is stored with the remind flag so isRateTime can measure days since
    	// this prompt.
    	editor.putLong(application.getString(R.string.preferences_key_rate_lastPrompt), Calendar.getInstance(Locale.getDefault()).getTimeInMillis());
		editor.commit();
    }
    
    public boolean isRateTime()
    {
    	boolean isRateTime = false;
    	SharedPreferences preferences = application.getPreferences();
    	
    	boolean askedToRate = preferences.getBoolean(
        		application.getString(R.string.preferences_key_rate_askedToRate),
        		false);
        
        // Returns false whenever the user has already been asked to rate.
        if(!askedToRate)
        {
        	Calendar todaysDate = Calendar.getInstance();
        	boolean askToRemind = preferences.getBoolean(
            		application.getString(R.string.preferences_key_rate_askedToRemind),
            		false);
        	
        	// After a remind request only the elapsed days count; video playback and the use count
        	// are ignored on this path.
        	if(askToRemind)
        	{
	        	long lastPrompt = preferences.getLong(application.getString(R.string.preferences_key_rate_lastPrompt), 0);
	        	// Integer division by 86,400,000 ms truncates to whole days, so 3.9 days since the
	        	// last prompt counts as 3.
	        	int remindDays = (int)((todaysDate.getTimeInMillis() - lastPrompt)/(24*3600*1000));
	        	
	        	if(remindDays >= Integer.parseInt(application.getString(R.string.rate_remind_days_count_value)))
	        	{
	        		isRateTime = true;
	        	}
        	}
        	else
        	{
        		boolean hasPlayedVideo = preferences.getBoolean(application.getString(R.string.preferences_key_rate_hasPlayedVideo), false);
		        if(hasPlayedVideo)
		        {
		        	long firstUse = preferences.getLong(application.getString(R.string.preferences_key_rate_firstUse), 0);
		        	int usesCount = preferences.getInt(application.getString(R.string.preferences_key_rate_usesCount), 0);
		        	int usesDays = (int)((todaysDate.getTimeInMillis() - firstUse)/(24*3600*1000));
		        	
		        	// All three must hold: enough whole days since first use, a use count strictly
		        	// above the configured value (with 10 configured, 11 uses are needed), and a
		        	// non-zero first-use date, which rules out the case where
		        	// saveFirstUseDateInPreferences never ran.
		        	if(usesDays >= Integer.parseInt(application.getString(R.string.rate_days_count_value)) &&
		        			usesCount > Integer.parseInt(application.getString(R.string.rate_uses_count_value)) && 0 != firstUse)
		        	{
		        		isRateTime = true;
		        	}
		        }
        	}
        }
        
        
        return isRateTime;
    }
	
	// Settings management
	
    public Settings readSettingsFromPreferences()
    {
    	SharedPreferences preferences = application.getPreferences();
    	
    	// With no stored language English is used. A stored name that matches no Language constant
    	// makes valueOf throw IllegalArgumentException.
    	settings.setLanguage(Language.valueOf(
				preferences.getString(
						application.getString(R.string.preferences_key_settings_language),
						Language.ENGLISH.toString())));
		
    	// A missing key passes an empty set to setSelectedCategoriesFromSet.
    	Set<String> set = preferences.getStringSet(application.getString(R.string.preferences_key_settings_selectedCategories), new HashSet<String>());
    	settings.setSelectedCategoriesFromSet(set);
		
		return settings;
    }
    
    /**
     * Persists only the configured flag and the language; the stored category selection is left
     * untouched.
     */
    public void saveRegionSettingsPreferences()
    {
    	SharedPreferences preferences = application.getPreferences();
		Editor editor = preferences.edit();
		
		editor.putBoolean(application.getString(R.string.preferences_key_settings), true);
		editor.putString(application.getString(R.string.preferences_key_settings_language),
	        		settings.getLanguage().toString());
		editor.commit();
    }
    
    /**
     * Writes the same flag and language as saveRegionSettingsPreferences plus the selected
     * categories, all in one commit.
     */
    public void saveCategorySettingsPreferences()
    {
    	SharedPreferences preferences = application.getPreferences();
		Editor editor = preferences.edit();
		
		editor.putBoolean(application.getString(R.string.preferences_key_settings), true);
		editor.putString(application.getString(R.string.preferences_key_settings_language),
	        		settings.getLanguage().toString());
		editor.putStringSet(application.getString(R.string.preferences_key_settings_selectedCategories),
    			settings.getSelectedCategoriesSet());
		editor.commit();
    }
    
    public void saveNGSPreferences(ArrayList<Category> usCategories, ArrayList<Category> jpCategories)
    {
    	// Save data in preferences
    	
    	SharedPreferences preferences = application.getPreferences();
		Editor editor = preferences.edit();
		
		// Store US and JP Categories into right sections
		
		editor.putStringSet(application.getString(R.string.preferences_key_settings_selectedCategories_US), Settings.getSelectedCategoriesSet(usCategories));
		// Both lists are persisted under their own keys, whichever language is active.
		editor.putStringSet(application.getString(R.string.preferences_key_settings_selectedCategories_JP), Settings.getSelectedCategoriesSet(jpCategories));
		editor.commit();
		
		// Store selected categories into actual Categories to use in the app at this very moment
		
		switch(getSelectedLanguage())
		{
			case JAPANESE:
				setSelectedCategories(jpCategories);
				break;
			case ENGLISH:
			default:
				setSelectedCategories(usCategories);
				break;
		}
		
    	// Resets the data manager's current state after the selection has changed.
    	application.getDataManager().resetCurrentState();
    }
    
    // Movideo token management
    
    private void clearPreviousMovideoToken()
    {
    	SharedPreferences preferences = application.getPreferences();
    	Editor editor = preferences.edit();

		// Overwrites rather than removes the keys: the token becomes an empty string and its
		// timestamp zero.
		editor.putString(application.getString(R.string.preferences_key_movideo_token), "");
		editor.putLong(application.getString(R.string.preferences_key_movideo_token_timestamp), 0);
		editor.commit();
    }
    
    public void clearCategoriesData()
    {
    	// Empty lists replace categories and themes; DownloadCategoriesListTask is what fills them
    	// again.
    	application.getDataManager().setCategories(new ArrayList<Category>());
    	application.getDataManager().setThemes(new ArrayList<Category>());
    	
    	application.getDataManager().resetCurrentState();
    }
    
    // Ad management
    
    public boolean hasDisplayedTotalAdsToday()
    {
    	boolean result = false;
    	SharedPreferences preferences = application.getPreferences();
    	
    	long date = preferences.getLong(application.getString(R.string.preferences_key_ads_date), 0);
    	int count = preferences.getInt(application.getString(R.string.preferences_key_ads_count), 0);
    	
    	Calendar todaysDate = Calendar.getInstance();
    	Calendar registeredDate = Calendar.getInstance();
    	
    	registeredDate.setTimeInMillis(date);
    	
    	// Comparing year and day of year makes the cap reset at local midnight. A stored date of 0
    	// falls in 1970, so the result is false until registerAdViewed has run today. With two
    	// views recorded today it returns true.
    	if(todaysDate.get(Calendar.YEAR) == registeredDate.get(Calendar.YEAR) &&
    			todaysDate.get(Calendar.DAY_OF_YEAR) == registeredDate.get(Calendar.DAY_OF_YEAR) &&
    			count >= 2)
    	{
    		result = true;
    	}
    	
    	return result;
    }
    
    public void registerAdViewed()
    {
    	SharedPreferences preferences = application.getPreferences();
    	Editor editor = preferences.edit();
    	
    	long date = preferences.getLong(application.getString(R.string.preferences_key_ads_date), 0);
    	
    	Calendar todaysDate = Calendar.getInstance();
    	Calendar registeredDate = Calendar.getInstance();
    	
    	registeredDate.setTimeInMillis(date);
    	
    	// A view on the same calendar day increments the count. The first view of a new day stores
    	// the current time and restarts the count at 1, e.g. a count of 2 from yesterday becomes 1
    	// today.
    	if(todaysDate.get(Calendar.YEAR) == registeredDate.get(Calendar.YEAR) &&
    			todaysDate.get(Calendar.DAY_OF_YEAR) == registeredDate.get(Calendar.DAY_OF_YEAR))
    	{
    		int count = preferences.getInt(application.getString(R.string.preferences_key_ads_count), 0);
    		count++;
    		editor.putInt(application.getString(R.string.preferences_key_ads_count), count);
    	}
    	else
    	{
    		editor.putLong(application.getString(R.string.preferences_key_ads_date), todaysDate.getTimeInMillis());
    		editor.putInt(application.getString(R.string.preferences_key_ads_count), 1);
    	}
    	
    	editor.commit();
    }
    
    // Push notifications management
    
    public boolean isPushNotificationsEnabled()
    {
    	SharedPreferences preferences = application.getPreferences();
    	// Defaults to true, so the constructor enables push until the user turns it off.
    	return preferences.getBoolean(application.getString(R.string.preferences_key_settings_pushNotifications), true);
    }
    
    // Watched videos management
    
    public Set<String> readWatchedVideosFromPreferences()
    {
    	SharedPreferences preferences = application.getPreferences();
    	
    	// The set returned by getStringSet must not be modified, so a copy is returned that
    	// callers can change and pass to saveWatchedVideosToPreferences.
    	return new HashSet<String>(preferences.getStringSet(application.getString(R.string.preferences_key_watched_set), new HashSet<String>()));
    }
    
    public void saveWatchedVideosToPreferences(Set<String> videos)
    {
    	SharedPreferences preferences = application.getPreferences();
		Editor editor = preferences.edit();
		
		editor.putStringSet(application.getString(R.string.preferences_key_watched_set), videos);
		editor.commit();
    }
    
    // Utility
    
    public boolean isApplicationLocaleSelectedLanguage()
    {
    	boolean result = false;
    	
    	if(getSelectedLanguage() == Language.ENGLISH)
    	{
    		// Locale strings look like en_US or ja_JP, so a lowercase prefix match against en or
    		// ja ignores the country. Any language other than these two yields false.
    		if(Locale.getDefault().toString().toLowerCase().startsWith(Locale.ENGLISH.toString().toLowerCase()))
        	{
        		result = true;
        	}
    	}
    	else if(getSelectedLanguage() == Language.JAPANESE)
    	{
    		if(Locale.getDefault().toString().toLowerCase().startsWith(Locale.JAPANESE.toString().toLowerCase()))
        	{
        		result = true;
        	}
    	}
    	
    	return result;
    }
}
