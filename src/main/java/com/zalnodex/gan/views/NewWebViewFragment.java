package com.zalnodex.gan.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows a web page (a hat-tip or article link) inside the app, in place of the news pager. Back
 * pops it from the back stack.
 */
public class NewWebViewFragment extends Fragment {

	private static final String KEY_URL = "com.zalnodex.gan.views.NewWebViewFragment.url";

	public static NewWebViewFragment newInstance(String url) {
		NewWebViewFragment fragment = new NewWebViewFragment();
		Bundle args = new Bundle();
		args.putString(KEY_URL, url);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return TomoNewsDialogFragment.webPage(inflater, container, getArguments().getString(KEY_URL));
	}
}
