package com.netease.unisdk.ngvoice2;

import android.net.Uri;
import android.text.TextUtils;

import com.netease.unisdk.ngvoice2.log.L;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The voice server's HTTP requests (README, "Voice server protocol"): text-to-speech is a JSON
 * POST to NgVoiceSettings.url; uploads, downloads and translations go to url/upload,
 * url/download and url/translate; the filepicker takes uploads at its own address.
 */
public class NgVoiceHttpHelper {
    private static final String TAG = "ngvoice_http";
    /**
     * Applies to connecting and to each read, so one slow request takes at least 15 s to fail.
     */
    private static final int TIMEOUT_MS = 15000;

    /** An HTTP answer: its status and body. */
    public static class Response {
        public final int code;
        public final byte[] body;

        Response(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** Posts the JSON request; the answer's text, or null when the request failed. */
    public String sendText2Speech(String url, String json) {
        Response response = request("POST", url, "application/json", json.getBytes(StandardCharsets.UTF_8));
        // Only status 200 counts; any other code, 2xx included, gives null.
        return response != null && response.code == HttpURLConnection.HTTP_OK ? response.text() : null;
    }

    /** The speech file's bytes, or null when the download failed. */
    public InputStream downloadSpeechFile(String url) {
        Response response = request("GET", url, null, null);
        // The whole body is already in memory, and the stream only wraps it.
        return response != null && response.code == HttpURLConnection.HTTP_OK ? new ByteArrayInputStream(response.body) : null;
    }

    /** Uploads a voice file to the voice server; its key, or null. */
    public String uploadVoice(byte[] voice) {
        // Each setting is percent-encoded as a query value.
        Uri uri = Uri.parse(NgVoiceSettings.url + "/upload").buildUpon()
                .appendQueryParameter("uid", NgVoiceSettings.uid)
                .appendQueryParameter("to", NgVoiceSettings.tousers)
                .appendQueryParameter("keep_type", NgVoiceSettings.keep_type)
                .appendQueryParameter("lang", NgVoiceSettings.lang)
                .build();
        return dataField(request("POST", uri.toString(), "application/octet-stream", voice), "key");
    }

    /** Uploads a voice file to the filepicker with its token; its key, or null. */
    public String uploadToFilePicker(String filepickerUrl, String token, String fileFormat, byte[] voice) {
        // A fileFormat of "mp3" gives "audio/mp3"; an empty or null one gives
        // "audio/octet-stream".
        String type = "audio/" + (TextUtils.isEmpty(fileFormat) ? "octet-stream" : fileFormat);
        // A url that already contains "?" gets "&token=…", otherwise "?token=…". The token is
        // percent-encoded either way.
        return dataField(request("POST", filepickerUrl + (filepickerUrl.contains("?") ? "&" : "?") + "token=" + Uri.encode(token), type, voice), "key");
    }

    public Response downloadVoice(String key) {
        // The key is encoded so characters such as & or spaces cannot split the query.
        return request("GET", NgVoiceSettings.url + "/download?key=" + Uri.encode(key), null, null);
    }

    /** The voice's text, or null when the server has none. */
    public String getTranslation(String key) {
        return dataField(request("GET", NgVoiceSettings.url + "/translate?key=" + Uri.encode(key), null, null), "text");
    }

    /** A field of the answer's data object when error_code is 0, else null. */
    private static String dataField(Response response, String field) {
        if (response == null || response.code != HttpURLConnection.HTTP_OK) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(response.text());
            // A missing error_code counts as -1 and fails. A missing data object throws and gives
            // null through the catch, and a missing field gives null as well.
            return json.optInt("error_code", -1) == 0 ? json.getJSONObject("data").optString(field, null) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private Response request(String method, String url, String contentType, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (!TextUtils.isEmpty(NgVoiceSettings.useragent)) {
                connection.setRequestProperty("User-Agent", NgVoiceSettings.useragent);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            // Codes of 400 and up are read from getErrorStream, because getInputStream throws for
            // them. getErrorStream may give null, which leaves the body empty.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] answer = in == null ? new byte[0] : readAll(in);
            return new Response(code, answer);
        } catch (IOException e) {
            L.e(TAG, method + " " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                // Runs after the body has been read into memory, so the Response outlives the
                // connection.
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // The stream is closed even when reading fails.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
