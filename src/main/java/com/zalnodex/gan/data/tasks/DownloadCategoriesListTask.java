/*
 * Fetches categories and themes from the Jalvilix connection on the background thread and sorts
 * each with a Category instance as the comparator. It stores both lists on the application's data
 * manager and hands only the categories to the listener.
 */
package com.zalnodex.gan.data.tasks;

import android.content.Context;

import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.models.Category;

import java.util.ArrayList;
import java.util.Collections;

public class DownloadCategoriesListTask extends DownloadTask<ArrayList<Category>>
{
	Context context;
	
	public DownloadCategoriesListTask(Context context, DownloadListener<ArrayList<Category>> downloadListener)
	{
		super(context, downloadListener);
		this.context = context;
	}

	@Override
	protected ArrayList<Category> doInBackground(Void... v)
	{
		ArrayList<Category> categories = jalvilixConnectionManager.getCategories();
		ArrayList<Category> themes = jalvilixConnectionManager.getThemes();
		
		Collections.sort(categories, new Category());
		Collections.sort(themes, new Category());
		
		// Themes reach callers only through the data manager.
		TomoNewsApplication.getApplication().getDataManager().setCategories(categories);
		TomoNewsApplication.getApplication().getDataManager().setThemes(themes);
		
		return categories;
	}
}
