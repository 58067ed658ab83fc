/*
 * Builds the set of analytics plugins for one session and passes every lifecycle call and event on
 * to them. The constructor always adds MacroManager first and SmartXmlTracker last. Between them
 * it adds each optional plugin that JalvilixConfig marks active. The start, pause, stop and
 * dispatch methods walk that list in insertion order and call the same method on each plugin.
 * requestData stops at the first plugin that gives a non-null answer.
 */
package com.jalvilix.androidsdk.data;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.data.adobepass.AdobePassBase;
import com.jalvilix.androidsdk.data.analytics.AkamaiQosPlugin;
import com.jalvilix.androidsdk.data.analytics.AnalyticsPlugin;
import com.jalvilix.androidsdk.data.analytics.ComScorePlugin;
import com.jalvilix.androidsdk.data.analytics.ConvivaPlugin;
import com.jalvilix.androidsdk.data.analytics.MobileTestPlugin;
import com.jalvilix.androidsdk.data.analytics.RealTimeAnalytics;
import com.jalvilix.androidsdk.data.analytics.SmartXmlTracker;
import com.jalvilix.androidsdk.data.heartbeat.AdobeHeartbeatManager;
import com.jalvilix.androidsdk.data.nielsen.NielsenTracker;
import com.jalvilix.androidsdk.data.api.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDKException;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class AnalyticsManager {

    private static final String TAG = AnalyticsManager.class.getSimpleName();
    /**
     * Holds AnalyticsPlugin instances in insertion order, which decides who gets each call first
     * and which plugin answers requestData.
     */
    private ArrayList plugins = new ArrayList();
    /**
     * A weak reference, so this manager alone does not keep the Context from being garbage
     * collected.
     */
    protected WeakReference contextRef;

    public AnalyticsManager(Context ctx) {

        // A null context or an uninitialised config aborts construction with JalvilixSDKException,
        // so a built manager always has both.
        if (ctx == null) {
            AnvtLog.e(TAG, "Context is null or invalid! Unable to create Analytics Manager!");
            throw new JalvilixSDKException("Context is null or invalid! Unable to create Analytics Manager!");
        }

        if (JalvilixConfig.getInstance() == null) {
            AnvtLog.e(TAG, "JalvilixConfig is not initialized! Unable to create Analytics Manager!");
            throw new JalvilixSDKException("JalvilixConfig is not initialized! Unable to create Analytics Manager!");
        }

        contextRef = new WeakReference(ctx);
        JalvilixConfig config = JalvilixConfig.getInstance();

        plugins = new ArrayList();
        // MacroManager is added unconditionally and first, so requestData asks it before any other
        // plugin.
        plugins.add(new MacroManager());

        if (config.plugin.isActive(JalvilixConfig.Plugin.akamaiqos)) {
            plugins.add(new AkamaiQosPlugin(ctx));
        }

        if (config.plugin.isActive(JalvilixConfig.Plugin.jalvilixRT)) {
            plugins.add(new RealTimeAnalytics(ctx));
        }

        if (config.plugin.isActive(JalvilixConfig.Plugin.comscore)) {
            plugins.add(new ComScorePlugin(ctx));
        }

        if (config.plugin.isActive(JalvilixConfig.Plugin.comscorevce)) {
            AnvtLog.d(TAG, "Warning! ComScoreVCE is not implemented yet!");
        }

        // If building the Conviva plugin throws, the exception is swallowed and construction goes
        // on without that plugin.
        if (config.plugin.isActive(JalvilixConfig.Plugin.conviva)) {
            try {
                plugins.add(new ConvivaPlugin(ctx));
            } catch (Exception x) {
            }
        }

        if (config.plugin.isActive(JalvilixConfig.Plugin.jalvilixMobileTest)) {
            plugins.add(new MobileTestPlugin());
        }

        if (config.plugin.isActive(JalvilixConfig.Plugin.heartbeat)) {
            plugins.add(new AdobeHeartbeatManager());
        }

        if (config.plugin.isActive(JalvilixConfig.Plugin.nielsentvr)) {
            plugins.add(new NielsenTracker(ctx));
        }

        if (config.plugin.isActive(JalvilixConfig.Plugin.nielsenocr)) {
            AnvtLog.d(TAG, "Warning! Nielsen is not implemented yet!");
        }

        // SmartXmlTracker is added unconditionally and last, after all config-driven plugins.
        plugins.add(new SmartXmlTracker());

    }


    /**
     * Calls start on each plugin in list order; an exception from one plugin propagates and leaves
     * the later ones unstarted.
     */
    public void startAnalytics() {
        Iterator i = plugins.iterator();
        while (i.hasNext()) {
            AnalyticsPlugin p = (AnalyticsPlugin) i.next();
            p.start();
        }
    }

    public void pauseAnalytics() {
        Iterator i = plugins.iterator();
        while (i.hasNext()) {
            AnalyticsPlugin p = (AnalyticsPlugin) i.next();
            p.pause();
        }
    }

    public void stopAnalytics() {
        Iterator i = plugins.iterator();
        while (i.hasNext()) {
            AnalyticsPlugin p = (AnalyticsPlugin) i.next();
            p.stop();
        }
    }

    /**
     * Passes the event to every plugin in order and returns false whatever the plugins do; a
     * plugin that throws stops delivery to the rest.
     */
    public boolean dispatchDataEvent(JalvilixGlobals.DataEvent ev, String dataString, Bundle msg) {
        Iterator i = plugins.iterator();
        while (i.hasNext()) {
            AnalyticsPlugin p = (AnalyticsPlugin) i.next();
            p.onDataEvent(ev, dataString, msg);
        }
        return false;
    }


    /**
     * Same fan-out as dispatchDataEvent, for internal events; the result is always false.
     */
    public boolean dispatchInternalEvent(EventHub.InternalEvent ev, Bundle data) {
        Iterator i = plugins.iterator();
        while (i.hasNext()) {
            AnalyticsPlugin p = (AnalyticsPlugin) i.next();
            p.onInternalEvent(ev, data);
        }
        return false;
    }

    public boolean dispatchVideoEvent(JalvilixGlobals.VideoEvent ev, Bundle msg) {
        Iterator i = plugins.iterator();
        while (i.hasNext()) {
            AnalyticsPlugin p = (AnalyticsPlugin) i.next();
            p.onVideoEvent(ev, msg);
        }
        return false;
    }

    public boolean dispatchAdobePassEvent(AdobePassBase.AdobePassEvent ev, Bundle msg) {
        Iterator i = plugins.iterator();
        while (i.hasNext()) {
            AnalyticsPlugin p = (AnalyticsPlugin) i.next();
            p.handleAdobePassEvent(ev, msg);
        }
        return false;
    }

    /**
     * Asks plugins in list order and returns the first non-null reply, so MacroManager's answer
     * wins over any later plugin; returns null when no plugin answers.
     */
    public JSONObject requestData(AnalyticsPlugin.DataRequestType requestType, JSONObject data) {

        Iterator i = plugins.iterator();
        JSONObject retObj = null;
        while (i.hasNext()) {
            AnalyticsPlugin p = (AnalyticsPlugin) i.next();
            retObj = p.requestData(requestType, data);
            if (retObj != null) {
                break;
            }
        }
        return retObj;
    }
}
