/*
 * Runs startup work off the UI thread, then routes to the next screen. doInBackground records the
 * first-use date and bumps the use count. Only for a configured user, it loads categories and
 * themes, sorts them and stores them in the data manager. onPostExecute then opens the main screen
 * or the setup screen on that same flag. Messages passed to displayMessage are shown as long
 * toasts on the UI thread.
 */
package com.zalnodex.gan.data.tasks;

import android.os.AsyncTask;
import android.widget.Toast;

import com.zalnodex.gan.Initalize;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.data.SettingsManager;
import com.zalnodex.gan.models.Category;
import com.zalnodex.gan.net.JalvilixConnectionManager;
import com.zalnodex.gan.net.MovideoConnectionManager;

import java.util.ArrayList;
import java.util.Collections;

public class StartupTask extends AsyncTask<Void, String, Boolean> implements MovideoConnectionManager.MessageHandler {

	private Initalize activity;
	private TomoNewsApplication application = TomoNewsApplication.getApplication();
	
	public StartupTask(Initalize activity) {
		this.activity = activity;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {

		SettingsManager settingsManager = application.getSettingsManager();
		
		settingsManager.saveFirstUseDateInPreferences();
		settingsManager.saveUsesCountInPreferences();
		
		Boolean isUserConfigured = settingsManager.isUserConfigured();
		
		if (isUserConfigured) {
			
			// The task itself is handed to the manager as its message handler, and displayMessage
			// is the method it implements for that.
			JalvilixConnectionManager connectionManager = new JalvilixConnectionManager(application, this);
			
			ArrayList<Category> categories = connectionManager.getCategories();
			ArrayList<Category> themes = connectionManager.getThemes();
			
			// A fresh Category serves as the Comparator, so the sort order comes from Category's
			// compare method.
			Collections.sort(categories, new Category());
			Collections.sort(themes, new Category());
			
			application.getDataManager().setCategories(categories);
			application.getDataManager().setThemes(themes);
			
		}
		
		return isUserConfigured;
	}

	@Override
	protected void onPostExecute(Boolean isUserConfigured) {
		super.onPostExecute(isUserConfigured);
		
		if (isUserConfigured) {
			activity.gotoMainActivity();
		}
		else {
			activity.gotoSetupActivity();
		}

	}
	
	
	/* Implement MessageHandler */

	/**
	 * Method to let the implementing activity know that status has changed, 
	 * e.g. to show the message on the activity views
	 * @param message
	 */
	public void displayMessage(String message) {
		// publishProgress moves the message to onProgressUpdate on the UI thread, where a toast
		// can be shown, so a message reported from inside doInBackground still reaches the screen.
		this.publishProgress(message);
	}
	
	protected void onProgressUpdate(String... message) {
		super.onProgressUpdate(message);
		TomoNewsApplication.getApplication().displayMessage(message[0], Toast.LENGTH_LONG);
	}
	
}
