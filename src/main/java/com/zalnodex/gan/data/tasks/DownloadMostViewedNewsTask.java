/*
 * Fetches one page of the most viewed news on the background thread and passes it to the listener
 * through DownloadTask.onPostExecute.
 */
package com.zalnodex.gan.data.tasks;

import android.content.Context;

import com.zalnodex.gan.models.News;

import java.util.ArrayList;

public class DownloadMostViewedNewsTask extends DownloadTask<ArrayList<News>>
{
	private int page;
	
	public DownloadMostViewedNewsTask(Context context, DownloadListener<ArrayList<News>> downloadListener, int page)
	{
		super(context, downloadListener);
		this.page  = page;
	}

	@Override
	protected ArrayList<News> doInBackground(Void... v)
	{
		return jalvilixConnectionManager.getMostViewedNewsPage(page);
	}
}
