/*
 * Shows the login URL from the intent in a WebView and, once NavigationWebClient recognises the
 * redirect back to the application, asks the manager for the authentication token and closes.
 */
package com.jalvilix.androidsdk.data.adobepass;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Default login view: the provider's login page in a WebView. At the redirect back to the
 * application the authentication token is fetched and the view closes; back cancels the login.
 */
public class MvpdLoginActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AdobePassManager manager = AdobePassManager.getInstance();
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSaveFormData(false);
        // The super call hands a URL starting with the Adobe Pass redirect URL to
        // manager.onNavigate and returns true; any other URL returns false and loads normally.
        webView.setWebViewClient(new NavigationWebClient(manager) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean redirected = super.shouldOverrideUrlLoading(view, url);
                if (redirected) {
                    // Only after the redirect is the token requested, and the view finishes so the
                    // user returns to the app.
                    manager.getAuthenticationToken();
                    finish();
                }
                return redirected;
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's page history; only from its first page does it cancel the
        // login, clearing the selected MVPD and dispatching EVENT_LOGIN_CANCELLED.
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        AdobePassManager manager = AdobePassManager.getInstance();
        manager.setSelectedMVPD(null);
        manager.dispatchEvent(AdobePassBase.AdobePassEvent.EVENT_LOGIN_CANCELLED, null);
        finish();
    }
}
