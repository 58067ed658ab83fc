/*
 * Stand-in cast device (not product code), cast-device.example, for the Cast companion library's
 * stand-in (stubs/com/google/android/libraries/cast/companionlibrary/cast/VideoCastManager):
 * - GET /device: whether the device is available (stubs/data/cast_device.json);
 * - POST /sessions: launches the receiver and answers {"sessionId"}; DELETE /sessions/<id> stops it;
 * - POST /sessions/<id>/messages: a data message. The SDK's verification message (AES/ECB of the
 *   access key, secret and signed time stamp) is checked like a video API request and answered by a
 *   VERIFICATION_STATUS message [verified, session token];
 * - POST /sessions/<id>/media: loads a video: the custom data (the SDK's payload, encrypted with
 *   the session token, or plain) names the video and its start; the media lasts as long as the
 *   media server's file of that video;
 * - POST /sessions/<id>/control: PLAY, PAUSE, STOP, SEEK (ms), VOLUME, MUTE (the first four only
 *   once a video is loaded);
 * - GET /sessions/<id>/status: the receiver's media status (a Cast media status object, its time
 *   from a playback clock, IDLE/FINISHED at the end), the loaded video and the messages not yet
 *   fetched (AD_BREAKS on a load, PLAYING_START when it first plays); {"active": false} once stopped.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class CastDeviceServer implements StandInServer.Handler {

    static final String[] HOSTS = {"cast-device.example"};
    /** The key the SDK encrypts its verification message with (JalvilixCoreSDK). */
    private static final String VERIFICATION_KEY = "YOUR_AES_KEY_16B";
    private static final String TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static final class Session {
        final List<Object> messages = new ArrayList<>();
        String token;
        String video;
        double duration;
        double position;
        long since;
        String state = "IDLE";
        boolean started;
        String idleReason;
        double volume = 1;
        boolean muted;

        synchronized double now() {
            if (state.equals("PLAYING")) {
                position = Math.min(duration, position + (System.currentTimeMillis() - since) / 1000.0);
                since = System.currentTimeMillis();
                if (position >= duration) {
                    state = "IDLE";
                    idleReason = "FINISHED";
                }
            }
            return position;
        }

        synchronized void play(String next) {
            now();
            if (next.equals("PLAYING") && !started) messages.add(new JSONObject(map("name", "PLAYING_START", "args", new ArrayList<>())).toString());
            started |= next.equals("PLAYING");
            state = next;
            since = System.currentTimeMillis();
        }
    }

    @Override
    public void handle(StandInServer.Request r) throws IOException {
        String[] parts = r.path.replaceFirst("^/", "").split("/");
        if (parts[0].equals("device")) {
            r.send(200, "application/json", StandInServer.json(StandInServer.dataText("cast_device.json")).toString());
            return;
        }
        if (!parts[0].equals("sessions")) {
            r.send(404, "text/plain", "no such path");
            return;
        }
        if (parts.length == 1 && r.method.equals("POST")) {
            String id = token(12);
            sessions.put(id, new Session());
            json(r, map("sessionId", id));
            return;
        }
        Session session = sessions.get(parts[1]);
        if (session == null && parts.length > 2 && parts[2].equals("status")) {
            json(r, map("active", false)); // the receiver was stopped
            return;
        }
        if (session == null) {
            r.send(404, "text/plain", "no session " + parts[1]);
            return;
        }
        if (parts.length == 2 && r.method.equals("DELETE")) {
            sessions.remove(parts[1]);
            r.send(200, "application/json", "{}");
            return;
        }
        String what = parts.length > 2 ? parts[2] : "";
        try {
            synchronized (session) {
                if (what.equals("messages")) message(session, r.bodyText());
                else if (what.equals("media")) load(session, StandInServer.json(r.bodyText()));
                else if (what.equals("control")) control(session, StandInServer.json(r.bodyText()));
                else if (what.equals("status")) {
                    json(r, status(session));
                    return;
                } else {
                    r.send(404, "text/plain", "no such path");
                    return;
                }
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            r.send(400, "text/plain", String.valueOf(e));
            return;
        }
        r.send(200, "application/json", "{}");
    }

    private void message(Session session, String text) throws IOException, GeneralSecurityException {
        JSONObject message = StandInServer.json(text);
        if (!"verification".equals(message.opt("type"))) return;
        JSONObject payload = StandInServer.json(decrypt(VERIFICATION_KEY, (String) message.opt("content")));
        JSONObject user = StandInServer.object(payload, "user");
        boolean verified = JalvilixSdkServer.checkSignature((String) user.opt("anvkey"), StandInServer.object(payload, "api")) == null
                && NewsAppServer.key("jalvilix_anvSeckey").equals(user.opt("secret"));
        session.token = verified ? token(16) : null;
        session.messages.add(new JSONObject(map("name", "VERIFICATION_STATUS",
                "args", Arrays.asList(verified, verified ? session.token : ""))).toString());
    }

    private void load(Session session, JSONObject load) throws GeneralSecurityException {
        JSONObject custom = StandInServer.object(load, "customData");
        if (!custom.isNull("encrypted")) {
            if (session.token == null) throw new IllegalArgumentException("the session is not verified");
            custom = StandInServer.json(decrypt(session.token, (String) custom.opt("encrypted")));
        }
        if (custom.isNull("video")) throw new IllegalArgumentException("no video in the custom data");
        session.video = String.valueOf(custom.opt("video"));
        // the SDK names the video by its upload id, "u" + its id (JalvilixSdkServer.videoJson)
        session.duration = MediaServer.lengthMs(session.video.replaceFirst("^u", "")) / 1000.0;
        Object startAt = custom.opt("startAt");
        session.position = (startAt instanceof Number ? ((Number) startAt).doubleValue() : 0) / 1000.0;
        session.idleReason = null;
        session.started = false;
        // this receiver inserts no ads: an empty list of ad breaks
        session.messages.add(new JSONObject(map("name", "AD_BREAKS", "args", Arrays.asList(new ArrayList<>()))).toString());
        session.play(Boolean.TRUE.equals(load.opt("autoplay")) ? "PLAYING" : "PAUSED");
    }

    private void control(Session session, JSONObject control) {
        Object value = control.opt("value");
        String command = String.valueOf(control.opt("command"));
        if (session.video == null && !command.equals("VOLUME") && !command.equals("MUTE")) {
            throw new IllegalArgumentException("no media loaded for " + command);
        }
        switch (command) {
            case "PLAY":
                session.play("PLAYING");
                break;
            case "PAUSE":
                session.play("PAUSED");
                break;
            case "STOP":
                session.play("IDLE");
                session.idleReason = "CANCELLED";
                break;
            case "SEEK":
                session.now();
                session.position = Math.max(0, Math.min(session.duration, ((Number) value).doubleValue() / 1000.0));
                break;
            case "VOLUME":
                session.volume = ((Number) value).doubleValue();
                break;
            case "MUTE":
                session.muted = Boolean.TRUE.equals(value);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + control.opt("command"));
        }
    }

    private static Map<String, Object> status(Session session) {
        Map<String, Object> answer = map("active", true, "messages", new ArrayList<>(session.messages));
        session.messages.clear();
        if (session.video != null) {
            Map<String, Object> status = map("mediaSessionId", 1, "playerState", session.state,
                    "currentTime", session.now(), "playbackRate", 1, "supportedMediaCommands", 15,
                    "volume", map("level", session.volume, "muted", session.muted));
            if (session.state.equals("IDLE")) status.put("idleReason", session.idleReason);
            answer.put("status", status);
            answer.put("duration", session.duration);
            answer.put("video", session.video);
        }
        return answer;
    }

    private static String decrypt(String key, String base64) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        byte[] plain = cipher.doFinal(Base64.getDecoder().decode(base64));
        int end = plain.length;
        while (end > 0 && plain[end - 1] == 0) end--;
        return new String(plain, 0, end, StandardCharsets.UTF_8);
    }

    private String token(int length) {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) token.append(TOKEN_CHARS.charAt(random.nextInt(TOKEN_CHARS.length())));
        return token.toString();
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private static void json(StandInServer.Request r, Map<String, Object> json) throws IOException {
        r.send(200, "application/json", new JSONObject(json).toString());
    }
}
