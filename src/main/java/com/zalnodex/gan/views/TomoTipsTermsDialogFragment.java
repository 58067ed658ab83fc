package com.zalnodex.gan.views;

import com.zalnodex.gan.R;

/**
 * This class creates and manages Dialog that displays TomoTips Terms and Conditions from WebPage
 */
public class TomoTipsTermsDialogFragment extends TomoNewsDialogFragment {

	public static TomoTipsTermsDialogFragment newInstance() {
		return new TomoTipsTermsDialogFragment();
	}

	@Override
	protected String getDialogURL() {
		// Opened by the activity's showTermsDialog, which the terms link in the submit form also
		// reaches.
		return getString(R.string.tomotips_webview_tc_url);
	}

}
