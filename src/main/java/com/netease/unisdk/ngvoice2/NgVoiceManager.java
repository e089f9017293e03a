/*
 * Runs the game's voice features from one shared instance. These cover recording to AMR or WAV,
 * uploading, downloading and fetching text for voices through NgVoiceHttpHelper, and playing
 * several files at once. They also cover Android's text-to-speech and speech recognition, and
 * streaming the microphone to AudioSendToSocialMesh for live translation. Network calls and file
 * waits run on TaskExecutor and report through NgVoiceCallback, often from that worker thread,
 * while timers and timed stops are posted to the main looper. Recorder, player and translate state
 * is guarded by the instance lock, and callbacks from replaced recorders, players or takes are
 * ignored by comparing identities. setCallback must be called first, since every result goes to
 * mCallback and it creates the speech engine.
 */
package com.netease.unisdk.ngvoice2;

import android.app.Activity;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.Pair;

import com.netease.unisdk.ngvoice2.log.L;
import com.netease.unisdk.ngvoice2.recorder.PcmRecordThread;
import com.netease.unisdk.ngvoice2.speech.Speech2TextManager;
import com.netease.unisdk.ngvoice2.speech.Text2SpeechServerManager;
import com.netease.unisdk.ngvoice2.task.TaskExecutor;
import com.netease.unisdk.ngvoice2.utils.AudioRecordConfig;
import com.netease.unisdk.ngvoice2.utils.FileUtil;
import com.netease.unisdk.ngvoice2.utils.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The voice module: recording (AMR through MediaRecorder or 16-bit PCM WAV through
 * recorder.WavRecorder), playback, the voice server, Android's speech engines and real-time
 * translation over the social-mesh WebSocket. Results go to the NgVoiceCallback.
 */
public class NgVoiceManager {
    private static final String TAG = "NGV#NgVoiceManager";
    /** The recorder or player could not start, or another recording is running. */
    public static final int ERR_START = 1;
    /** The recording was shorter than NgVoiceSettings.minDuration. */
    public static final int ERR_TOO_SHORT = 2;
    /** The file named in the call does not exist. */
    public static final int ERR_NO_FILE = 3;
    /** The server could not be reached or refused the request. */
    public static final int ERR_SERVER = 12;
    /**
     * 5 MiB (5 × 1024 × 1024 bytes) of free space, passed to StorageUtil.getFileDir when no
     * local_path is set.
     */
    private static final long MIN_FREE_BYTES = 5242880L;
    /**
     * Translation PCM is captured at 16 kHz, mono and 16-bit, which is 32000 bytes per second of
     * speech.
     */
    private static final int TRANSLATE_SAMPLE_RATE = 16000;
    /**
     * How long finishRecord's worker waits for a WAV header before it judges the file anyway.
     */
    private static final long WAV_FINISH_TIMEOUT_MS = 3000;

    /**
     * Created by the first getInstance call and dropped by clear.
     */
    private static NgVoiceManager sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final NgVoiceHttpHelper mHttpHelper = new NgVoiceHttpHelper();
    private NgVoiceCallback mCallback;

    private MediaRecorder mMediaRecorder;
    private com.netease.unisdk.ngvoice2.recorder.WavRecorder mWavRecorder;
    private String mRecordPath;
    private long mRecordStart;
    /**
     * volatile because the WAV recorder's volume callback writes it and ntGetVoiceAmplitude reads
     * it on another thread.
     */
    private volatile int mLastVolume;
    private Runnable mDecibelTask;
    /**
     * Set only when startSco actually turned SCO on, so stopSco undoes only what this instance
     * started.
     */
    private boolean mUsingSco = false;

    /**
     * One player per file path. A path appears at most once, because starting it again stops the
     * old player first.
     */
    private final Map<String, MediaPlayer> mPlayers = new HashMap<>();

    private BroadcastReceiver mBluetoothReceiver;
    /**
     * Written by the broadcast receiver and read when recording or translation starts.
     */
    private volatile boolean mBluetoothConnected = false;

    private TextToSpeech mTextToSpeech;
    /**
     * Stays false until the engine's asynchronous init reports success, so textToSpeechAvailable
     * is false for a short time after setCallback.
     */
    private volatile boolean mTextToSpeechReady = false;
    private final Map<String, Pair<TextToSpeechCallback, String>> mUtterances = new HashMap<>();
    /**
     * Raised under the mUtterances lock to give the ids ngvoice_1, ngvoice_2 and so on.
     */
    private int mUtteranceCount = 0;

    private AudioSendToSocialMesh mSocialMesh;
    private PcmRecordThread mTranslateThread;
    /**
     * Set before the PCM thread is stopped, so its onRecordFinish can report whether the stop came
     * from the time limit.
     */
    private volatile boolean mTranslateTimedOut = false;

    private NgVoiceManager(Context context) {
        mContext = context;
    }

    /**
     * The context from the first call is kept for the instance's whole life; contexts passed later
     * are ignored until clear.
     */
    public static synchronized NgVoiceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NgVoiceManager(context);
        }
        return sInstance;
    }

    /** Stops everything that runs and drops the instance. */
    public static synchronized void clear() {
        // sInstance is dropped first, so a getInstance call during or after teardown builds a
        // fresh manager instead of returning this one.
        NgVoiceManager manager = sInstance;
        sInstance = null;
        if (manager == null) {
            return;
        }
        manager.ntCancelRecord();
        // Iterates over a copy of the keys, because ntStopPlayback removes entries from the map.
        for (String path : new ArrayList<>(manager.mPlayers.keySet())) {
            manager.ntStopPlayback(path);
        }
        // With timedOut false, a running translation ends as an ordinary stop.
        manager.stopTranslate(false);
        manager.ntDisconnectWebSocket();
        if (manager.mTextToSpeech != null) {
            manager.mTextToSpeech.shutdown();
        }
        if (manager.mBluetoothReceiver != null) {
            manager.mContext.unregisterReceiver(manager.mBluetoothReceiver);
        }
    }

    public void setCallback(NgVoiceCallback callback) {
        mCallback = callback;
        // The engine is created only once; later calls only swap the callback. textToSpeech relies
        // on this having run.
        if (mTextToSpeech == null) {
            mTextToSpeech = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    mTextToSpeechReady = status == TextToSpeech.SUCCESS;
                }
            });
            mTextToSpeech.setOnUtteranceProgressListener(new UtteranceListener());
        }
    }

    /** Whether every permission of the comma-separated list is granted. */
    public boolean hasPermissions(String permissions) {
        for (String permission : permissions.split(",")) {
            // Each name is trimmed, so "a, b" checks a and b. The first denied permission ends the
            // loop with false.
            if (mContext.checkPermission(permission.trim(), Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Follows the Bluetooth headset's connection; while one is connected its microphone is used. */
    public synchronized void initBluetoothMonitor(Context context) {
        // The receiver is registered at most once; a second call keeps the existing one.
        if (mBluetoothReceiver != null) {
            return;
        }
        mBluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // A missing extra counts as disconnected, so only an explicit STATE_CONNECTED sets
                // the flag.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                mBluetoothConnected = state == BluetoothProfile.STATE_CONNECTED;
                L.d(TAG, "bluetooth headset connected: " + mBluetoothConnected);
            }
        };
        mContext.registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
    }

    /** Nothing here starts an activity for a result. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void startSco(boolean banBluetooth) {
        // banBluetooth forces the device microphone even while a headset is connected.
        if (mBluetoothConnected && !banBluetooth) {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            mUsingSco = true;
        }
    }

    private void stopSco() {
        if (mUsingSco) {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            mUsingSco = false;
        }
    }

    private File voiceDir() {
        // An explicit local_path takes priority. Otherwise StorageUtil picks the directory, and
        // null means none was found.
        if (!TextUtils.isEmpty(NgVoiceSettings.local_path)) {
            return new File(NgVoiceSettings.local_path);
        }
        return StorageUtil.getFileDir(mContext, MIN_FREE_BYTES);
    }

    /** A new file: name as given when absolute, else in the voice directory (a time stamp when empty). */
    private File voiceFile(String name, String extension) throws IOException {
        // For example, "/sdcard/v/a.amr" is created as given, "a.amr" is created inside voiceDir,
        // and null or "" becomes the current millis plus the extension, such as <millis>.wav.
        if (!TextUtils.isEmpty(name) && new File(name).isAbsolute()) {
            File file = new File(name);
            return FileUtil.createFile(file.getParentFile(), file.getName());
        }
        File dir = voiceDir();
        if (dir == null) {
            // Callers turn this exception into their own failure result, such as ERR_START.
            throw new IOException("no room for voice files");
        }
        return FileUtil.createFile(dir, TextUtils.isEmpty(name) ? System.currentTimeMillis() + extension : name);
    }

    private float recordSeconds() {
        // elapsedRealtime does not follow wall-clock changes. For example, a start of 10000 and a
        // current value of 12500 give 2.5 s.
        return (SystemClock.elapsedRealtime() - mRecordStart) / 1000f;
    }

    /** Records in NgVoiceSettings' format. */
    public void ntStartRecord(String voiceFileName, int enableDecibel, int interval, boolean banBluetooth) {
        ntStartRecord(voiceFileName, enableDecibel, interval, NgVoiceSettings.record_format, NgVoiceSettings.use_AMRWB,
                NgVoiceSettings.bit_rate, NgVoiceSettings.sampling_rate, banBluetooth);
    }

    /**
     * Format 0 records AMR (AMR-WB when useAmrwb is 1) through MediaRecorder, format 1 16-bit PCM
     * WAV. With enableDecibel 1 the volume is reported every interval seconds; recording stops by
     * itself after NgVoiceSettings.maxDuration.
     */
    public synchronized void ntStartRecord(String voiceFileName, int enableDecibel, int interval, int recordFormat,
                                           int useAmrwb, int bitRate, int samplingRate, boolean banBluetooth) {
        // Only one recording runs at a time. A second call fails at once on the caller's thread
        // and leaves the first one running.
        if (mMediaRecorder != null || mWavRecorder != null) {
            mCallback.onRecordFinish(false, voiceFileName, 0, ERR_START, "already recording");
            return;
        }
        // Starts as the given name, so a failure inside voiceFile still has a path to report.
        String path = voiceFileName;
        try {
            path = voiceFile(voiceFileName, recordFormat == 1 ? ".wav" : ".amr").getAbsolutePath();
            // Started before the recorder is created; releaseRecorders undoes it on failure or
            // stop.
            startSco(banBluetooth);
            // Set before the recorder starts, so recordSeconds and the volume reports count from
            // this point.
            mRecordStart = SystemClock.elapsedRealtime();
            mRecordPath = path;
            mLastVolume = 0;
            if (recordFormat == 1) {
                startWav(path, enableDecibel, interval, samplingRate);
            } else {
                startAmr(path, enableDecibel, interval, useAmrwb, bitRate, samplingRate);
            }
        } catch (Throwable e) {
            L.e(TAG, "start record failed: " + e);
            // Releases whatever recorder was created and stops SCO, so a later ntStartRecord is
            // not refused as already recording.
            releaseRecorders();
            if (path != null) {
                // Removes the file that voiceFile created, so a failed start leaves no empty file
                // behind.
                new File(path).delete();
            }
            mCallback.onRecordFinish(false, path, 0, ERR_START, String.valueOf(e.getMessage()));
        }
    }

    private void startWav(final String path, int enableDecibel, int interval, int samplingRate) throws Throwable {
        final com.netease.unisdk.ngvoice2.recorder.WavRecorder recorder = new com.netease.unisdk.ngvoice2.recorder.WavRecorder(
                new AudioRecordConfig(MediaRecorder.AudioSource.MIC, samplingRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        mWavRecorder = recorder;
        // interval is given in seconds and passed on in milliseconds; for example, 1 becomes 1000.
        boolean started = recorder.startRecording(path, enableDecibel, interval * 1000, NgVoiceSettings.maxDuration,
                new com.netease.unisdk.ngvoice2.recorder.WavRecorder.RecordVolumeCallback() {
                    @Override
                    public void onRecordVolume(int volume) {
                        mLastVolume = volume;
                        mCallback.onRecordVolumeData(String.valueOf(volume), (int) recordSeconds());
                    }

                    @Override
                    public void onTimeOut(float recordTime) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A timeout from a recorder that has since been stopped and
                                // replaced must not end the newer recording.
                                if (mWavRecorder == recorder) {
                                    finishRecord(false);
                                }
                            }
                        });
                    }
                });
        // Throwing here sends the failure to ntStartRecord's catch, which cleans up and reports
        // ERR_START.
        if (!started || !recorder.isRecording()) {
            throw new IOException("wav recorder did not start");
        }
    }

    private void startAmr(String path, int enableDecibel, int interval, int useAmrwb, int bitRate, int samplingRate) throws IOException {
        MediaRecorder recorder = new MediaRecorder();
        mMediaRecorder = recorder;
        // MediaRecorder needs this order: source, output format, encoder, then its settings and
        // file, then prepare and start. Calling them out of order throws IllegalStateException.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(useAmrwb == 1 ? MediaRecorder.OutputFormat.AMR_WB : MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(useAmrwb == 1 ? MediaRecorder.AudioEncoder.AMR_WB : MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setAudioEncodingBitRate(bitRate);
        recorder.setAudioSamplingRate(samplingRate);
        recorder.setOutputFile(path);
        // With maxDuration at 0 or less, no limit is set and recording runs until it is stopped.
        if (NgVoiceSettings.maxDuration > 0) {
            recorder.setMaxDuration(NgVoiceSettings.maxDuration);
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        // finishRecord is synchronized and returns early when nothing is
                        // recording, so a race with a manual stop still reports only once.
                        finishRecord(false);
                    }
                }
            });
        }
        recorder.prepare();
        recorder.start();
        if (enableDecibel == 1) {
            final long period = interval * 1000L;
            mDecibelTask = new Runnable() {
                @Override
                public void run() {
                    int amplitude = ntGetVoiceAmplitudeOf(mMediaRecorder);
                    // The decibel value is 20·log10 of the peak amplitude: 1000 gives 60 and 32767
                    // gives 90. An amplitude of 0 gives 0 instead of negative infinity.
                    int decibel = amplitude > 0 ? (int) (20 * Math.log10(amplitude)) : 0;
                    mCallback.onRecordVolumeData(String.valueOf(decibel), (int) recordSeconds());
                    // The task re-posts itself, so it runs every period until finishRecord removes
                    // it.
                    mMainHandler.postDelayed(this, period);
                }
            };
            mMainHandler.postDelayed(mDecibelTask, period);
        }
    }

    private static int ntGetVoiceAmplitudeOf(MediaRecorder recorder) {
        try {
            // getMaxAmplitude throws in some recorder states, such as after release; that case
            // counts as silence.
            return recorder == null ? 0 : recorder.getMaxAmplitude();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public void ntStopRecord() {
        finishRecord(false);
    }

    /** Stops recording and deletes the file; nothing is reported. */
    public void ntCancelRecord() {
        finishRecord(true);
    }

    /**
     * Stops the running recording. A WAV file is complete only once the PCM thread has written its
     * header, so that is awaited off this thread before the file is judged and reported.
     */
    private synchronized void finishRecord(final boolean cancel) {
        if (mMediaRecorder == null && mWavRecorder == null) {
            return;
        }
        // Captured before the fields are cleared, because the worker below runs after
        // releaseRecorders.
        final String path = mRecordPath;
        // The length is measured when stop is called, not when the file is complete.
        final float seconds = recordSeconds();
        boolean stopped = true;
        if (mDecibelTask != null) {
            mMainHandler.removeCallbacks(mDecibelTask);
            mDecibelTask = null;
        }
        if (mMediaRecorder != null) {
            try {
                // stop throws when no valid audio was recorded, for example when it is called
                // right after start. The file is then treated as failed.
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                stopped = false;
            }
        }
        final com.netease.unisdk.ngvoice2.recorder.WavRecorder wav = mWavRecorder;
        if (wav != null) {
            wav.stopRecording();
        }
        // Clears both recorders and stops SCO under the lock, so a new ntStartRecord can begin
        // while the worker still judges this file.
        releaseRecorders();
        final boolean recorded = stopped;
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                if (wav != null) {
                    // Only WAV needs this wait; an AMR file is complete once MediaRecorder.stop
                    // returns.
                    awaitWavHeader(path);
                }
                File file = new File(path);
                // A cancel deletes the file and sends no callback.
                if (cancel) {
                    file.delete();
                } else if (!recorded) {
                    file.delete();
                    mCallback.onRecordFinish(false, path, seconds, ERR_START, "recorder failed");
                } else if (seconds * 1000 < NgVoiceSettings.minDuration) {
                    file.delete();
                    mCallback.onRecordFinish(false, path, seconds, ERR_TOO_SHORT, "record too short");
                } else {
                    mCallback.onRecordFinish(true, path, seconds, 0, "");
                }
            }
        });
    }

    private void releaseRecorders() {
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        mWavRecorder = null;
        stopSco();
    }

    /** Waits until the WAV file starts with its RIFF header, which is written last. */
    private static void awaitWavHeader(String path) {
        long deadline = System.currentTimeMillis() + WAV_FINISH_TIMEOUT_MS;
        byte[] riff = new byte[4];
        // Polls every 10 ms for at most WAV_FINISH_TIMEOUT_MS. On timeout, the file is judged as
        // it stands.
        while (System.currentTimeMillis() < deadline) {
            try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
                if (file.read(riff) == 4 && "RIFF".equals(new String(riff, "US-ASCII"))) {
                    return;
                }
            } catch (IOException ignored) {
                // A file that cannot be opened will not become valid by waiting, so the method
                // returns at once.
                return;
            }
            SystemClock.sleep(10);
        }
    }

    /** The current volume: MediaRecorder's amplitude, or the last decibel level of a WAV recording. */
    public float ntGetVoiceAmplitude() {
        MediaRecorder recorder = mMediaRecorder;
        return recorder != null ? ntGetVoiceAmplitudeOf(recorder) : mLastVolume;
    }

    /** Uploads to the voice server, or to the filepicker when NgVoiceSettings.use_filePack is on. */
    public void ntUploadVoiceFile(final String path, final String filepickerUrl, final String filepickerToken,
                                  final String fpFileUrl, final String fpFileFormat) {
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                // Checked on the worker thread. A missing file reports ERR_NO_FILE, with the path
                // as value and an empty key.
                if (!file.isFile()) {
                    mCallback.onUploadFinish(false, ERR_NO_FILE, path, "");
                    return;
                }
                String key;
                try {
                    // Reads the whole file into memory as the request body.
                    byte[] voice = Files.readAllBytes(file.toPath());
                    key = NgVoiceSettings.use_filePack
                            ? mHttpHelper.uploadToFilePicker(filepickerUrl, filepickerToken, fpFileFormat, voice)
                            : mHttpHelper.uploadVoice(voice);
                } catch (IOException e) {
                    // A read failure is reported the same way as a server failure, as ERR_SERVER.
                    key = null;
                }
                if (key == null) {
                    mCallback.onUploadFinish(false, ERR_SERVER, path, "");
                } else {
                    mCallback.onUploadFinish(true, 0, path, key);
                }
            }
        });
    }

    /** Downloads the voice of key to voiceFileName; on failure the status text goes in localPath. */
    public void ntDownloadVoiceFile(final String key, final String voiceFileName) {
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                NgVoiceHttpHelper.Response response = mHttpHelper.downloadVoice(key);
                // null means no HTTP answer came back at all, for example on a timeout or a lost
                // connection.
                if (response == null) {
                    mCallback.onDownloadFinish(false, ERR_SERVER, key, "network error");
                    return;
                }
                if (response.code != HttpURLConnection.HTTP_OK) {
                    // For example, status 404 is reported as errCode 404 with "404" in localPath.
                    mCallback.onDownloadFinish(false, response.code, key, String.valueOf(response.code));
                    return;
                }
                try {
                    // An empty name gets a <millis>.voice file in the voice directory.
                    File file = voiceFile(voiceFileName, ".voice");
                    try (OutputStream out = new FileOutputStream(file)) {
                        out.write(response.body);
                    }
                    mCallback.onDownloadFinish(true, 0, key, file.getAbsolutePath());
                } catch (IOException e) {
                    mCallback.onDownloadFinish(false, ERR_NO_FILE, key, String.valueOf(e.getMessage()));
                }
            }
        });
    }

    public void ntGetTranslation(final String key) {
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                // text is null when the server has no text or the request failed, so the callback
                // must accept null.
                mCallback.onTranslateFinish(key, mHttpHelper.getTranslation(key));
            }
        });
    }

    /** Plays a voice file; unless NgVoiceSettings.supportMultiPlay, the other players stop first. */
    public synchronized void ntStartPlayback(final String localPath, int seekTo) {
        for (String path : new ArrayList<>(mPlayers.keySet())) {
            // With supportMultiPlay, only the same path is restarted from scratch and other files
            // keep playing. Without it, every player stops.
            if (!NgVoiceSettings.supportMultiPlay || path.equals(localPath)) {
                ntStopPlayback(path);
            }
        }
        if (TextUtils.isEmpty(localPath) || !new File(localPath).isFile()) {
            mCallback.onPlaybackFinish(false, localPath, ERR_NO_FILE);
            return;
        }
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(localPath);
            player.prepare();
            // seekTo is in milliseconds; 0 or less starts from the beginning.
            if (seekTo > 0) {
                player.seekTo(seekTo);
            }
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Only the player still registered for this path reports, so a replaced or
                    // stopped player finishes without a callback.
                    if (removePlayer(localPath, player)) {
                        mCallback.onPlaybackFinish(true, localPath, 0);
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (removePlayer(localPath, player)) {
                        mCallback.onPlaybackFinish(false, localPath, what);
                    }
                    // Returning true marks the error as handled, which keeps MediaPlayer from also
                    // calling onCompletion.
                    return true;
                }
            });
            player.start();
            // Registered only after start succeeds; on failure, the catch releases the player and
            // reports ERR_START.
            mPlayers.put(localPath, player);
        } catch (IOException | RuntimeException e) {
            player.release();
            mCallback.onPlaybackFinish(false, localPath, ERR_START);
        }
    }

    private synchronized boolean removePlayer(String localPath, MediaPlayer player) {
        // An identity check, not equals: a newer player for the same path must not be removed by
        // the older player's callback.
        if (mPlayers.get(localPath) != player) {
            return false;
        }
        mPlayers.remove(localPath);
        player.release();
        return true;
    }

    public synchronized void ntStopPlayback(String localPath) {
        // Removed before stopping, so the completion and error listeners find no match and report
        // nothing for a manual stop.
        MediaPlayer player = mPlayers.remove(localPath);
        if (player != null) {
            player.stop();
            player.release();
        }
    }

    public synchronized void ntPausePlayback(String localPath) {
        MediaPlayer player = mPlayers.get(localPath);
        // Pausing an already paused player is skipped, and resume likewise skips a player that is
        // playing.
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public synchronized void ntResumePlayback(String localPath) {
        MediaPlayer player = mPlayers.get(localPath);
        if (player != null && !player.isPlaying()) {
            player.start();
        }
    }

    public synchronized void ntSetVolume(String localPath, float volume) {
        MediaPlayer player = mPlayers.get(localPath);
        if (player != null) {
            // The same volume goes to the left and right channels; MediaPlayer takes values from
            // 0.0 to 1.0.
            player.setVolume(volume, volume);
        }
    }

    public synchronized void ntSeekTo(String localPath, int seekTo) {
        MediaPlayer player = mPlayers.get(localPath);
        if (player != null) {
            player.seekTo(seekTo);
        }
    }

    /** Deletes the voice directory's files last modified before time (epoch milliseconds). */
    public void ntClearVoiceCache(long time) {
        File dir = voiceDir();
        // With no directory, or one that cannot be listed, nothing is deleted.
        File[] files = dir == null ? null : dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            // Only plain files at the top level are deleted, and subdirectories are left alone.
            // For example, time = now − 86400000 deletes files not modified in the last day.
            if (file.isFile() && file.lastModified() < time) {
                file.delete();
            }
        }
    }

    public boolean textToSpeechAvailable() {
        return mTextToSpeechReady;
    }

    /** Speaks text, or with needVoiceFile writes it to a voice file; the callback gets that file or "". */
    public void textToSpeech(String text, boolean needVoiceFile, final TextToSpeechCallback callback) {
        File file = null;
        if (needVoiceFile) {
            try {
                // The file is named <millis>.wav in the voice directory; if it cannot be created,
                // "" is reported right away.
                file = voiceFile(null, ".wav");
            } catch (IOException e) {
                L.e(TAG, "textToSpeech: " + e);
                callback.onResult("");
                return;
            }
        }
        String utteranceId;
        synchronized (mUtterances) {
            // The entry is registered before speak or synthesizeToFile is called, so even a fast
            // onDone finds it.
            utteranceId = "ngvoice_" + (++mUtteranceCount);
            mUtterances.put(utteranceId, Pair.create(callback, file == null ? "" : file.getAbsolutePath()));
        }
        if (file != null) {
            // mTextToSpeech exists only after setCallback has run.
            mTextToSpeech.synthesizeToFile(text, null, file, utteranceId);
        } else {
            // QUEUE_FLUSH drops any utterance that is still queued or speaking.
            mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
        }
    }

    private class UtteranceListener extends UtteranceProgressListener {
        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
            finish(utteranceId, true);
        }

        /** A failed synthesis wrote no voice file: the callback gets "". */
        @Override
        public void onError(String utteranceId) {
            finish(utteranceId, false);
        }

        private void finish(String utteranceId, boolean done) {
            Pair<TextToSpeechCallback, String> result;
            // The engine calls this listener on its own thread, hence the lock. remove makes each
            // utterance's callback fire at most once.
            synchronized (mUtterances) {
                result = mUtterances.remove(utteranceId);
            }
            if (result != null) {
                result.first.onResult(done ? result.second : "");
            }
        }
    }

    public boolean speechToTextAvailable() {
        return Speech2TextManager.available(mContext);
    }

    public void speechToText(final SpeechToTextCallback callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // mContext must be an Activity, or this cast throws on the main thread.
                new Speech2TextManager((Activity) mContext, callback).startListening();
            }
        });
    }

    public void setSpeechToTextLanguage(String language) {
        // The value is static, so it applies to every later speechToText call.
        Speech2TextManager.EXTRA_LANGUAGE = language;
    }

    public void textToSpeechServer(String text, String language, String voiceFileName, TextToSpeechServerCallback callback) {
        Text2SpeechServerManager.getInstance().sendTextToServer(mContext, text, language, voiceFileName, callback);
    }

    /**
     * Streams the microphone to the social-mesh WebSocket and saves what it streamed as a WAV file
     * at voiceFileName, until ntRealTimeTranslateStop or maxDuration seconds (0: the settings').
     */
    public synchronized void ntRealTimeTranslate(final AudioSendToSocialMesh.AudioSendCallback callback, final String token,
                                                 final String gameId, final String appId, String voiceFileName,
                                                 int maxDuration, final boolean banBluetooth) {
        // Only one translation runs at a time; a second call fails at once.
        if (mTranslateThread != null) {
            callback.onVoiceFinish(voiceFileName, false, ERR_START, "already translating");
            return;
        }
        final String path;
        try {
            path = voiceFile(voiceFileName, ".wav").getAbsolutePath();
        } catch (IOException e) {
            callback.onVoiceFinish(voiceFileName, false, ERR_START, String.valueOf(e.getMessage()));
            return;
        }
        // maxDuration is in seconds and the settings' value in milliseconds: 30 becomes 30000, 0
        // takes NgVoiceSettings.maxDuration, and a result of 0 means no limit.
        final long maxMs = maxDuration > 0 ? maxDuration * 1000L : NgVoiceSettings.maxDuration;
        final AudioSendToSocialMesh mesh = new AudioSendToSocialMesh(callback);
        final PcmRecordThread thread = new PcmRecordThread(TRANSLATE_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Claimed before the background connect, so a concurrent call is refused and a stop during
        // the connect can cancel this take.
        mTranslateThread = thread;
        mTranslateTimedOut = false;
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                // connect blocks for up to ten seconds, which is why it runs on the worker.
                if (!mesh.connect(NgVoiceSettings.social_mesh_url, token, gameId, appId)) {
                    clearTranslate(thread);
                    callback.onVoiceFinish(path, false, ERR_SERVER, "cannot connect");
                    return;
                }
                synchronized (NgVoiceManager.this) {
                    // A stop or a newer take during the connect has cleared or replaced the
                    // thread. This socket is then closed and nothing is reported.
                    if (mTranslateThread != thread) {
                        mesh.disconnect();
                        return;
                    }
                    // The earlier take's socket is closed when this one replaces it.
                    ntDisconnectWebSocket();
                    mSocialMesh = mesh;
                    startSco(banBluetooth);
                }
                // Receives every chunk that is also streamed; finish completes the file.
                final WavRecorder wav = new WavRecorder(TRANSLATE_SAMPLE_RATE, path);
                wav.start();
                final long start = SystemClock.elapsedRealtime();
                boolean started = thread.startRecord(new PcmRecordThread.RecordCallback() {
                    @Override
                    public void onReceivePcmData(byte[] buffer, int length) {
                        // Trimmed to length, so the file and the socket get exactly the bytes read
                        // and not the rest of the thread's buffer.
                        byte[] pcm = Arrays.copyOf(buffer, length);
                        wav.onReceiveData(pcm);
                        mesh.sendAudio(pcm);
                        // Once past the limit, every chunk posts a stop. After the first stop,
                        // stopTranslate finds no thread and returns.
                        if (maxMs > 0 && SystemClock.elapsedRealtime() - start >= maxMs) {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // timedOut true reaches onVoiceFinish as isTimeOut.
                                    stopTranslate(true);
                                }
                            });
                        }
                    }

                    @Override
                    public void onRecordFinish() {
                        wav.finish();
                        // The socket stays open after the end marker so the final text can still
                        // arrive. It is closed by ntDisconnectWebSocket or by the next take.
                        mesh.sendEnd();
                        callback.onVoiceFinish(path, mTranslateTimedOut, 0, "");
                    }
                });
                // The WAV file is still finished and the take cleared, so a new call is allowed
                // afterwards.
                if (!started) {
                    wav.finish();
                    clearTranslate(thread);
                    callback.onVoiceFinish(path, false, ERR_START, "recorder failed");
                }
            }
        });
    }

    private synchronized void clearTranslate(PcmRecordThread thread) {
        // A stale take's cleanup must not clear a newer take's thread or stop its SCO.
        if (mTranslateThread == thread) {
            mTranslateThread = null;
            stopSco();
        }
    }

    public void ntRealTimeTranslateStop(AudioSendToSocialMesh.AudioSendCallback callback) {
        // The result arrives through the callback given to ntRealTimeTranslate, via the PCM
        // thread's onRecordFinish.
        stopTranslate(false);
    }

    private synchronized void stopTranslate(boolean timedOut) {
        PcmRecordThread thread = mTranslateThread;
        if (thread == null) {
            return;
        }
        // Set before stopRecord, so onRecordFinish reads the right value.
        mTranslateTimedOut = timedOut;
        thread.stopRecord();
        clearTranslate(thread);
    }

    public synchronized void ntDisconnectWebSocket() {
        if (mSocialMesh != null) {
            // Its onClose still reaches the take's onDisConnect callback.
            mSocialMesh.disconnect();
            mSocialMesh = null;
        }
    }
}
