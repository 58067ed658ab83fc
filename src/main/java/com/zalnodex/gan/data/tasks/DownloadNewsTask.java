/*
 * Fetches one page of news for a category or a theme, picking the endpoint by the category's
 * isTheme flag.
 */
package com.zalnodex.gan.data.tasks;

import android.content.Context;

import com.zalnodex.gan.models.Category;
import com.zalnodex.gan.models.News;

import java.util.ArrayList;

public class DownloadNewsTask extends DownloadTask<ArrayList<News>>
{
	private Category category;
	private int page;
	
	public DownloadNewsTask(Context context, DownloadListener<ArrayList<News>> downloadListener, Category category, int page)
	{
		super(context, downloadListener);
		this.category  = category;
		this.page = page;
	}

	@Override
	protected ArrayList<News> doInBackground(Void... v)
	{
		// The category must not be null, because isTheme is called on it before either request.
		return !category.isTheme() ?
				jalvilixConnectionManager.getNewsPageForCategory(category, page) :
				jalvilixConnectionManager.getNewsPageForTheme(category, page);
	}
}
