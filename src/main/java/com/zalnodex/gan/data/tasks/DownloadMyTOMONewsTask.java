/*
 * Fetches one page of news for the user's selected categories and delivers it through
 * DownloadTask.
 */
package com.zalnodex.gan.data.tasks;

import android.content.Context;

import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.models.News;

import java.util.ArrayList;

public class DownloadMyTOMONewsTask extends DownloadTask<ArrayList<News>>
{
	private int page;
	
	public DownloadMyTOMONewsTask(Context context, DownloadListener<ArrayList<News>> downloadListener, int page)
	{
		super(context, downloadListener);
		this.page  = page;
	}

	@Override
	protected ArrayList<News> doInBackground(Void... v)
	{
		// The selection is read from the settings manager when the task runs, not when it is
		// built, so a change made in between is used.
		return jalvilixConnectionManager.getMyTOMONews(TomoNewsApplication.getApplication().getSettingsManager().getSavedCategories(), page);
	}
}
