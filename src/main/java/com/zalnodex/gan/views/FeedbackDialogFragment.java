/*
 * Returns the feedback URL string resource as the page address for the dialog base class to load.
 */
package com.zalnodex.gan.views;

import com.zalnodex.gan.R;

public class FeedbackDialogFragment extends TomoNewsDialogFragment {

	@Override
	protected String getDialogURL() {
		return getString(R.string.feedback_url);
	}
	
}
