package com.zalnodex.gan.views;

import android.os.Bundle;

import com.zalnodex.gan.R;
import com.zalnodex.gan.models.News;

/**
 * Dialog with the comment thread of one news item: the item's web page (share_url followed by the
 * news ID), opened at its comments.
 */
public class DisqusDialogFragment extends TomoNewsDialogFragment {

	private static final String KEY_NEWS = "com.zalnodex.gan.views.DisqusDialogFragment.News";

	public static DisqusDialogFragment newInstance(News news) {
		DisqusDialogFragment fragment = new DisqusDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable(KEY_NEWS, news);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected String getDialogURL() {
		News news = getArguments().getParcelable(KEY_NEWS);
		return getString(R.string.share_url) + news.getNewsID() + "#disqus_thread";
	}
}
