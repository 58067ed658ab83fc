/*
 * Fetches one page of news whose titles match the keyword, as opposed to the tag match in
 * DownloadMoreOnNewsTask, and delivers it through DownloadTask.
 */
package com.zalnodex.gan.data.tasks;

import android.content.Context;

import com.zalnodex.gan.models.News;

import java.util.ArrayList;

public class DownloadSearchNewsTask extends DownloadTask<ArrayList<News>>
{
	private String keyword;
	private int page;
	
	public DownloadSearchNewsTask(Context context, DownloadListener<ArrayList<News>> downloadListener, String keyword, int page)
	{
		super(context, downloadListener);
		this.page  = page;
		this.keyword = keyword;
	}

	@Override
	protected ArrayList<News> doInBackground(Void ... v)
	{
		return jalvilixConnectionManager.getSearchNewsPageWithTitle(keyword, page);
	}
}
