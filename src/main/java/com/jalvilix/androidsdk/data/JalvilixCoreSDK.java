/*
 * Owns one VideoPlaybackController and the UI it draws into, and exposes player control through
 * inner API objects and protected helpers. Almost every call that touches the player first checks
 * that a player exists. It also checks that the calling thread does not already hold the player's
 * monitor. If that thread does, the call is refused, a stack trace is dumped and a false or null
 * default is returned. initPlayer2 creates the player, stopPlayer stops it and releasePlayer tears
 * it down; close2 runs the last two either inline or on a new thread. Static helpers build the
 * encrypted payloads sent to a Chromecast receiver.
 */
package com.jalvilix.androidsdk.data;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import com.jalvilix.androidsdk.data.api.ApiV2Client;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDKException;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.player.VideoPlaybackController;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.RandomString;
import com.jalvilix.androidsdk.util.UtilityFunctions;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class JalvilixCoreSDK {

    /**
     * Null until initPlayer2 succeeds and again after releasePlayer; the methods that use it check
     * for null first.
     */
    protected VideoPlaybackController player;
    public JalvilixPlayerUI ui;

    /**
     * Created once in the constructor from the context and handed out by getDataStore.
     */
    private ApiV2Client dataStore;

    private final static String LOG_TAG = "JalvilixSDK";

    public static String getSDKVersion() {
        return "4.0.39";
    }

    public static String getSDKVersionLong() {
        return "Jalvilix Android SDK/4.0.39";
    }

    public static String getPlayerName() {
        return "Jalvilix Android SDK";
    }

    /**
     * Builds {accessKey, video, startAt, plugins:{freewheel:{serverSide:<config FW settings>}}}; a
     * JSONException, including unparsable FreeWheel settings, yields null instead of a partial
     * object.
     */
    public static JSONObject getChromecastCustomPayload(String accessKey, String video, int startAt) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("accessKey", accessKey);
            payload.put("video", video);
            payload.put("startAt", startAt);
            JSONObject plugins = new JSONObject();
            JSONObject freewheel = new JSONObject();
            JSONObject fwSettings = new JSONObject(JalvilixConfig.getInstance().freewheel.getFWSettingsForChromecast());
            freewheel.put("serverSide", fwSettings);
            plugins.put("freewheel", freewheel);
            payload.put("plugins", plugins);

        } catch (JSONException e) {
            e.printStackTrace();
            AnvtLog.d(LOG_TAG, "Unable to create the custom playload");
            payload = null;
        }
        return payload;
    }

    /**
     * Builds the same JSON as the three-argument overload, then encrypts it with anvtkn's UTF-8
     * bytes as the key and returns the Base64 text; any failure returns an empty string.
     */
    public static String getChromecastCustomPayload(String accessKey, String anvtkn, String video, int startAt) {
        String customData = "";
        JSONObject payload = new JSONObject();
        try {
            payload.put("accessKey", accessKey);
            payload.put("video", video);
            payload.put("startAt", startAt);
            JSONObject plugins = new JSONObject();
            JSONObject freewheel = new JSONObject();
            JSONObject fwSettings = new JSONObject(JalvilixConfig.getInstance().freewheel.getFWSettingsForChromecast());
            freewheel.put("serverSide", fwSettings);
            plugins.put("freewheel", freewheel);
            payload.put("plugins", plugins);


            byte[] data = payload.toString().getBytes("UTF-8");
            int blockSize = 16; // 16 bytes.
            // AES/ECB/NoPadding only accepts whole 16-byte blocks, so the UTF-8 bytes are
            // zero-filled up to the next multiple of 16: 37 bytes leave a remainder of 5, so 11
            // zero bytes are added for 48 in total; an exact multiple is left as is.
            if (data.length % blockSize != 0) {

                int difference = data.length % blockSize;
                int padding = blockSize - difference;
                int newLen = data.length + padding;
                byte[] newData = new byte[newLen];
                System.arraycopy(data, 0, newData, 0, data.length); // Copy data into new allocated array.
                for (int i = data.length; i < newData.length; ++i) { // Pad with 00 bytes.
                    newData[i] = 0;
                }
                data = newData;
            }
            byte[] encryptedData = UtilityFunctions.encryptData(data, anvtkn.getBytes("UTF-8"), "AES/ECB/NoPadding");
            // NO_WRAP keeps the Base64 text on a single line with no line breaks.
            customData = Base64.encodeToString(encryptedData, Base64.NO_WRAP);

        } catch (JSONException e) {
            e.printStackTrace();
            AnvtLog.d(LOG_TAG, "Unable to create the custom playload");
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            AnvtLog.d(LOG_TAG, "Unable to encrypt the custom playload");
        }
        return customData;
    }

    /**
     * An MD5 token over anvkey, a random id, the timestamp and the secret goes into an api object
     * next to a user object. The JSON is then zero-padded, encrypted and Base64 encoded, and any
     * failure along the way returns null.
     */
    public static String getChromecastVerificationPayload(String anvkey, String secret) {

        // Unix time in whole seconds; the same string goes into the hash and into anvts, so the
        // two always match.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        RandomString rs = new RandomString(30);
        // A 30-character random value, sent as anvrid and also part of the hashed string.
        String anvrid = rs.nextString();
        // Fields are joined with '|' in this fixed order; changing the order or the separator
        // changes anvstk.
        String original = anvkey + "|" + anvrid + "|" + timestamp + "|" + secret;

        byte[] thedigest = null;
        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            AnvtLog.e("nll", "Md5 digest init error");
            return null;
        }

        // getBytes() without a charset uses the platform default encoding, unlike the UTF-8
        // conversion used for the payload below.
        md.update(original.getBytes());
        thedigest = md.digest();
        byte[] cdigest = UtilityFunctions.toHex(thedigest);
        // The hex form of the digest is lower-cased to form the anvstk token.
        String anvstk = new String(cdigest).toLowerCase();

        JSONObject api = new JSONObject();
        try {
            api.put("anvstk", anvstk);
            api.put("anvts", timestamp);
            api.put("anvrid", anvrid);
        } catch (JSONException e) {
            e.printStackTrace();
            AnvtLog.e(LOG_TAG, "API object creation error");
            return null;
        }

        JSONObject user = new JSONObject();
        try {
            user.put("secret", secret);
            user.put("anvkey", anvkey);
        } catch (JSONException e) {
            e.printStackTrace();
            AnvtLog.e(LOG_TAG, "user object creation error");
            return null;
        }

        JSONObject post = new JSONObject();
        try {
            post.put("api", api);
            post.put("user", user);
        } catch (JSONException e) {
            e.printStackTrace();
            AnvtLog.e(LOG_TAG, "post object creation error");
            return null;
        }

        String cPost = post.toString();

        byte[] dataBytes;
        try {
            dataBytes = cPost.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            AnvtLog.e(LOG_TAG, "UTF-8 error");
            return null;
        }

        // Same zero padding to a 16-byte multiple as the custom payload: 100 bytes leave a
        // remainder of 4, so 12 bytes are added for 112.
        if (dataBytes.length % 16 != 0) {
            byte[] newByte = new byte[dataBytes.length + (16 - dataBytes.length % 16)];
            System.arraycopy(dataBytes, 0, newByte, 0, dataBytes.length);
            for (int i = dataBytes.length; i < newByte.length; i++) {
                newByte[i] = 0;
            }
            dataBytes = newByte;
        }

        byte[] keyBytes;
        try {
            keyBytes = "YOUR_AES_KEY_16B".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            AnvtLog.e(LOG_TAG, "UTF-8 error");
            return null;
        }

        byte[] iv = new byte[1];

        byte[] encrypted;
        try {
            // ECB mode without padding relies on the length fixed above being a multiple of 16.
            encrypted = UtilityFunctions.encryptData(dataBytes, keyBytes, "AES/ECB/NoPadding");
        } catch (Exception e) {
            e.printStackTrace();
            AnvtLog.e(LOG_TAG, "Unable to encrypt Chromecast verification payload");
            return null;
        }

        String base64Encrypted = Base64.encodeToString(encrypted, Base64.NO_WRAP);

        // The Base64 ciphertext is wrapped as {type:"verification", content:...} and returned as a
        // JSON string.
        JSONObject data = new JSONObject();
        try {
            data.put("type", "verification");
            data.put("content", base64Encrypted);
        } catch (JSONException e) {
            e.printStackTrace();
            AnvtLog.e(LOG_TAG, "Unable to construct Chromecast verification payload");
            return null;
        }

        return data.toString();
    }


    /**
     * Closes on a background thread and returns at once, so the player may still be running when
     * this returns.
     */
    public boolean closeFast() {
        return close2(true);
    }

    /**
     * Stops and releases the player on the calling thread before returning.
     */
    public boolean closeSafe() {
        return close2(false);
    }

    /**
     * Chromecast-facing calls, reached through the ccast field.
     */
    public class CCastAPI {

        /**
         * Returns false without sending when no player exists; otherwise returns the player's own
         * result.
         */
        public boolean sendCustomMessage(String msg) {
            AnvtLog.d(LOG_TAG, "JalvilixSDK::sendCustomMessage: " + (player != null) + " | " + msg);

            if (player != null) {
                return player.sendCustomMessage(msg);
            } else {
                return false;
            }
        }
    }

    public class NetworkAPI {

        /**
         * Stores the agent in the static JalvilixNetwork.userAgent, replacing the value the
         * constructor put there.
         */
        public void setUserAgent(String ua) {
            AnvtLog.d(LOG_TAG, "JalvilixSDK::setUserAgent: " + ua);
            JalvilixNetwork.userAgent = ua;
        }

        /**
         * Produces "ANVSDK Android/4.0.39 (Linux; Android <release>; <model>) ", trailing space
         * included, from getSDKVersion and the device's Build values.
         */
        private String buildUserAgent() {
            StringBuilder sb = new StringBuilder();
            sb.append("ANVSDK Android/")
                    .append(JalvilixCoreSDK.getSDKVersion())
                    .append(" (Linux; Android ")
                    .append(Build.VERSION.RELEASE)
                    .append("; ")
                    .append(Build.MODEL)
                    .append(") ");
            return sb.toString();
        }

    }

    /**
     * Playback controls; each checks for a player and for the caller holding the player's monitor,
     * and returns false or null when either check fails.
     */
    @SuppressWarnings("UnusedDeclaration")
    public class VideoAPI {

        public JSONObject getStatus() {
            AnvtLog.d(LOG_TAG, "JalvilixSDK::getStatus: " + (player != null));
            if (player != null) {
                // A thread that already holds the player's monitor is refused: the stack is dumped
                // and null is returned instead of calling into the player.
                if (Thread.holdsLock(player)) {
                    AnvtLog.e(LOG_TAG, "Cannot call SDK method using a thread from ANV callback method.");
                    Thread.dumpStack();
                } else {
                    return player.getVideoStatus();
                }
            }
            return null;
        }

        public boolean goLive() {
            AnvtLog.d(LOG_TAG, "JalvilixSDK::goLive: " + (player != null));
            if (player != null) {
                if (Thread.holdsLock(player)) {
                    AnvtLog.e(LOG_TAG, "Cannot call SDK method using a thread from ANV callback method.");
                    Thread.dumpStack();
                } else {
                    return player.goLive();
                }
            }
            return false;
        }

        /**
         * synchronized locks this VideoAPI instance, not the SDK or the player, so it only
         * serialises initPlayer calls made through the same VideoAPI object.
         */
        public synchronized boolean initPlayer(Context ctx, JalvilixPlayerUI ui) {
            return initPlayer2(ctx, ui);
        }

        public boolean mute() {
            AnvtLog.d(LOG_TAG, "JalvilixSDK::mute: ");
            if (player != null) {
                if (Thread.holdsLock(player)) {
                    AnvtLog.e(LOG_TAG, "Cannot call SDK method using a thread from ANV callback method.");
                    Thread.dumpStack();
                } else {
                    return player.mute();
                }
            }
            return false;
        }

        public boolean pause() {
            AnvtLog.d(LOG_TAG, "JalvilixSDK::pause: " + (player != null));
            if (player != null) {
                if (Thread.holdsLock(player)) {
                    AnvtLog.e(LOG_TAG, "Cannot call SDK method using a thread from ANV callback method.");
                    Thread.dumpStack();
                } else {
                    return player.pause();
                }
            }
            return false;
        }

        public boolean resume() {
            AnvtLog.d(LOG_TAG, "JalvilixSDK::resume: " + (player != null));
            if (player != null) {
                if (Thread.holdsLock(player)) {
                    AnvtLog.e(LOG_TAG, "Cannot call SDK method using a thread from ANV callback method.");
                    Thread.dumpStack();
                } else {
                    return player.resumeVideo();
                }
            }
            return false;
        }

        public boolean seek(int positionInPercent) {

            // Values above 100 are pulled back to 98, not 100: seek(150) seeks to 98 percent while
            // seek(100) passes 100 through; values below 0 are passed on unchanged.
            if (positionInPercent > 100) {
                positionInPercent = 98;
            }
            AnvtLog.d(LOG_TAG, "JalvilixSDK::seek: " + (player != null) + " | " + positionInPercent);
            if (player != null) {
                if (Thread.holdsLock(player)) {
                    AnvtLog.e(LOG_TAG, "Cannot call SDK method using a thread from ANV callback method.");
                    Thread.dumpStack();
                } else {
                    return player.seekVideoPercent(positionInPercent);
                }
            }
            return false;
        }

        /**
         * Seeks the video to the given position.
         *
         * @param positionInSeconds - the time of the video to seek to
         * @return True if the player accepted the seek, false otherwise
         */
        public boolean seek(float positionInSeconds) {
            AnvtLog.d(LOG_TAG, "JalvilixSDK::seekVideo: " + (player != null) + " | " + positionInSeconds);
            if (player != null) {
                if (Thread.holdsLock(player)) {
                    AnvtLog.e(LOG_TAG, "Cannot call SDK method using a thread from ANV callback method.");
                    Thread.dumpStack();
                } else {
                    // Seconds become whole milliseconds by truncation: 12.3456 s becomes 12345 ms.
                    return player.seekVideo((long) (positionInSeconds * 1000));
                }
            }
            return false;
        }


        public boolean setVolume(float dbValue) {
            AnvtLog.d(LOG_TAG, "JalvilixSDK::setVolume: " + (player != null) + " | " + dbValue);
            if (player != null) {
                if (Thread.holdsLock(player)) {
                    AnvtLog.e(LOG_TAG, "Cannot call SDK method using a thread from ANV callback method.");
                    Thread.dumpStack();
                } else {
                    return player.setVolume(dbValue);
                }
            }
            return false;
        }

        /**
         * Unlike the other controls this delegates to stopPlayer, which does its own null and lock
         * checks.
         */
        public boolean stop() {
            return stopPlayer();
        }

        public boolean unmute() {
            AnvtLog.d(LOG_TAG, "JalvilixSDK::unmute: " + (player != null));
            if (player != null) {
                if (Thread.holdsLock(player)) {
                    AnvtLog.e(LOG_TAG, "Cannot call SDK method using a thread from ANV callback method.");
                    Thread.dumpStack();
                } else {
                    return player.unmute();
                }
            }
            return false;
        }
    }

    /**
     * Drops every null entry from the caller's list in place, stops any current video, then starts
     * the list. playList must not be null, and false is returned when there is no player or the
     * lock check fails.
     */
    public boolean play(ArrayList playList) {

        boolean bPlay = false;
        AnvtLog.d(LOG_TAG, "JalvilixSDK::play: " + (player != null));
        playList.removeAll(Collections.singleton(null));
        stopPlayer();
        if (player != null) {
            if (Thread.holdsLock(player)) {
                AnvtLog.e(LOG_TAG, "Cannot call SDK method using a thread from ANV callback method.");
                Thread.dumpStack();
            } else {
                bPlay = player.playPlaylist(playList);
            }
        }
        return bPlay;
    }

    /**
     * Only logs; no player or UI state changes.
     */
    public void onBackPressed() {
        AnvtLog.d(LOG_TAG, "JalvilixSDK::onBackPressed: ");
    }


    public void onDestroy() {
        AnvtLog.d(LOG_TAG, "JalvilixSDK::onDestroy: ");
    }

    /**
     * Forwards to the player when one exists; unlike onResume it never touches the UI.
     */
    public void onPause() {
        AnvtLog.d(LOG_TAG, "JalvilixSDK::onPause: ");

        if (player != null) {
            if (Thread.holdsLock(player)) {
                AnvtLog.e(LOG_TAG, "Cannot call SDK method using a thread from ANV callback method.");
                Thread.dumpStack();
            } else {
                player.onPause();
            }
        }
    }

    public void onResume() {
        AnvtLog.d(LOG_TAG, "JalvilixSDK::onResume: ");

        // If the lock check fails the method returns before ui.onResume, so the UI is not resumed
        // either; with no player, the UI is still resumed.
        if (player != null) {
            if (Thread.holdsLock(player)) {
                AnvtLog.e(LOG_TAG, "Cannot call SDK method using a thread from ANV callback method.");
                Thread.dumpStack();
                return;
            } else {
                player.onResume();
            }
        }

        if (ui != null) {
            ui.onResume();
        }
    }

    protected JalvilixCoreSDK(Context ctx) {
        // getInstance is called here only to surface its JalvilixSDKException when the config is
        // not ready; the exception is logged and rethrown.
        try {
            JalvilixConfig.getInstance();
        } catch (JalvilixSDKException e) {
            AnvtLog.e(LOG_TAG, "Failed to init core-sdk: " + e.getLocalizedMessage());
            throw e;
        }
        // network is already set here because field initialisers run before the constructor body,
        // even though the field is declared at the end of the class.
        JalvilixNetwork.userAgent = network.buildUserAgent();
        dataStore = ApiV2Client.create(ctx);
    }

    protected ApiV2Client getDataStore() {
        return dataStore;
    }

    /**
     * Null when there is no player; otherwise whatever the player reports as its current URL.
     */
    protected URL getPlayerUrl() {
        URL url = null;
        if (player != null) {
            url = player.getCurrentPlayURL();
        }
        return url;
    }

    protected boolean hasPlayer() {
        return (player != null);
    }

    protected boolean addVideoEventListener(JalvilixGlobals.JalvilixVideoEventListener listener) {
        AnvtLog.d(LOG_TAG, "JalvilixSDK::addVideoEventListener: " + (player != null));
        boolean bOk = false;
        if (player != null) {

            if (Thread.holdsLock(player)) {
                AnvtLog.e(LOG_TAG, "Cannot call SDK method using a thread from ANV callback method.");
                Thread.dumpStack();
            } else {
                bOk = player.addVideoEventListener(listener);
            }
        }
        return bOk;
    }

    /**
     * Unlike the other player calls this skips the lock check and forwards straight to the player.
     */
    protected void dispatchInternalEvent(EventHub.InternalEvent anvEvent, Bundle msg) {
        if (player != null) {
            player.onInternalEvent(anvEvent, msg);
        }
    }

    /**
     * Registers the listener for internal events on the player; false when there is no player or
     * the lock check fails.
     */
    protected boolean addInternalListener(EventHub.InternalEventListener listener) {
        AnvtLog.d(LOG_TAG, "JalvilixSDK::addVideoEventListener: " + (player != null));
        boolean bOk = false;
        if (player != null) {
            if (Thread.holdsLock(player)) {
                AnvtLog.e(LOG_TAG, "Cannot call SDK method using a thread from ANV callback method.");
                Thread.dumpStack();
            } else {
                bOk = player.addInternalEventListener(listener);
            }
        }
        return bOk;
    }

    /**
     * Returns the player's stopVideo result, or false with no player or when the calling thread
     * holds the player's monitor.
     */
    protected boolean stopPlayer() {
        AnvtLog.d(LOG_TAG, "JalvilixSDK::stop: " + (player != null));
        boolean bRet = false;
        if (player != null) {
            if (Thread.holdsLock(player)) {
                AnvtLog.e(LOG_TAG, "Cannot call SDK method using a thread from ANV callback method.");
                Thread.dumpStack();
            } else {
                bRet = player.stopVideo();
            }
        }
        return bRet;
    }

    /**
     * Always returns true; with useThread the close runs on a new thread via CloseTask, so the
     * caller cannot learn whether it succeeded.
     */
    protected boolean close2(boolean useThread) {
        AnvtLog.d(LOG_TAG, "JalvilixSDK::close: ");

        if (useThread) {
            new Thread(new CloseTask(this)).start();
        } else {
            stopPlayer();
            releasePlayer();
        }
        return true;
    }

    /**
     * closeSession runs before the field is cleared, and the player registered with AnvtLog is set
     * to null as well.
     */
    protected void releasePlayer() {
        if (player != null) {
            player.closeSession();
        }
        player = null;
        AnvtLog.setPlayer(null);
    }

    /**
     * ui is stored even when player creation fails. A JalvilixSDKException leaves player null and
     * returns false, while success registers the new player with AnvtLog.
     */
    protected boolean initPlayer2(Context context, JalvilixPlayerUI ui) {
        AnvtLog.d(LOG_TAG, "JalvilixSDK::initPlayer: ");
        try {
            this.ui = ui;
            player = VideoPlaybackController.createNew(context, ui);
        } catch (JalvilixSDKException ex) {
            ex.printStackTrace();
            AnvtLog.e(LOG_TAG, ex.getLocalizedMessage());
            player = null;
        }
        if (player != null) {
            AnvtLog.setPlayer(player);
            return true;
        } else {
            return false;
        }
    }

    public NetworkAPI network = new NetworkAPI();
    public CCastAPI ccast = new CCastAPI();
}
