package com.zalnodex.gan.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zalnodex.gan.R;

/**
 * Dialog that shows the web page given by getDialogURL(), with a spinner until it has loaded.
 */
public abstract class TomoNewsDialogFragment extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().getAttributes().windowAnimations = R.style.AppDialogAnimations;
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return webPage(inflater, container, getDialogURL());
	}

	/**
	 * Inflates the web page layout and loads url in it; links keep opening in the same view and
	 * the spinner shows while a page loads. Shared with NewWebViewFragment.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	static View webPage(LayoutInflater inflater, ViewGroup container, String url) {
		View rootView = inflater.inflate(R.layout.fragment_webview, container, false);
		WebView webView = (WebView) rootView.findViewById(R.id.webview_webview);
		final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.webview_progressbar);

		webView.getSettings().setJavaScriptEnabled(true);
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
		webView.loadUrl(url);
		return rootView;
	}

	/**
	 * The address of the page the dialog shows.
	 */
	protected abstract String getDialogURL();
}
