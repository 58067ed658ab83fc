/*
 * Stand-in for the Urban Airship push library, which is not served: the called members only.
 */
package com.urbanairship.widget;

import android.webkit.WebViewClient;

public class UAWebViewClient extends WebViewClient {
}
