/*
 * Stand-in for the Urban Airship push library, which is not served: the called members only.
 * The web view loads a message's body from the push server.
 */
package com.urbanairship.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.urbanairship.richpush.RichPushMessage;

public class RichPushMessageWebView extends WebView {

    public RichPushMessageWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadRichPushMessage(RichPushMessage message) {
        loadUrl(message.getMessageBodyUrl());
    }
}
