package com.zalnodex.gan.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.zalnodex.gan.R;
import com.urbanairship.Logger;
import com.urbanairship.richpush.RichPushManager;
import com.urbanairship.richpush.RichPushMessage;
import com.urbanairship.widget.RichPushMessageWebView;
import com.urbanairship.widget.UAWebViewClient;

/**
 * Shows one rich push message from the inbox in a dialog. The web view fades in over the progress
 * bar once the page has loaded.
 */
public class RichNotificationDialogFragment extends DialogFragment {

    /**
     * Both newInstance and setMessageId write the message ID under this key; loadMessage reads it.
     */
    private static final String MESSAGE_ID_KEY = "MESSAGE_ID_KEY";

    private RichPushMessageWebView browser;
    private ProgressBar progressBar;

    /**
     * Creates a new instance of the dialog fragment and sets the message ID argument.
     *
     * @param messageId The ID of the rich push message to view.
     * @return The dialog fragment.
     */
    public static RichNotificationDialogFragment newInstance(String messageId) {
        RichNotificationDialogFragment fragment = new RichNotificationDialogFragment();

        Bundle args = new Bundle();
        args.putString(MESSAGE_ID_KEY, messageId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window animations must be set on the created dialog's window; the fragment style alone
        // does not set them.
        dialog.getWindow().getAttributes().windowAnimations = R.style.AppDialogAnimations;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rich_notification, container, false);

        // Setup the rich push message web view
        browser = (RichPushMessageWebView) rootView.findViewById(R.id.message_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        // Initialize the web view to be transparent and set the web view client
        browser.setAlpha(0);


        // The web view starts fully transparent. Only onPageFinished makes it visible, so the
        // progress bar shows until the message has loaded.
        browser.setWebViewClient(new UAWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                crossFade();
            }
        });
        return rootView;
    }

    @Override
    public void onStart() {
        // Loading here rather than in onCreateView also picks up an ID given through setMessageId
        // before the view existed.
        super.onStart();

        // Load the message
        loadMessage();
    }

    /**
     * Sets the message id to load
     * @param messageId The message id of the message to load
     */
    public void setMessageId(final String messageId) {
        // An added fragment keeps its arguments bundle, which may no longer be replaced.
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        getArguments().putString(MESSAGE_ID_KEY, messageId);

        // Only attempt to load the message if the browser view exists, if the view hasn't
        // been created yet then the message will be loaded in onStart()
        if (browser != null) {
            loadMessage();
        }
    }

    /**
     * Loads the rich push message into the web view
     */
    private void loadMessage() {
        Bundle args = getArguments();
        // With no ID, or an ID missing from the local inbox, only a log line is written. The web
        // view stays transparent and the spinner keeps running.
        if (args != null && args.containsKey(MESSAGE_ID_KEY)) {
            String messageId = args.getString(MESSAGE_ID_KEY);
            RichPushMessage message =
                    RichPushManager.shared().getRichPushUser().getInbox().getMessage(messageId);
            if (message != null) {
                // Load the message
                browser.loadRichPushMessage(message);
                //Mark the message as read.
                message.markRead();
            } else {
                Logger.info("Message not found " + messageId);
            }
        } else {
            Logger.info("Unable to load message, no message id set.");
        }
    }

    /**
     * Cross fades from the progress bar to the web view.
     */
    private void crossFade() {
        // A view's property animator is reused, so clearing the listener stops an earlier listener
        // from firing. Both fades last 200 ms so they end together.
        browser.animate().alpha(1.0f)
                .setDuration(200)
                .setListener(null);

        progressBar.animate().alpha(0.0f)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // GONE after the fade, so the bar no longer takes layout space.
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }
}
