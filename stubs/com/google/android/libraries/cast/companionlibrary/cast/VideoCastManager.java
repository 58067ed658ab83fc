/*
 * Stand-in for the Cast companion library, which is not served. It talks to a plain stand-in cast
 * device over HTTP (http://cast-device.example/, the stand-in server): it polls the device's
 * availability and, once connected, the media status and the messages the receiver sends, and
 * reports them to the registered consumers on the main thread. Commands go to the device as they
 * are called; with no session they throw NoConnectionException.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoCastManager {

    private static final String DEVICE_URL = "http://cast-device.example/";
    private static final long POLL_MS = 500;
    private static VideoCastManager instance;

    private final List<VideoCastConsumerImpl> consumers = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final StatusPlayer remotePlayer = new StatusPlayer();
    private volatile String sessionId;
    private volatile Boolean available;
    private volatile long position;
    private volatile long duration;
    private Thread poller;

    /** The status the device last reported, as a RemoteMediaPlayer. */
    private static class StatusPlayer extends RemoteMediaPlayer {
        volatile MediaStatus status;

        @Override
        public MediaStatus getMediaStatus() {
            return status;
        }
    }

    public static synchronized VideoCastManager getInstance() {
        // A missing instance is created here on first use, unlike the library, whose getInstance
        // throws IllegalStateException until initialize has been called.
        if (instance == null) instance = new VideoCastManager();
        return instance;
    }

    public synchronized void addVideoCastConsumer(VideoCastConsumerImpl consumer) {
        consumers.add(consumer);
        Boolean known = available;
        if (known != null) mainHandler.post(() -> consumer.onCastAvailabilityChanged(known));
        if (poller == null) {
            poller = new Thread(this::poll, "cast device poll");
            poller.setDaemon(true);
            poller.start();
        }
    }

    public void removeVideoCastConsumer(VideoCastConsumerImpl consumer) {
        consumers.remove(consumer);
    }

    /** The user picked the device on the route button: launches the receiver application. */
    public void selectDevice() {
        new Thread(() -> {
            try {
                String id = new JSONObject(request("POST", "sessions", "")).getString("sessionId");
                sessionId = id;
                // The application metadata is null in this stub, where the library passes the
                // receiver's ApplicationMetadata; a failed launch reports the fixed code -1 rather
                // than a Cast status code.
                post(consumer -> consumer.onApplicationConnected(null, id, true));
            } catch (IOException | JSONException e) {
                post(consumer -> consumer.onApplicationConnectionFailed(-1));
            }
        }, "cast connect").start();
    }

    public RemoteMediaPlayer getRemoteMediaPlayer() {
        return remotePlayer;
    }

    public long getMediaDuration() throws TransientNetworkDisconnectionException, NoConnectionException {
        session();
        return duration;
    }

    /**
     * The position is the value from the last status poll, so it can be up to POLL_MS old, whereas
     * the library returns RemoteMediaPlayer's approximate position, which advances between status
     * updates.
     */
    public long getCurrentMediaPosition() throws TransientNetworkDisconnectionException, NoConnectionException {
        session();
        return position;
    }

    public void loadMedia(MediaInfo media, boolean autoPlay, int position)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        JSONObject load = new JSONObject();
        try {
            load.put("contentId", media.getContentId());
            load.put("contentType", media.getContentType());
            load.put("streamType", media.getStreamType());
            load.put("customData", media.getCustomData());
            load.put("autoplay", autoPlay);
            load.put("position", position);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // Commands make their HTTP request on the calling thread and return only once the device
        // answers, unlike the library, which hands them to the Cast API without waiting for the
        // result.
        command("media", load.toString());
    }

    public void play() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        control("PLAY", null);
    }

    public void pause() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        control("PAUSE", null);
    }

    public void stop() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        control("STOP", null);
    }

    public void seek(int position) throws TransientNetworkDisconnectionException, NoConnectionException {
        try {
            control("SEEK", position);
        } catch (CastException e) {
            throw new TransientNetworkDisconnectionException(e.getMessage());
        }
    }

    public void setVolume(double volume) throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        control("VOLUME", volume);
    }

    public void setMute(boolean mute) throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        control("MUTE", mute);
    }

    public void sendDataMessage(String message) throws TransientNetworkDisconnectionException, NoConnectionException {
        // No data namespace is checked here; the library throws IllegalStateException when none
        // was configured at initialize.
        command("messages", message);
    }

    public void stopApplication() throws TransientNetworkDisconnectionException, NoConnectionException {
        String id = session();
        sessionId = null;
        try {
            request("DELETE", "sessions/" + id, null);
        } catch (IOException e) {
            throw new TransientNetworkDisconnectionException(e.getMessage());
        }
    }

    private void control(String command, Object value)
            throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        JSONObject body = new JSONObject();
        try {
            body.put("command", command);
            body.put("value", value);
        } catch (JSONException e) {
            throw new CastException(e.getMessage());
        }
        command("control", body.toString());
    }

    private void command(String path, String body) throws TransientNetworkDisconnectionException, NoConnectionException {
        String id = session();
        try {
            request("POST", "sessions/" + id + "/" + path, body);
        } catch (IOException e) {
            throw new TransientNetworkDisconnectionException(e.getMessage());
        }
    }

    private String session() throws NoConnectionException {
        String id = sessionId;
        if (id == null) throw new NoConnectionException("not connected to a cast device");
        return id;
    }

    /** Polls until the last consumer is removed. */
    private void poll() {
        // In this stub, availability, media status and receiver messages are polled over HTTP
        // every POLL_MS; the library learns of them through the media router and the Cast API's
        // callbacks.
        while (true) {
            synchronized (this) {
                if (consumers.isEmpty()) {
                    poller = null;
                    return;
                }
            }
            try {
                String id = sessionId;
                if (id == null) {
                    boolean now = new JSONObject(request("GET", "device", null)).optBoolean("available");
                    if (available == null || available != now) {
                        available = now;
                        post(consumer -> consumer.onCastAvailabilityChanged(now));
                    }
                } else {
                    JSONObject answer = new JSONObject(request("GET", "sessions/" + id + "/status", null));
                    JSONObject status = answer.optJSONObject("status");
                    if (!answer.optBoolean("active") && id.equals(sessionId)) {
                        sessionId = null;
                        post(VideoCastConsumerImpl::onDisconnected);
                    } else if (status != null) {
                        position = (long) (status.optDouble("currentTime") * 1000);
                        duration = (long) (answer.optDouble("duration") * 1000);
                        MediaStatus mediaStatus = new MediaStatus(status);
                        MediaStatus previous = remotePlayer.status;
                        remotePlayer.status = mediaStatus;
                        if (previous == null || previous.getPlayerState() != mediaStatus.getPlayerState()
                                || previous.getIdleReason() != mediaStatus.getIdleReason()) {
                            post(VideoCastConsumerImpl::onRemoteMediaPlayerStatusUpdated);
                        }
                    }
                    // after the status, so that a message's handler sees the duration it reported
                    JSONArray messages = answer.optJSONArray("messages");
                    for (int i = 0; messages != null && i < messages.length(); i++) {
                        String message = messages.getString(i);
                        post(consumer -> consumer.onDataMessageReceived(message));
                    }
                }
            } catch (IOException | JSONException e) {
                // the device is out of reach for now; the next poll tries again
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private interface Callback {
        void call(VideoCastConsumerImpl consumer);
    }

    private void post(Callback callback) {
        mainHandler.post(() -> {
            for (VideoCastConsumerImpl consumer : consumers) callback.call(consumer);
        });
    }

    private static String request(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(DEVICE_URL + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(2000);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        if (connection.getResponseCode() >= 400) throw new IOException("cast device answered " + connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}
