package com.zalnodex.gan.views;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zalnodex.gan.R;

/**
 * Shows a web page (a hat-tip or article link) inside the app, in place of the news pager. Back
 * pops it from the back stack.
 */
public class NewWebViewFragment extends Fragment {

	private static final String KEY_URL = "com.zalnodex.gan.views.NewWebViewFragment.url";

	private WebView webView;
	private ProgressBar progressBar;

	public static NewWebViewFragment newInstance(String url) {
		NewWebViewFragment fragment = new NewWebViewFragment();
		Bundle args = new Bundle();
		args.putString(KEY_URL, url);
		fragment.setArguments(args);
		return fragment;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_webview, container, false);
		webView = (WebView) rootView.findViewById(R.id.webview_webview);
		progressBar = (ProgressBar) rootView.findViewById(R.id.webview_progressbar);

		webView.getSettings().setJavaScriptEnabled(true);
		// Links keep opening in this view; the spinner shows while a page loads.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}
		});
		if (getArguments() != null) {
			webView.loadUrl(getArguments().getString(KEY_URL));
		}
		return rootView;
	}
}
