/*
 * Fetches one page of news related to the given item on the background thread. The result reaches
 * the listener through DownloadTask.onPostExecute.
 */
package com.zalnodex.gan.data.tasks;

import android.content.Context;

import com.zalnodex.gan.models.News;

import java.util.ArrayList;

public class DownloadRelatedNewsTask extends DownloadTask<ArrayList<News>>
{
	private int page;
	private News news;
	
	public DownloadRelatedNewsTask(Context context, DownloadListener<ArrayList<News>> downloadListener, News news, int page)
	{
		super(context, downloadListener);
		this.page  = page;
		this.news = news;
	}

	@Override
	protected ArrayList<News> doInBackground(Void ... v)
	{
		return jalvilixConnectionManager.getRelatedNewsPage(news, page);
	}
}
