package com.jalvilix.androidsdk.data.adobepass;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adobe.adobepass.accessenabler.api.AccessEnabler;

/**
 * WebViewClient of the Adobe Pass pages (provider login, hidden logout): the redirect back to the
 * application is not loaded but handed to the manager's onNavigate.
 */
public class NavigationWebClient extends WebViewClient {
    private final AdobePassBase manager;

    public NavigationWebClient(AdobePassBase manager) {
        this.manager = manager;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null || !url.startsWith(AccessEnabler.ADOBEPASS_REDIRECT_URL))
            return false;
        Bundle data = new Bundle();
        data.putString("url", AccessEnabler.ADOBEPASS_REDIRECT_URL);
        manager.onNavigate(data);
        return true;
    }
}
