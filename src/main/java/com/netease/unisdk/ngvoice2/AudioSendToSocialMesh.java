/*
 * Opens a WebSocket to the given URL, with the token, game id and app id added as query
 * parameters. It then sends raw PCM as binary frames and an end marker as a JSON text frame. Each
 * JSON text message from the server becomes one onTranslateText call, and any close of the socket
 * becomes onDisConnect. connect must succeed before sendAudio or sendEnd have any effect; both do
 * nothing while the socket is not open.
 */
package com.netease.unisdk.ngvoice2;

import android.net.Uri;

import com.netease.unisdk.ngvoice2.log.L;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * Streams microphone PCM to the social-mesh WebSocket of real-time translation (README,
 * "Social-mesh protocol") and hands the translated text it sends back to the callback.
 */
public class AudioSendToSocialMesh {
    private static final String TAG = "ngvoice_mesh";
    /**
     * The upper bound, in seconds, that connect blocks while waiting for the handshake.
     */
    private static final long CONNECT_TIMEOUT_S = 10;

    /**
     * This class never calls onVoiceFinish; NgVoiceManager's translate flow calls it on the same
     * callback object.
     */
    public interface AudioSendCallback {
        void onTranslateText(String text, boolean isEnd, boolean isDone);

        void onVoiceFinish(String voiceFile, boolean isTimeOut, int errCode, String errorMessage);

        void onDisConnect();
    }

    private final AudioSendCallback mCallback;
    private WebSocketClient mClient;

    public AudioSendToSocialMesh(AudioSendCallback callback) {
        mCallback = callback;
    }

    /** Connects with the game's token and ids; false when the socket could not be opened. */
    public boolean connect(String url, String token, String gameId, String appId) {
        try {
            // Uri's builder percent-encodes each value. A malformed url makes URI.create throw,
            // and the catch below turns that into false.
            URI uri = URI.create(Uri.parse(url).buildUpon()
                    .appendQueryParameter("token", token)
                    .appendQueryParameter("game_id", gameId)
                    .appendQueryParameter("app_id", appId)
                    .build().toString());
            mClient = new WebSocketClient(uri) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    L.d(TAG, "open " + url);
                }

                @Override
                public void onMessage(String message) {
                    try {
                        JSONObject json = new JSONObject(message);
                        // Missing fields fall back to "" and false, so a message without isDone
                        // reads as not done.
                        mCallback.onTranslateText(json.optString("text"), json.optBoolean("isEnd"), json.optBoolean("isDone"));
                    } catch (Exception e) {
                        L.e(TAG, "bad message: " + message);
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    L.d(TAG, "closed " + code + " " + reason);
                    mCallback.onDisConnect();
                }

                @Override
                public void onError(Exception ex) {
                    L.e(TAG, "error: " + ex);
                }
            };
            // Blocks the calling thread for up to CONNECT_TIMEOUT_S, so it must run off the main
            // thread. It returns false on a timeout or a refused handshake.
            return mClient.connectBlocking(CONNECT_TIMEOUT_S, TimeUnit.SECONDS);
        } catch (Exception e) {
            L.e(TAG, "connect failed: " + e);
            return false;
        }
    }

    public void sendAudio(byte[] pcm) {
        // Audio sent before the socket opens or after it closes is dropped, not buffered.
        if (mClient != null && mClient.isOpen()) {
            mClient.send(ByteBuffer.wrap(pcm));
        }
    }

    /** Tells the server that the speech has ended, so it sends its final text. */
    public void sendEnd() {
        if (mClient != null && mClient.isOpen()) {
            mClient.send("{\"type\":\"end\"}");
        }
    }

    public void disconnect() {
        if (mClient != null) {
            // close runs asynchronously; when it completes, onClose runs and then onDisConnect.
            mClient.close();
        }
    }
}
