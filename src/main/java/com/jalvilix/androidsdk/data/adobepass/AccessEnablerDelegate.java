/*
 * Adapts each AccessEnabler.Delegate callback into a Message whose what code is one of
 * EventHandler's constants and whose data Bundle holds the callback's arguments under fixed keys.
 * No callback does work itself; the manager's hooks run later on the handler's looper, one message
 * at a time, in the order the callbacks were sent, so answers from the AccessEnabler's thread
 * never touch the manager directly.
 */
package com.jalvilix.androidsdk.data.adobepass;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.adobe.adobepass.accessenabler.api.AccessEnabler;
import com.adobe.adobepass.accessenabler.models.MetadataKey;
import com.adobe.adobepass.accessenabler.models.MetadataStatus;
import com.adobe.adobepass.accessenabler.models.Mvpd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns the AccessEnabler callbacks, which come on its own thread, into bundles posted to the
 * {@link EventHandler}.
 */
class AccessEnablerDelegate implements AccessEnabler.Delegate {
    /**
     * The handler decides the thread: every message sent here is handled on the looper this
     * handler was created on.
     */
    private final Handler handler;

    AccessEnablerDelegate(Handler handler) {
        this.handler = handler;
    }

    /**
     * obtainMessage takes a pooled Message already bound to this handler; the what code picks the
     * hook in EventHandler.handleMessage, and the Bundle rides along as its data.
     */
    private void post(int what, Bundle data) {
        Message msg = handler.obtainMessage(what);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    @Override
    public void setRequestorComplete(int status) {
        Bundle data = new Bundle();
        data.putInt("status", status);
        post(EventHandler.INIT_STATUS, data);
    }

    @Override
    public void setAuthenticationStatus(int status, String errorCode) {
        Bundle data = new Bundle();
        data.putInt("status", status);
        data.putString("error", errorCode);
        post(EventHandler.AUTHENTICATION_STATUS, data);
    }

    @Override
    public void selectedProvider(Mvpd mvpd) {
        Bundle data = new Bundle();
        // With no provider selected the Bundle stays empty, so the hook finds no "mvpd_id" key
        // rather than a null id.
        if (mvpd != null)
            data.putString("mvpd_id", mvpd.getId());
        post(EventHandler.MVPD_ID, data);
    }

    @Override
    public void displayProviderDialog(ArrayList<Mvpd> mvpds) {
        Bundle data = new Bundle();
        // The list goes in whole under "mvpds", the key that MvpdPickerActivity reads its
        // providers from in its bundled data.
        data.putSerializable("mvpds", mvpds);
        post(EventHandler.NEED_MVPD, data);
    }

    @Override
    public void navigateToUrl(String url) {
        Bundle data = new Bundle();
        data.putString("url", url);
        post(EventHandler.NAVIGATE, data);
    }

    @Override
    public void setToken(String token, String resourceId) {
        Bundle data = new Bundle();
        data.putString("token", token);
        data.putString("resource", resourceId);
        post(EventHandler.AUTHZ_SUCCESS, data);
    }

    @Override
    public void tokenRequestFailed(String resourceId, String errorCode, String errorDescription) {
        Bundle data = new Bundle();
        data.putString("resource", resourceId);
        data.putString("error", errorCode);
        data.putString("message", errorDescription);
        post(EventHandler.AUTHZ_FAILURE, data);
    }

    @Override
    public void setMetadataStatus(MetadataKey key, MetadataStatus result) {
        Bundle data = new Bundle();
        data.putSerializable("key", key);
        data.putSerializable("result", result);
        post(EventHandler.METADATA, data);
    }

    @Override
    public void preauthorizedResources(ArrayList<String> resources) {
        Bundle data = new Bundle();
        data.putStringArrayList("resources", resources);
        post(EventHandler.PREFLIGHT, data);
    }

    @Override
    public void sendTrackingData(String event, HashMap<String, String> values) {
        Bundle data = new Bundle();
        data.putString("event", event);
        // Tracking values are flattened into the same Bundle as the event name, each under its own
        // key; a value keyed "event" replaces the name written above, since it is put later.
        for (Map.Entry<String, String> value : values.entrySet())
            data.putString(value.getKey(), value.getValue());
        post(EventHandler.TRACKING_DATA, data);
    }
}
