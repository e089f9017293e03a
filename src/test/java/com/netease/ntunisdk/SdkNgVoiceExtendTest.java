/*
 * Tests a voice module through SdkHost against Robolectric shadows of audio, media, speech and
 * permission APIs, plus local HTTP and websocket servers. setUp points the static NgVoiceSettings
 * at a temporary folder and resets durations and flags, because those statics outlive each test.
 * It also makes the fake microphone emit a known byte sequence, so recorded WAV data can be
 * compared byte for byte. Replies are parsed into a synchronized list. await() scans that list for
 * a method id and removes the first match. Between scans it advances fake main-looper time while
 * real time passes, so both posted work and background threads progress. tearDown requires a
 * successful clear.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.netease.ntunisdk.base.SdkHost;
import com.netease.unisdk.ngvoice2.NgVoiceSettings;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import voiceserver.SocialMeshServer;
import voiceserver.VoiceServer;

@RunWith(RobolectricTestRunner.class)
public class SdkNgVoiceExtendTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private SdkHost host;
    /**
     * Synchronized because replies can arrive on module threads while await scans; await also
     * holds the list's lock while iterating, as a synchronizedList requires.
     */
    private final List<JSONObject> replies = Collections.synchronizedList(new ArrayList<>());
    /**
     * Count of bytes the fake microphone has produced; reset per test so each recording's pattern
     * starts at stream byte 0.
     */
    private long pcmBytes;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new SdkHost(activity);
        host.addModule(new SdkNgVoiceExtend(activity));
        host.setExtendFuncListener(json -> {
            try {
                replies.add(new JSONObject(json));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        host.init(code -> { });
        // These settings are static and shared, so every test starts from the same values set
        // here.
        NgVoiceSettings.local_path = folder.getRoot().getPath();
        // Values here are in milliseconds; ngVoiceSetProp takes seconds and converts, as
        // settingsChannelAndErrors shows.
        NgVoiceSettings.minDuration = 1000;
        NgVoiceSettings.maxDuration = 60000;
        NgVoiceSettings.supportMultiPlay = false;
        NgVoiceSettings.use_filePack = false;
        // The microphone: a known PCM stream, byte n being (byte) (n * 7).
        pcmBytes = 0;
        // The source fills whatever size the recorder asks for and always reports that full size
        // as read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // Stream byte n is n*7 truncated to a byte: bytes 0, 1, 2, 3 give 0, 7, 14,
                    // 21, and byte 37 gives 259, stored as 3.
                    data[offset + i] = (byte) (pcmBytes++ * 7);
                }
                return size;
            }
        });
        // Every media source reports a 500 ms duration and no preparation delay, so playback of
        // any readable file can complete.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @After
    public void tearDown() throws Exception {
        call("{\"methodId\":\"clear\"}");
        // Runs after every test and must report success.
        assertTrue(await("clear").getJSONObject("result").getBoolean("success"));
    }

    private void call(String json) {
        host.ntExtendFunc(json);
    }

    /** Lets fake time pass on the main looper (and for the PCM thread) while real time passes too. */
    private static void pump(long ms) throws InterruptedException {
        // Each 20 ms slice moves the looper's fake clock 20 ms and sleeps 5 ms real, so pump(1500)
        // advances 1500 fake ms over 75 slices, about 375 real ms.
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    private JSONObject await(String methodId) throws Exception {
        // Up to 400 rounds of pump(20), i.e. 8 s of fake time, before failing with the replies
        // still unclaimed.
        for (int i = 0; i < 400; i++) {
            synchronized (replies) {
                for (JSONObject reply : replies) {
                    if (methodId.equals(reply.optString("methodId"))) {
                        // Removing the match lets a later await for the same id find the next one;
                        // the return right after it ends the iteration.
                        replies.remove(reply);
                        return reply;
                    }
                }
            }
            pump(20);
        }
        throw new AssertionError("no " + methodId + " in " + replies);
    }

    private static JSONObject result(JSONObject reply) throws Exception {
        return reply.getJSONObject("result");
    }

    private static byte[] knownPcm(int length) {
        byte[] pcm = new byte[length];
        for (int i = 0; i < length; i++) {
            // Matches the microphone pattern only when a recording starts at stream byte 0, which
            // setUp's reset ensures for the first one.
            pcm[i] = (byte) (i * 7);
        }
        return pcm;
    }

    /** Checks the 16-bit mono header and returns the PCM that the file holds. */
    private static byte[] wavData(File wav, int sampleRate) throws Exception {
        byte[] file = Files.readAllBytes(wav.toPath());
        // WAV header fields are little-endian; the offsets assume the canonical 44-byte header
        // with the data chunk right after the format chunk.
        ByteBuffer header = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(file, 0, 4, StandardCharsets.US_ASCII));
        // The RIFF size excludes the 8 bytes of "RIFF" and the size field, e.g. 44 header bytes
        // plus 1000 PCM bytes give 1036.
        assertEquals(file.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(file, 8, 8, StandardCharsets.US_ASCII));
        // Offset 22 holds the channel count, so 1 means mono; offset 34 holds bits per sample.
        assertEquals(1, header.getShort(22));
        assertEquals(sampleRate, header.getInt(24));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(file, 36, 4, StandardCharsets.US_ASCII));
        // The data chunk size is everything after the 44-byte header, which is what gets returned.
        assertEquals(file.length - 44, header.getInt(40));
        return Arrays.copyOfRange(file, 44, file.length);
    }

    @Test
    public void settingsChannelAndErrors() throws Exception {
        // All values are strings: durations are seconds turned into milliseconds ("30" to 30000,
        // "0.5" to 500), and "1" sets flags, USE_FILEPICKER setting use_filePack.
        call("{\"methodId\":\"ngVoiceSetProp\",\"SERVER_PATH\":\"http://127.0.0.1:1/v\",\"MAX_DURATION\":\"30\","
                + "\"MIN_DURATION\":\"0.5\",\"RECORD_FORMAT\":\"1\",\"SAMPLING_RATE\":\"16000\",\"SUPPORT_MULTI_PLAY\":\"1\","
                + "\"USE_FILEPICKER\":\"1\",\"GAME_ID\":\"g1\",\"APP_ID\":\"a1\",\"LANGUAGE\":\"en\"}");
        assertTrue(result(await("ngVoiceSetProp")).getBoolean("success"));
        assertEquals("http://127.0.0.1:1/v", NgVoiceSettings.url);
        assertEquals(30000, NgVoiceSettings.maxDuration);
        assertEquals(500, NgVoiceSettings.minDuration);
        assertEquals(1, NgVoiceSettings.record_format);
        assertEquals(16000, NgVoiceSettings.sampling_rate);
        assertTrue(NgVoiceSettings.supportMultiPlay && NgVoiceSettings.use_filePack);
        assertEquals("g1/a1/en", NgVoiceSettings.game_id + "/" + NgVoiceSettings.app_id + "/" + NgVoiceSettings.lang);

        // SERVER_PATH set as a host string property is what ngVoiceInit copies into
        // NgVoiceSettings.url, along with the uid from the request.
        host.setPropStr("SERVER_PATH", "http://127.0.0.1:2/config");
        call("{\"methodId\":\"ngVoiceInit\",\"uid\":\"u7\"}");
        await("ngVoiceInit");
        assertEquals("http://127.0.0.1:2/config", NgVoiceSettings.url);
        assertEquals("u7", NgVoiceSettings.uid);

        // A non-numeric maxDuration fails with respCode 10000 and success false.
        call("{\"methodId\":\"ntRealTimeTranslate\",\"maxDuration\":\"ten\"}");
        JSONObject failed = await("ntRealTimeTranslate");
        assertEquals(10000, failed.getInt("respCode"));
        assertFalse(result(failed).getBoolean("success"));

        // A request for channel "other" gets no reply at all; 100 ms of pumping gives any reply
        // time to appear.
        call("{\"methodId\":\"hasPermissions\",\"channel\":\"other\"}");
        pump(100);
        assertTrue(replies.isEmpty());
    }

    @Test
    public void permissionsThroughTheKitOnBothTargetSdks() throws Exception {
        // Without RECORD_AUDIO granted the answer is false; it turns true once the shadow
        // application grants it.
        call("{\"methodId\":\"hasPermissions\"}");
        assertFalse(result(await("hasPermissions")).getBoolean("success"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        call("{\"methodId\":\"hasPermissions\"}");
        assertTrue(result(await("hasPermissions")).getBoolean("success"));

        // At the default target SDK both RECORD_AUDIO and BLUETOOTH_CONNECT are requested, and
        // success follows RECORD_AUDIO even with Bluetooth denied.
        call("{\"methodId\":\"requestPermissions\"}");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT),
                List.of(request.requestedPermissions));
        host.sdkOnRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(result(await("onRequestPermission")).getBoolean("success"));

        // With target SDK 33 only RECORD_AUDIO is requested, the answer comes under the id
        // onRequestPermissions, and a denial gives false.
        activity.getApplicationInfo().targetSdkVersion = 33;
        call("{\"methodId\":\"requestPermissions\"}");
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(request.requestedPermissions));
        host.sdkOnRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(result(await("onRequestPermissions")).getBoolean("success"));
    }

    @Test
    public void wavRecordingPlaybackAndCache() throws Exception {
        // recordFormat 1 yields a WAV file here, at the given 16000 Hz, with decibel callbacks
        // enabled.
        call("{\"methodId\":\"ntStartRecord\",\"voiceFileName\":\"rec.wav\",\"enableDecibelCallback\":\"1\","
                + "\"decibelCallbackInterval\":\"1\",\"recordFormat\":\"1\",\"samplingRate\":\"16000\"}");
        // 1500 fake ms passes, above the 1000 ms minDuration set in setUp.
        pump(1500);
        call("{\"methodId\":\"ntGetVoiceAmplitude\"}");
        assertTrue(await("ntGetVoiceAmplitude").getDouble("result") > 0);
        call("{\"methodId\":\"ntStopRecord\"}");
        JSONObject finished = result(await("onRecordFinish"));
        assertTrue(finished.getBoolean("success"));
        assertTrue(Integer.parseInt(result(await("decibelCallback")).getString("decibel")) > 0);
        double duration = finished.getDouble("duration");
        // Duration is in seconds; the window is wide because real time also passes while fake time
        // is pumped.
        assertTrue("duration " + duration, duration >= 1.4 && duration < 2.5);
        File wav = new File(finished.getString("voiceFilePath"));
        assertEquals(new File(folder.getRoot(), "rec.wav"), wav);
        byte[] data = wavData(wav, 16000);
        assertTrue(data.length > 0);
        // The data equals the pattern from byte 0, so nothing was dropped or reordered between the
        // microphone and the file.
        assertArrayEquals(knownPcm(data.length), data);

        // Playing the recorded file succeeds; a path that does not exist reports failure under the
        // same id.
        call("{\"methodId\":\"ntStartPlayback\",\"voiceFilePath\":\"" + wav + "\"}");
        JSONObject played = result(await("onPlaybackFinish"));
        assertTrue(played.getBoolean("success"));
        call("{\"methodId\":\"ntStartPlayback\",\"voiceFilePath\":\"/no/such.wav\"}");
        assertFalse(result(await("onPlaybackFinish")).getBoolean("success"));

        // 200 ms is under the 1000 ms minimum, so the take fails and its file is removed.
        call("{\"methodId\":\"ntStartRecord\",\"voiceFileName\":\"short.wav\",\"recordFormat\":\"1\"}");
        pump(200);
        call("{\"methodId\":\"ntStopRecord\"}");
        JSONObject tooShort = result(await("onRecordFinish"));
        assertFalse(tooShort.getBoolean("success"));
        assertFalse(new File(tooShort.getString("voiceFilePath")).exists());

        // A cancelled take leaves no file even though 1200 ms exceeds the minimum.
        call("{\"methodId\":\"ntStartRecord\",\"voiceFileName\":\"cancel.wav\",\"recordFormat\":\"1\"}");
        pump(1200);
        call("{\"methodId\":\"ntCancelRecord\"}");
        pump(300);
        assertFalse(new File(folder.getRoot(), "cancel.wav").exists());

        // A 0.3 s maximum makes the next take end by itself; no ntStopRecord is sent, and await's
        // pumping lets the time run out.
        call("{\"methodId\":\"ngVoiceSetProp\",\"MAX_DURATION\":\"0.3\",\"MIN_DURATION\":\"0\"}");
        call("{\"methodId\":\"ntStartRecord\",\"voiceFileName\":\"max.wav\",\"recordFormat\":\"1\"}");
        assertTrue(result(await("onRecordFinish")).getBoolean("success"));

        // rec.wav is dated 1000 ms after the epoch, far before the cutoff, while fresh.wav is 1 ms
        // after it, so only rec.wav is deleted.
        assertTrue(wav.setLastModified(1000L));
        File fresh = folder.newFile("fresh.wav");
        call("{\"methodId\":\"ntClearVoiceCache\",\"time\":" + (fresh.lastModified() - 1) + "}");
        assertFalse(wav.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void defaultFormRecordsAmrThroughMediaRecorder() throws Exception {
        // RECORD_FORMAT 0 with USE_AMRWB takes the AMR path; on it the decibel callback reports
        // "0".
        call("{\"methodId\":\"ngVoiceSetProp\",\"RECORD_FORMAT\":\"0\",\"USE_AMRWB\":\"1\",\"SAMPLING_RATE\":\"16000\"}");
        call("{\"methodId\":\"ntStartRecord\",\"enableDecibelCallback\":\"1\"}");
        pump(1200);
        assertEquals("0", result(await("decibelCallback")).getString("decibel"));
        call("{\"methodId\":\"ntStopRecord\"}");
        JSONObject finished = result(await("onRecordFinish"));
        assertTrue(finished.getBoolean("success"));
        // With no voiceFileName given, the module names the file itself inside local_path, with an
        // .amr ending.
        assertTrue(finished.getString("voiceFilePath").startsWith(folder.getRoot().getPath()));
        assertTrue(finished.getString("voiceFilePath").endsWith(".amr"));
    }

    @Test
    public void voiceServerUploadDownloadTranslateAndTextToVoice() throws Exception {
        VoiceServer server = new VoiceServer(0);
        server.start();
        try {
            call("{\"methodId\":\"ngVoiceInit\",\"url\":\"" + server.url() + "\",\"uid\":\"u1\"}");
            await("ngVoiceInit");
            File voice = folder.newFile("up.amr");
            // 300 known bytes stand as the voice file; the upload's key is what download and
            // translation use next.
            Files.write(voice.toPath(), knownPcm(300));
            call("{\"methodId\":\"ntUploadVoiceFile\",\"filePath\":\"" + voice + "\"}");
            String key = result(await("onUploadFinish")).getString("key");

            call("{\"methodId\":\"ntDownloadVoiceFile\",\"key\":\"" + key + "\",\"voiceFileName\":\"down.amr\"}");
            JSONObject downloaded = result(await("onDownloadFinish"));
            assertTrue(downloaded.getBoolean("success"));
            // The downloaded file must equal the uploaded bytes exactly.
            assertArrayEquals(knownPcm(300), Files.readAllBytes(new File(downloaded.getString("voiceFilePath")).toPath()));
            call("{\"methodId\":\"ntDownloadVoiceFile\",\"key\":\"nope\",\"voiceFileName\":\"x.amr\"}");
            // An unknown key gives errorCode 2.
            assertEquals(2, result(await("onDownloadFinish")).getInt("errorCode"));

            call("{\"methodId\":\"ntGetTranslation\",\"key\":\"" + key + "\"}");
            // The test server's translation names the uploaded size, here 300 bytes.
            assertEquals("voice of 300 bytes", result(await("onTranslateFinish")).getString("translatedText"));

            call("{\"methodId\":\"ngVoiceSetProp\",\"USE_FILEPICKER\":\"1\"}");
            // With USE_FILEPICKER on, upload goes to the given filepicker URL with a token; the
            // flag is turned off afterwards so later calls use the normal path.
            call("{\"methodId\":\"ntUploadVoiceFile\",\"filePath\":\"" + voice + "\",\"filepickerUrl\":\""
                    + server.filepickerUrl() + "\",\"filepickeToken\":\"tk\"}");
            assertTrue(result(await("onUploadFinish")).getBoolean("success"));
            call("{\"methodId\":\"ngVoiceSetProp\",\"USE_FILEPICKER\":\"0\"}");

            call("{\"methodId\":\"ntTextToVoice\",\"text\":\"hello voice\",\"voiceFileName\":\"tts.mp3\"}");
            JSONObject spoken = await("onTextToVoiceFinish");
            assertTrue(result(spoken).getBoolean("success"));
            // The text-to-voice file holds the text itself as UTF-8.
            assertEquals("hello voice", new String(Files.readAllBytes(new File(folder.getRoot(), "tts.mp3").toPath()), StandardCharsets.UTF_8));

            // This second server answers a POST with JSON pointing to /tts/0 on itself, then 404s
            // that GET, so text-to-voice obtains a URL it cannot download and reports errorCode
            // 12.
            HttpServer missing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            String missingUrl = "http://127.0.0.1:" + missing.getAddress().getPort();
            missing.createContext("/", exchange -> {
                byte[] body = ("{\"error_code\":0,\"data\":{\"url\":\"" + missingUrl + "/tts/0\"}}").getBytes(StandardCharsets.UTF_8);
                boolean post = "POST".equals(exchange.getRequestMethod());
                // A length of -1 sends the 404 with no response body.
                exchange.sendResponseHeaders(post ? 200 : 404, post ? body.length : -1);
                if (post) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            missing.start();
            try {
                call("{\"methodId\":\"ngVoiceSetProp\",\"SERVER_PATH\":\"" + missingUrl + "\"}");
                call("{\"methodId\":\"ntTextToVoice\",\"text\":\"lost voice\",\"voiceFileName\":\"lost.mp3\"}");
                assertEquals(12, result(await("onTextToVoiceFinish")).getInt("errorCode"));
            } finally {
                missing.stop(0);
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void speechEnginesAnswer() throws Exception {
        // The module's TextToSpeech is the latest instance; completing its init with SUCCESS and
        // scripting synthesize results lets both outcomes be tested.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        tts.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        call("{\"methodId\":\"textToSpeechAvailable\"}");
        assertTrue(result(await("textToSpeechAvailable")).getBoolean("success"));
        call("{\"methodId\":\"textToSpeech\",\"text\":\"good game\",\"needGenerateVoiceFile\":1}");
        File spoken = new File(result(await("textToSpeech")).getString("voiceFile"));
        assertTrue(new String(Files.readAllBytes(spoken.toPath()), StandardCharsets.UTF_8).contains("good game"));
        // A scripted ERROR makes textToSpeech answer with an empty voiceFile.
        tts.simulateSynthesizeToFileResult(TextToSpeech.ERROR);
        call("{\"methodId\":\"textToSpeech\",\"text\":\"lost\",\"needGenerateVoiceFile\":1}");
        assertEquals("", result(await("textToSpeech")).getString("voiceFile"));

        Intent recognize = new Intent("android.speech.action.RECOGNIZE_SPEECH");
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new android.content.pm.ActivityInfo();
        recognizer.activityInfo.packageName = "speech";
        recognizer.activityInfo.name = "Recognizer";
        // Registering an activity for RECOGNIZE_SPEECH makes a recognizer resolvable, so
        // speechToTextAvailable answers true.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(recognize, recognizer);
        call("{\"methodId\":\"speechToTextAvailable\"}");
        assertTrue(result(await("speechToTextAvailable")).getBoolean("success"));
        call("{\"methodId\":\"setSpeechToTextLanguage\",\"lan\":\"fr-FR\"}");
        call("{\"methodId\":\"speechToText\"}");
        // Pumping lets work posted to the main looper run before the latest recognizer is looked
        // up.
        pump(20);
        SpeechRecognizer speech = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The language chosen earlier must be in the recognizer intent's language extra.
        assertEquals("fr-FR", shadowOf(speech).getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
        Bundle results = new Bundle();
        results.putStringArrayList("results_recognition", new ArrayList<>(List.of("bonjour")));
        shadowOf(speech).triggerOnResults(results);
        // texts is a JSON array rendered as a string.
        assertEquals("[\"bonjour\"]", result(await("speechToText")).getString("texts"));
        // A session that the recognizer ends in an error answers with no texts.
        call("{\"methodId\":\"speechToText\"}");
        pump(20);
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("[]", result(await("speechToText")).getString("texts"));
    }

    @Test
    public void realTimeTranslationStreamsToTheSocialMesh() throws Exception {
        int port;
        // Opening and closing a socket on port 0 yields a free port to give the mesh server.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        SocialMeshServer mesh = new SocialMeshServer(port);
        mesh.start();
        try {
            call("{\"methodId\":\"ngVoiceSetProp\",\"WS_ADDRESS_URL\":\"ws://127.0.0.1:" + port + "/mesh\",\"GAME_ID\":\"g\",\"APP_ID\":\"a\"}");
            String path = new File(folder.getRoot(), "live.wav").getPath();
            // Replies from background threads can land after one clear, so it repeats, up to 50
            // times, until the list stays empty.
            for (int i = 0; i < 50 && !replies.isEmpty(); i++) {
                replies.clear();
            }
            call("{\"methodId\":\"ntRealTimeTranslate\",\"voiceFileName\":\"" + path + "\",\"token\":\"t1\"}");
            // The first partial translation arrives while audio is still streaming and begins with
            // "heard ".
            assertTrue(result(await("onRealTimeTranslate")).getString("translatedText").startsWith("heard "));
            call("{\"methodId\":\"ntStopRealTimeTranslate\"}");
            JSONObject finished = result(await("onRealTimeTranslateFinish"));
            // The finish reply names the file and errorCode 0, and the file is a 16000 Hz WAV of
            // the known pattern.
            assertEquals(path, finished.getString("voiceFilePath"));
            assertEquals(0, finished.getInt("errorCode"));
            byte[] data = wavData(new File(path), 16000);
            assertArrayEquals(knownPcm(data.length), data);
            JSONObject last;
            // Partial results are read until one has isEnd set; its text counts every byte sent,
            // which equals the WAV data length.
            do {
                last = result(await("onRealTimeTranslate"));
            } while (!last.getBoolean("isEnd"));
            assertEquals("heard " + data.length + " bytes in all", last.getString("translatedText"));

            // A second take closes the first one's socket; the disconnect closes the second's.
            call("{\"methodId\":\"ntRealTimeTranslate\",\"voiceFileName\":\"" + path + "\",\"token\":\"t2\"}");
            await("onDisconnectWebSocket");
            await("onRealTimeTranslate");
            call("{\"methodId\":\"ntStopRealTimeTranslate\"}");
            await("onRealTimeTranslateFinish");
            call("{\"methodId\":\"ntDisconnectWebSocket\"}");
            await("onDisconnectWebSocket");
            // Connections close asynchronously on the server, so this waits up to about 2 s for
            // them to go.
            for (int i = 0; i < 100 && !mesh.getConnections().isEmpty(); i++) {
                Thread.sleep(20);
            }
            assertTrue(mesh.getConnections().isEmpty());
        } finally {
            mesh.stop();
        }
    }
}
