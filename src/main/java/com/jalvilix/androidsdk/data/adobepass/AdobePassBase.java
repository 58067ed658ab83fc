package com.jalvilix.androidsdk.data.adobepass;

import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Base of the Adobe Pass manager: the events it reports to its listener, its state, and the hooks
 * that {@link EventHandler} calls with the answers of the AccessEnabler.
 */
public abstract class AdobePassBase {

    public enum AdobePassEvent {
        EVENT_INIT_SUCCESS,
        EVENT_INIT_FAILED,
        EVENT_ERROR,
        EVENT_AUTHENTICATED,
        EVENT_NOT_AUTHENTICATED,
        EVENT_LOGIN_SUCCESS,
        EVENT_LOGIN_CANCELLED,
        EVENT_LOGGED_OUT,
        EVENT_MVPD_ID,
        EVENT_NEED_MVPD_PICKER,
        EVENT_NEED_LOGIN_ACTIVITY,
        EVENT_AUTHZ_SUCCESS,
        EVENT_AUTHZ_FAIL,
        EVENT_NEW_METADATA,
        EVENT_NEW_AUTHN_METADATA,
        EVENT_ERROR_AUTHN_METADATA,
        EVENT_LIST_AUTHORIZED_PREFLIGHT,
        EVENT_PASS_GUID,
        EVENT_SENDING_TRACKING_DATA
    }

    public interface AdobePassEventListener {
        /**
         * @return true when the listener handled the event (e.g. draws its own picker)
         */
        boolean handleAdobePassEvent(AdobePassEvent event, Bundle extra);
    }

    protected AdobePassEventListener listener;
    protected WeakReference<Context> contextRef;
    protected volatile boolean initialized = false;
    protected volatile boolean paused = false;

    protected AdobePassBase(Context context, AdobePassEventListener listener) {
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
    }

    /**
     * Drops the listener; answers that arrive later are only logged.
     */
    public void close() {
        listener = null;
    }

    protected abstract void onInitStatus(Bundle msg);

    protected abstract void onAuthenticationStatus(Bundle msg);

    protected abstract void onMvpdIdResult(Bundle data);

    protected abstract void onNeedMvpd(Bundle data);

    protected abstract void onNavigate(Bundle data);

    protected abstract void onAuthzSuccess(Bundle data);

    protected abstract void onAuthzFailure(Bundle data);

    protected abstract void onMetadataResult(Bundle msg);

    protected abstract void onPreflightResult(Bundle msg);

    protected abstract void onTrackingData(Bundle data);
}
