/*
 * Captures microphone PCM with AudioRecord on its own thread and hands it to a callback in batches
 * about every 100 ms. startRecord creates and starts the recorder through initAudio and starts the
 * thread only if that succeeds. run appends each read to mAudioBuffer, and once the send time
 * passes it copies the batch into mSendBuffer and passes it on. stopRecord releases the recorder,
 * clears mRecording and interrupts the thread, after which run calls onRecordFinish once.
 */
package com.netease.unisdk.ngvoice2.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import com.netease.unisdk.ngvoice2.log.L;

public class PcmRecordThread extends Thread {
    private static final String TAG = "pcmR";
    private int AUDIO_SAMPLE_RATE = 16000;
    private int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * The three-argument constructor keeps this default source, and the four-argument one replaces
     * it.
     */
    private int AUDIOSOURCE = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

    private AudioRecord mRecorder = null;
    private byte[] mAudioBuffer;
    private int BUFFER_SIZE;
    private byte[] mSendBuffer;
    private int mAudioBufferSize = 0;
    private int pcmBufferSizeInBytes = 0;
    private RecordCallback mRecordCallback;
    /**
     * This is the number of milliseconds between callback deliveries.
     */
    private final int SEND_INTERVAL = 100;

    private volatile boolean mRecording = false;

    public interface RecordCallback {
        void onReceivePcmData(byte[] buffer, int length);

        void onRecordFinish();
    }

    public PcmRecordThread(int sample_rate, int channel, int format) {
        setName("ngvoice_pcm");
        AUDIO_SAMPLE_RATE = sample_rate;
        AUDIO_CHANNEL = channel;
        AUDIO_FORMAT = format;
    }

    public PcmRecordThread(int audioSource, int sample_rate, int channel, int format) {
        setName("ngvoice_pcm");
        AUDIO_SAMPLE_RATE = sample_rate;
        AUDIO_CHANNEL = channel;
        AUDIO_FORMAT = format;
        AUDIOSOURCE = audioSource;
    }

    public boolean isRecording() {
        return mRecording;
    }

    /**
     * If recording is already under way, this returns true without replacing the existing
     * callback.
     */
    public boolean startRecord(RecordCallback recordCallback) {
        if (mRecording) {
            return mRecording;
        }

        if (initAudio()) {
            mRecordCallback = recordCallback;

            // mRecording is set before the thread starts, since run() loops only while it is set.
            mRecording = true;
            start();
        } else {
            L.e(TAG, "startRecord failed");
        }

        return mRecording;
    }

    private boolean initAudio() {
        boolean success = false;
        try {
            // getMinBufferSize returns a negative error code for an unsupported rate, channel or
            // format, and the array allocation below then throws, so initAudio returns false.
            pcmBufferSizeInBytes = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AUDIO_CHANNEL, AUDIO_FORMAT);

            // Each read in run asks for pcmBufferSizeInBytes bytes at the current fill offset, so
            // mAudioBuffer holds five minimum-size reads.
            BUFFER_SIZE = 5 * pcmBufferSizeInBytes;
            mAudioBuffer = new byte[BUFFER_SIZE];
            mSendBuffer = new byte[BUFFER_SIZE];

            L.e(TAG, "minBufferSize = " + pcmBufferSizeInBytes + "  BUFFER_SIZE = " + BUFFER_SIZE);
            // The recorder's own buffer is the minimum size, and batching happens in mAudioBuffer
            // instead.
            mRecorder = new AudioRecord(AUDIOSOURCE, AUDIO_SAMPLE_RATE, AUDIO_CHANNEL, AUDIO_FORMAT, pcmBufferSizeInBytes);
            mRecorder.startRecording();
            success = true;

            L.e(TAG, "initAudio");
        } catch (Exception e) {
            e.printStackTrace();
            // This releases a recorder that was built but failed to start, so no native instance
            // stays open.
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
        }

        return success;
    }

    public void stopRecord() {
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;

            // mRecording changes only when a recorder exists, so calling stopRecord before a
            // successful start only interrupts the thread.
            mRecording = false;
        }

        // An interrupt during Thread.sleep in run is caught there, which clears the interrupt
        // status, so the loop ends because mRecording is now false.
        this.interrupt();
    }

    @Override
    public void run() {
        long nextSendTime = SystemClock.elapsedRealtime() + SEND_INTERVAL;

        while (!Thread.interrupted() && mRecording) {
            try {
                // Each read appends at offset mAudioBufferSize, so reads build up until the next
                // send resets that offset; a negative error code adds nothing.
                int read = mRecorder.read(mAudioBuffer, mAudioBufferSize, pcmBufferSizeInBytes);
                if (read > 0) {
                    mAudioBufferSize += read;

                    L.d(TAG, "read data size = " + read);
                }

                long ts = SystemClock.elapsedRealtime();
                if (ts >= nextSendTime) {
                    if (mRecordCallback != null) {
                        // Copying lets the next reads overwrite mAudioBuffer while the callback
                        // holds mSendBuffer. The callback still gets the same array every time,
                        // and only the bytes up to length are valid.
                        System.arraycopy(mAudioBuffer, 0, mSendBuffer, 0, mAudioBufferSize);

                        L.d(TAG, "send data size = " + mAudioBufferSize + "  mSendBuffer.length = " + mSendBuffer.length);

                        try {
                            mRecordCallback.onReceivePcmData(mSendBuffer, mAudioBufferSize);
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                    // The batch is reset even when there is no callback, so unsent audio is
                    // dropped rather than piling up. The next deadline counts from now and not
                    // from the old deadline, so a late pass does not trigger catch-up sends.
                    mAudioBufferSize = 0;
                    nextSendTime = ts + SEND_INTERVAL;
                }

                // The thread sleeps at most 10 ms at a time, so the recorder is polled between
                // sends; for example, 35 ms before the deadline it reads again after 10 ms.
                long sleepTime = nextSendTime - SystemClock.elapsedRealtime();
                if (sleepTime > 0) {
                    Thread.sleep(Math.min(sleepTime, 10));
                }
            } catch (Exception e) {
                // Errors inside one pass, including an interrupted sleep, do not end the loop, and
                // only the loop condition does.
                e.printStackTrace();
            }
        }

        // This runs on this thread after the loop ends, whether through stopRecord or an
        // interrupt.
        if (mRecordCallback != null) {
            mRecordCallback.onRecordFinish();
        }
    }
}
