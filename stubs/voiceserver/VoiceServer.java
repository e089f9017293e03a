// Stand-in for the game's voice server (not in this repository): the plainest server of the
// protocol written in README ("Voice server protocol"), over the JDK's HTTP server. It keeps
// uploads in memory and answers from what it was sent; no speech is recognised or synthesised.
// By hand: java -cp target/classes voiceserver.VoiceServer [port]
package voiceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class VoiceServer {
    private final HttpServer mServer;
    private final Map<String, byte[]> mVoices = new ConcurrentHashMap<>();
    private final Map<String, byte[]> mSpeech = new ConcurrentHashMap<>();
    private final AtomicInteger mNextId = new AtomicInteger(1);

    public VoiceServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/voice", this::voice);
        mServer.createContext("/filepicker", this::filepicker);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The address that NgVoiceSettings.url takes. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/voice";
    }

    public String filepickerUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/filepicker";
    }

    private void voice(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String key = query(exchange.getRequestURI(), "key");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.equals("/voice") && "POST".equals(exchange.getRequestMethod())) {
            String text = jsonString(new String(body, StandardCharsets.UTF_8), "text");
            if (text == null || text.isEmpty()) {
                json(exchange, "{\"error_code\":1,\"msg\":\"empty text\"}");
                return;
            }
            String id = String.valueOf(mNextId.getAndIncrement());
            byte[] audio = text.getBytes(StandardCharsets.UTF_8);
            byte[] file = new byte[audio.length + 1];
            System.arraycopy(audio, 0, file, 1, audio.length);
            mSpeech.put(id, file);
            json(exchange, "{\"error_code\":0,\"msg\":\"ok\",\"data\":{\"url\":\"" + url() + "/tts/" + id + "\"}}");
        } else if (path.startsWith("/voice/tts/")) {
            answer(exchange, mSpeech.get(path.substring("/voice/tts/".length())));
        } else if (path.equals("/voice/upload")) {
            store(exchange, body);
        } else if (path.equals("/voice/download")) {
            if (key == null || key.isEmpty()) {
                send(exchange, 400, "missing key".getBytes(StandardCharsets.UTF_8));
            } else {
                answer(exchange, mVoices.get(key));
            }
        } else if (path.equals("/voice/translate")) {
            byte[] voice = key == null ? null : mVoices.get(key);
            json(exchange, voice == null ? "{\"error_code\":404,\"msg\":\"no such voice\"}"
                    : "{\"error_code\":0,\"data\":{\"text\":\"voice of " + voice.length + " bytes\"}}");
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private void filepicker(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String token = query(exchange.getRequestURI(), "token");
        if (token == null || token.isEmpty()) {
            send(exchange, 401, "missing token".getBytes(StandardCharsets.UTF_8));
        } else {
            store(exchange, body);
        }
    }

    private void store(HttpExchange exchange, byte[] body) throws IOException {
        if (body.length == 0) {
            send(exchange, 400, "empty voice".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String key = "v" + mNextId.getAndIncrement();
        mVoices.put(key, body);
        json(exchange, "{\"error_code\":0,\"data\":{\"key\":\"" + key + "\"}}");
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        if (body == null) {
            send(exchange, 404, "404".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, body);
        }
    }

    private static void json(HttpExchange exchange, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String query(URI uri, String name) {
        String query = uri.getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** The string value of a key of a flat JSON object, escapes left as they are. */
    private static String jsonString(String json, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                "\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    public static void main(String[] args) throws IOException {
        VoiceServer server = new VoiceServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("voice server at " + server.url() + ", filepicker at " + server.filepickerUrl());
    }
}
