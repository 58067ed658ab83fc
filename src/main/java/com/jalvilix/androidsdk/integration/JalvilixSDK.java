package com.jalvilix.androidsdk.integration;

import android.content.Context;

import com.jalvilix.androidsdk.data.JalvilixSDKImpl;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.util.AnvtLog;

/**
 * The class used to interact with the JalvilixSDK. This class provides an API set to initialize
 * and use Jalvilix SDK in a host app. Each API set is encapsulated within an inner class
 * {@link JalvilixAPI}, {@link AnalyticsAPI}, {@link AdobePassAPI}, and {@link VideoAPI}.
 *
 * <p/>APIs are grouped into the form JalvilixSDK.&lt;group&gt;.&lt;api-name&gt;()
 */
public class JalvilixSDK extends JalvilixSDKImpl {
    /**
     * Used as the log tag for the initPlayer messages below.
     */
    private final static String LOG_TAG_PREFIX = "Jalvilix SDK ";

    /**
     * Variables used to interact with the Adobe Pass Client APIs.
     */
    public AdobePassAPI adobepass = new AdobePassAPI();

    /**
     * Variables used to interact with the reporting server APIs.
     */
    public AnalyticsAPI analytics = new AnalyticsAPI();

    /**
     * Variables used to interact with the general Jalvilix APIs. Refer to {@link JalvilixAPI}
     */
    public JalvilixAPI jalvilix = new JalvilixAPI();

    /**
     * Field initializers run after super(...) returns, so this field is still null while the
     * superclass constructor runs. The constructor then replaces it with a VideoAPI, so callers
     * always get the overriding initPlayer.
     */
    public VideoAPIPlus video = new VideoAPIPlus();

    /**
     * Private constructor
     *
     * @param context       Activity Context
     * @param dataListener  JalvilixDataEventListener
     * @param videoListener JalvilixVideoEventListener
     */
    private JalvilixSDK(Context context,
                      JalvilixGlobals.JalvilixDataEventListener dataListener,
                      JalvilixGlobals.JalvilixVideoEventListener videoListener) {
        // initialize the super Jalvilix SDK
        super(context, videoListener, dataListener);
        //assert that initial config is not null
        if (JalvilixConfig.getInstance() == null) {
            // This check runs after the superclass constructor has already run, so that
            // initialization happens even when the exception is thrown. JalvilixConfig must be set
            // up before getInstance is called.
            throw new JalvilixSDKException("JalvilixConfig instance cannot be null");
        }
        AnvtLog.d("JALVILIX SDK", "<< INITIALIZING JALVILIX SDK " + getSDKVersionLong() + " >>");
        // initialize APIs
        this.video = new VideoAPI();
    }

    /**
     * Method to get a new {@link JalvilixSDK} instance.
     *
     * @param context       Android Context
     * @param dataListener  Jalvilix Data Listener
     * @param videoListener Jalvilix Video Listener
     * @return JalvilixSDK an instance of the Jalvilix Android SDK
     */
    public static JalvilixSDK getInstance(Context context,
                                        JalvilixGlobals.JalvilixDataEventListener dataListener,
                                        JalvilixGlobals.JalvilixVideoEventListener videoListener) {
        // Builds a new SDK on every call; no instance is shared or cached.
        return new JalvilixSDK(context, dataListener, videoListener);
    }

    /**
     * HERE ON WE WRAP INTERNAL API FUNCTIONS TO MAP TO THE PUBLIC
     */
    public class JalvilixAPI extends JalvilixSDKImpl.JalvilixAPI {

        /**
         * This locks the JalvilixAPI inner object, not the enclosing JalvilixSDK.
         */
        public synchronized boolean close() {
            return JalvilixSDK.this.closeSafe();
        }
    }

    /**
     * The video API for the host {@link JalvilixPlayerUI} to manage the video playback.
     */
    public class VideoAPI extends VideoAPIPlus {
        /**
         * Method to initialize the {@link JalvilixPlayerUI}
         *
         * @param ctx             Android context
         * @param jalvilixPlayerUI  instance of a {@link JalvilixPlayerUI} with the Jalvilix SDK
         * @return boolean Returns SUCCESS/FAIL states
         */
        @Override
        public synchronized boolean initPlayer(Context ctx, JalvilixPlayerUI jalvilixPlayerUI) {
            // Logs which argument is null. For example, "true|false" means ctx is null and the
            // player UI is not.
            AnvtLog.d(LOG_TAG_PREFIX, "JalvilixSDK::initPlayer:" + (ctx == null) + "|" + (jalvilixPlayerUI == null));
            boolean retVal = false;
            // Both arguments must be non-null. Otherwise initPlayer2 is not called and false is
            // returned.
            if (ctx != null && jalvilixPlayerUI != null)
                return retVal = JalvilixSDK.this.initPlayer2(ctx, jalvilixPlayerUI);
            else
                AnvtLog.d(LOG_TAG_PREFIX, "JalvilixSDK::initPlayer received null pointer unable to complete");
            return retVal;
        }
    }
}
