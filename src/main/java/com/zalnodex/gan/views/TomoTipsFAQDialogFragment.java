package com.zalnodex.gan.views;

import com.zalnodex.gan.R;

/**
 * This class creates and manages Dialog that displays TomoTips FAQ from WebPage
 */
public class TomoTipsFAQDialogFragment extends TomoNewsDialogFragment {

	public static TomoTipsFAQDialogFragment newInstance() {
		return new TomoTipsFAQDialogFragment();
	}

	@Override
	protected String getDialogURL() {
		// Takes no arguments; the dialog content comes entirely from this URL resource.
		return getString(R.string.tomotips_webview_faq_url);
	}

}
