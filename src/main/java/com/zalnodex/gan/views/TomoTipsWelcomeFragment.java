/*
 * Shows a welcome screen that loads a web page, whose address comes from a string resource, into a
 * JavaScript-enabled WebView. Taps on a submit button and a questions label are sent to the host
 * activity. Each resume reports a page view to the application's analytics tracker.
 */
package com.zalnodex.gan.views;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;

public class TomoTipsWelcomeFragment extends Fragment implements
		View.OnClickListener {

	/**
	 * These fields are set in onCreateView and are only valid while this fragment's view exists.
	 */
	private WebView welcomeWebView;
	private Button submitButton;
	private TextView questionsTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_tomotips_welcome, container, false);

		welcomeWebView = (WebView) rootView
				.findViewById(R.id.tomotips_welcome_webview);
		submitButton = (Button) rootView
				.findViewById(R.id.tomotips_welcome_submit_button);
		questionsTextView = (TextView) rootView
				.findViewById(R.id.tomotips_welcome_questions_textview);

		submitButton.setOnClickListener(this);
		questionsTextView.setOnClickListener(this);

		// Must follow the view lookups, because startWebview uses welcomeWebView.
		startWebview();
		return rootView;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void startWebview() {
		welcomeWebView.getSettings().setJavaScriptEnabled(true);
		welcomeWebView.requestFocusFromTouch();
		welcomeWebView.setWebChromeClient(new WebChromeClient());
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
		// to another app.
		welcomeWebView.setWebViewClient(new WebViewClient());
		welcomeWebView.loadUrl(getString(R.string.tomotips_webview_welcome_url));
	}

	@Override
	public void onClick(View v) {
		// Comparing by identity works because both views share this one listener.
		if (v == submitButton) {
			// isAdded skips clicks that arrive after detach, when getActivity would return null.
			// The cast assumes the host is a TomoTipsActivity.
			if (isAdded()) {
				((TomoTipsActivity) getActivity()).gotoSubmitVideo();
			}
		} else if (v == questionsTextView) {
			if (isAdded()) {
				((TomoTipsActivity) getActivity()).showQuestionsDialog();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// This runs on every resume, so returning to this screen records another view.
		TomoNewsApplication
				.getApplication()
				.trackComScoreView(
						getString(R.string.comScore_analytics_label_section_tomotipsWelcome),
						null, 0);
	}

}
