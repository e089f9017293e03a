/*
 * Decodes one audio or one video track of a media file on a background thread, pacing output to
 * the system clock. initialize picks the first track of the requested kind and configures a
 * MediaCodec decoder, plus an AudioTrack for audio. start launches a thread that alternates
 * handleInput (pending seek, feeding samples, end of stream) and handleOutput (draining the
 * decoder, writing PCM or converting frames to NV21, then waiting for each frame's time). m_sync
 * guards the pause, stop and done flags and wakes every waiter, while m_videoOutputSync guards the
 * shared frame array handed out by lockVideoBuffer. Calls go initialize, start, then pause,
 * resume, seek or restart, and terminate last.
 */
package com.netease.neox.media;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.netease.neox.NXLog;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

public class CodecState {
    /**
     * Timeout in microseconds for every dequeue call, so each attempt waits at most 10 ms.
     */
    private static final int TIMEOUT_USEC = 10000;
    private final Object m_sync = new Object();
    /**
     * Held while a decoded frame is written into m_outputTmpBuffer and while a caller reads it
     * between lockVideoBuffer and unlockVideoBuffer.
     */
    private final ReentrantLock m_videoOutputSync = new ReentrantLock();
    VideoPlayerMemory m_player = null;
    /**
     * The volatile flags are written by callers and read by the decoder thread without always
     * taking m_sync.
     */
    private volatile boolean m_isRunning = false;
    private volatile boolean m_inputDone = false;
    private volatile boolean m_outputDone = false;
    private volatile boolean m_isPaused = false;
    private MediaCodec m_codec;
    private ByteBuffer[] m_inputBuffers;
    private ByteBuffer[] m_outputBuffers;
    private MediaCodec.BufferInfo m_bufferInfo;
    /**
     * Holds the latest NV21 frame; it is reused and only grows when a larger output arrives.
     */
    private byte[] m_outputTmpBuffer = null;
    private byte[] m_outputAudioTmpBuffer = null;
    private AudioTrack m_audioTrack;
    /**
     * -1 means no track is selected; terminate skips its wait in that case.
     */
    private volatile int m_trackIndex = -1;
    private MediaFormat m_format;
    private MediaFormat m_outputFormat;
    /**
     * Pending seek target in microseconds, as passed to MediaExtractor.seekTo; -1 means no seek is
     * pending.
     */
    private long m_seekTime = -1;
    /**
     * Clock origin in microseconds, so a frame is due at m_startTime plus its presentation time; 0
     * means unset, and the next output frame sets it.
     */
    private long m_startTime = 0;
    private boolean m_isAudio = false;
    private int m_videoWidth = 0;
    private int m_videoHeight = 0;
    private long m_duration = 0;
    private int m_colorFormat = 0;
    private MediaExtractor m_extractor;
    private Thread m_thread = null;

    CodecState(VideoPlayerMemory player) {
        m_player = player;
    }

    /**
     * Returns true at once if an extractor already exists, so a repeat call keeps the first setup.
     */
    public boolean initialize(String avPath, boolean isAudio) {
        boolean success = true;
        if (m_extractor != null) {
            return true;
        }
        m_seekTime = -1;
        m_isAudio = isAudio;
        String mime = "";

        try {
            m_extractor = new MediaExtractor();
            m_extractor.setDataSource(avPath);
            m_trackIndex = -1;
            m_videoHeight = 0;
            m_videoWidth = 0;
            m_duration = 0;
            // With no matching track, m_trackIndex stays -1 and initialization fails.
            for (int i = 0; i < m_extractor.getTrackCount(); i++) {
                m_format = m_extractor.getTrackFormat(i);
                mime = m_format.getString(MediaFormat.KEY_MIME);
                if (m_isAudio && mime.startsWith("audio/")) {
                    m_trackIndex = i;
                    break;
                } else if (!m_isAudio && mime.startsWith("video/")) {
                    m_trackIndex = i;
                    break;
                }
            }
            if (m_trackIndex >= 0) {
                m_extractor.selectTrack(m_trackIndex);
                if (m_isAudio) {
                    success = initializeAudio();
                } else {
                    success = initializeVideo();
                }
            } else {
                success = false;
            }
        } catch (Exception e) {
            NXLog.logException(e);
            m_player.triggerOnError();
            success = false;
        }

        if (success) {
            try {
                // mime still holds the selected track's type, because the loop breaks on the
                // match.
                m_codec = MediaCodec.createDecoderByType(mime);
                if (!isAudio) {
                    // Flexible YUV420 output lets getOutputImage return the planes that
                    // convertYUV420ToNV21 reads.
                    m_format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                }
                // No surface is given, so decoded output comes back as buffers and images to copy.
                m_codec.configure(m_format, null, null, 0);
                m_codec.start();
            } catch (Exception e) {
                NXLog.logException(e);
                m_player.triggerOnError();
                success = false;
            }
        }

        // On any failure, the audio track, codec and extractor are released and nulled, so a later
        // initialize starts from scratch.
        if (!success) {
            if (m_audioTrack != null) {
                m_audioTrack.release();
                m_audioTrack = null;
            }
            if (m_codec != null) {
                m_codec.release();
                m_codec = null;
            }
            if (m_extractor != null) {
                m_extractor.release();
                m_extractor = null;
            }
            return false;
        } else {
            m_bufferInfo = new MediaCodec.BufferInfo();
        }

        return true;
    }

    public boolean isRunning() {
        return m_isRunning;
    }

    public void terminate() {
        // Clears the pause first, so a thread blocked in the pause wait wakes and sees the stop.
        resumeCodec();
        m_startTime = 0;
        synchronized (m_sync) {
            m_isRunning = false;
            if (m_trackIndex >= 0) {
                // Marking output done ends handleOutput's loop on its next check.
                m_outputDone = true;
                // Blocks until the decoder thread reports input finished; the thread always sets
                // m_inputDone and notifies on exit. Without a started thread there is nothing to
                // wait for.
                while (!m_inputDone && m_thread != null) {
                    try {
                        m_sync.wait();
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                m_trackIndex = -1;
            }
            m_inputDone = true;
            m_outputDone = true;
        }
        // The thread is joined before the codec and extractor are released, so it never touches
        // released objects.
        if (m_thread != null) {
            try {
                m_thread.join();
            } catch (Exception e) {
                NXLog.logException(e);
            }
            m_thread = null;
        }
        if (m_audioTrack != null) {
            m_audioTrack.release();
            m_audioTrack = null;
        }
        if (m_extractor != null) {
            m_extractor.release();
            m_extractor = null;
        }
        if (m_codec != null) {
            m_codec.release();
            m_codec = null;
        }
    }

    /**
     * Returns false only when advance reports no more samples; it returns true when no input
     * buffer frees up within the timeout or when playback stops. At the end, readSampleData
     * returns a negative size, so nothing is queued and advance returns false.
     */
    private boolean processInput(long presentationTimeUs) {
        while (m_isRunning) {
            int inputIndex = m_codec.dequeueInputBuffer(TIMEOUT_USEC);
            if (inputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            }
            if (inputIndex >= 0) {
                ByteBuffer dstBuf = getInputBuffer(inputIndex);
                int sampleSize = m_extractor.readSampleData(dstBuf, 0);
                if (sampleSize > 0) {
                    m_codec.queueInputBuffer(inputIndex, 0, sampleSize, presentationTimeUs, 0);
                }
                return m_extractor.advance();
            }
        }
        return true;
    }

    private void handleInput() {
        handleSeek();
        // The sample time is read before readSampleData, so the queued buffer carries that
        // sample's timestamp.
        if (processInput(m_extractor.getSampleTime())) {
            return;
        }
        // Keeps retrying until an empty buffer flagged end of stream is queued, or until playback
        // stops.
        while (m_isRunning) {
            int inputIndex = m_codec.dequeueInputBuffer(TIMEOUT_USEC);
            if (inputIndex >= 0) {
                m_codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                break;
            }
        }
        synchronized (m_sync) {
            // The notify wakes terminate, which waits for input to finish.
            m_inputDone = true;
            m_sync.notifyAll();
        }
    }

    /**
     * Drains output until none is ready within the timeout, playback stops, or end of stream
     * arrives.
     */
    private void handleOutput() {
        while (m_isRunning && !m_outputDone) {
            int res = m_codec.dequeueOutputBuffer(m_bufferInfo, TIMEOUT_USEC);
            if (res == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                NXLog.i(0, String.format("%s INFO_OUTPUT_BUFFERS_CHANGED", m_isAudio ? "Audio" : "Video"));
            } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                m_outputFormat = m_codec.getOutputFormat();
                NXLog.i(0, String.format("%s INFO_OUTPUT_FORMAT_CHANGED:", m_isAudio ? "Audio" : "Video") + m_outputFormat);
                if (!m_isAudio) {
                    // The size reported to the player comes from the track format, not from the
                    // output format.
                    m_colorFormat = m_outputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                    m_player.triggerOnVideoSizeChanged(m_videoWidth, m_videoHeight);
                }
            } else if (res < 0) {
                m_player.triggerOnError();
                // The exception reaches the thread's catch, which logs it and ends decoding.
                throw new RuntimeException(String.format("unexpected result from %s decoder.dequeueOutputBuffer:%d", m_isAudio ? "Audio" : "Video", res));
            } else {
                if (m_bufferInfo.size > 0) {
                    if (m_isAudio) {
                        processAudio(getOutBuffer(res));
                    } else {
                        processVideo(m_codec.getOutputImage(res));
                    }
                    // Blocks until this frame is due; the first frame after a start or restart
                    // sets the origin.
                    m_startTime = adjustPresentationTime(m_startTime);
                }
                // Render is false because there is no surface; the data was already copied.
                m_codec.releaseOutputBuffer(res, false);
                if ((m_bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    synchronized (m_sync) {
                        m_outputDone = true;
                        if (!m_isAudio) {
                            // Completion is only reported for video, so an audio instance never
                            // fires it.
                            m_player.triggerOnCompletion();
                        }
                        m_sync.notifyAll();
                    }
                }
            }
        }
    }

    public void pauseCodec() {
        synchronized (m_sync) {
            m_isPaused = true;
            m_sync.notifyAll();
        }
    }

    public void resumeCodec() {
        synchronized (m_sync) {
            m_isPaused = false;
            m_sync.notifyAll();
        }
    }

    private void handleSeek() {
        // Does nothing unless a seek is pending and a track and extractor exist.
        if (m_seekTime < 0 || m_trackIndex < 0 || m_extractor == null) {
            return;
        }

        m_extractor.seekTo(m_seekTime, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        // The clock origin moves so that the sample the seek landed on is due now.
        m_startTime = System.nanoTime() / 1000L - m_extractor.getSampleTime();
        if (!m_isAudio) {
            m_player.triggerOnSeekComplete();
        }
        // Clearing the target makes each seekTo take effect once.
        m_seekTime = -1;
    }

    public void start() {
        // Set before the thread starts, so a terminate that comes first is not undone by the
        // thread.
        m_isRunning = true;
        // Clearing both done flags lets the loop run again after an earlier end of stream.
        m_inputDone = m_outputDone = false;
        m_thread = new Thread() {
            @Override
            public void run() {
                // Runs until stopped, or until both input and output have reached end of stream.
                while (m_isRunning && (!m_inputDone || !m_outputDone)) {
                    try {
                        if (!m_inputDone) {
                            handleInput();
                        }
                        if (!m_outputDone) {
                            handleOutput();
                        }
                        // The thread blocks here while paused; pauseCodec, resumeCodec, terminate
                        // and restart all notify m_sync. The flag is read under the lock, so no
                        // notify is missed, and a stop ends the wait.
                        synchronized (m_sync) {
                            while (m_isPaused && m_isRunning) {
                                m_sync.wait();
                            }
                        }
                    } catch (Exception e) {
                        // Any exception ends the thread rather than retrying.
                        NXLog.logException(e);
                        break;
                    }
                }
                synchronized (m_sync) {
                    m_isRunning = false;
                    // Marking both sides done and notifying releases terminate's wait, even after
                    // an error.
                    m_inputDone = m_outputDone = true;
                    m_sync.notifyAll();
                }
            }
        };
        m_thread.start();
    }

    public void restart() throws InterruptedException {
        // Stops the loop and joins, so seeking and flushing never race the decoder thread. A
        // paused thread is woken to see the stop and stays paused after the restart.
        synchronized (m_sync) {
            m_isRunning = false;
            m_sync.notifyAll();
        }
        // Resetting the origin makes the first frame after the restart set a new clock.
        m_startTime = 0;
        if (m_thread != null) {
            m_thread.join();
            m_thread = null;
        }
        if (m_extractor != null) {
            m_extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }
        if (m_codec != null) {
            // flush drops buffers still queued in the decoder, so no frames from before the rewind
            // are output.
            m_codec.flush();
        }
        start();
    }

    private ByteBuffer getInputBuffer(int inputIndex) {
        return m_codec.getInputBuffer(inputIndex);
    }

    private ByteBuffer getOutBuffer(int outputIndex) {
        return m_codec.getOutputBuffer(outputIndex);
    }

    /**
     * With an unset origin (0 or less), returns the current time in microseconds, which becomes
     * the new origin. Otherwise it waits until elapsed time reaches the presentation time.
     * Example: origin 1,000,000, pts 500,000 and now 1,200,000 give a delay of 300,000 us, so it
     * waits 300 ms.
     */
    private long adjustPresentationTime(long startTime) {
        if (startTime > 0) {
            long presentationTimeUs = m_bufferInfo.presentationTimeUs;
            long nowUs = System.nanoTime() / 1000L;
            // Wait until the frame's presentation time is reached or playback stops
            while (true) {
                long delay = (presentationTimeUs - (nowUs - startTime));
                if (delay <= 0) {
                    return startTime;
                }
                synchronized (m_sync) {
                    try {
                        // The delay is split into milliseconds and leftover nanoseconds: 1,500 us
                        // becomes wait(1, 500000). A notify can end the wait early, so the delay
                        // is recomputed.
                        m_sync.wait(delay / 1000L, (int)((delay % 1000L) * 1000L));
                    } catch (InterruptedException e) {
                    }
                    if (!m_isRunning) {
                        return startTime;
                    }
                }
                nowUs = System.nanoTime() / 1000L;
            }
        }
        return System.nanoTime() / 1000L;
    }


    private void processAudio(ByteBuffer buffer) {
        if (m_audioTrack == null) {
            return;
        }
        // Grows the array only when too small, so steady playback allocates nothing.
        if (m_outputAudioTmpBuffer == null || m_outputAudioTmpBuffer.length < m_bufferInfo.size) {
            m_outputAudioTmpBuffer = new byte[m_bufferInfo.size];
        }

        buffer.position(0);
        buffer.get(m_outputAudioTmpBuffer, 0, m_bufferInfo.size);
        buffer.clear();
        // This byte-array write to a streaming AudioTrack blocks until the data is queued.
        m_audioTrack.write(m_outputAudioTmpBuffer, 0, m_bufferInfo.size);
    }

    private void processVideo(ByteBuffer buffer) {
        m_videoOutputSync.lock();
        if (m_outputTmpBuffer == null || m_outputTmpBuffer.length < m_bufferInfo.size) {
            m_outputTmpBuffer = new byte[m_bufferInfo.size];
        }

        // Copies exactly the valid range offset to offset+size that the decoder reported.
        buffer.position(m_bufferInfo.offset);
        buffer.limit(m_bufferInfo.offset + m_bufferInfo.size);
        buffer.get(m_outputTmpBuffer, 0, buffer.remaining());
        m_videoOutputSync.unlock();
    }

    /**
     * Converts a YUV_420_888 image, with planes Y, U and V, into NV21 in dst: first the Y bytes,
     * then V and U alternating. Example: for a 4x2 image, Y fills dst[0..7], V goes to dst[8] and
     * dst[10], and U to dst[9] and dst[11], so dst needs width*height*3/2 bytes.
     */
    public static void convertYUV420ToNV21(Image imgYUV420, byte[] dst) {
        // Only the crop rectangle is converted; planes may be wider than the image
        int imageWidth = imgYUV420.getCropRect().width();
        int imageHeight = imgYUV420.getCropRect().height();

        Image.Plane[] planes = imgYUV420.getPlanes();

        // One Y row stride is large enough to hold any single row span that is read.
        byte[] buf = new byte[planes[0].getRowStride()];
        int dstIndex = 0;
        int uvPixelStride = 1;
        for (int i = 0; i < planes.length; i++) {
            // NV21: full Y plane, then interleaved V/U samples
            switch (i) {
                case 0:
                    dstIndex = 0;
                    uvPixelStride = 1;
                    break;
                case 1:
                    dstIndex = imageWidth * imageHeight + 1;
                    uvPixelStride = 2;
                    break;
                case 2:
                    dstIndex = imageWidth * imageHeight;
                    uvPixelStride = 2;
                    break;
            }

            ByteBuffer planeBuffer = planes[i].getBuffer();
            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();
            // The chroma planes are half width and half height, so crop offsets and sizes are
            // shifted right by one for them.
            int offset = i == 0 ? 0 : 1;
            int colStride = imgYUV420.getCropRect().left >> offset;
            int rowStart = (imgYUV420.getCropRect().top >> offset) * rowStride;

            int bpl = imageWidth >> offset;
            // Bytes spanned by one row's samples: 2 samples with pixel stride 2 span 3 bytes.
            int bpc = (bpl - 1) * pixelStride + 1;
            planeBuffer.position(rowStart + colStride * pixelStride);
            for (int row = 0, w = imageHeight >> offset; row < w; ++row) {
                // Only the Y plane with a pixel stride of 1 takes the bulk copy; chroma always
                // interleaves with a step of 2.
                if (pixelStride == 1 && uvPixelStride == 1) {
                    planeBuffer.get(dst, dstIndex, bpl);
                    dstIndex += bpl;
                } else {
                    planeBuffer.get(buf, 0, bpc);
                    for (int col = 0; col < bpl; ++col) {
                        dst[dstIndex] = buf[col * pixelStride];
                        dstIndex += uvPixelStride;

                    }
                }
                // The jump to the next row happens only between rows, so reading never goes past
                // the last row's final sample.
                if (row < w-1) planeBuffer.position(planeBuffer.position() + rowStride - bpc);

            }
        }
    }

    private void processVideo(Image img) {
        m_videoOutputSync.lock();
        // The array is sized from the decoder's reported output size, and the conversion writes
        // width*height*3/2 bytes into it.
        if (m_outputTmpBuffer == null || m_outputTmpBuffer.length < m_bufferInfo.size) {
            m_outputTmpBuffer = new byte[m_bufferInfo.size];
        }

        try {
            convertYUV420ToNV21(img, m_outputTmpBuffer);
        } finally {
            // The finally block releases the lock even if the conversion throws, so readers are
            // not blocked forever.
            m_videoOutputSync.unlock();
        }
    }

    /**
     * Returns the frame array with the lock still held, so the decoder thread blocks until
     * unlockVideoBuffer is called. It returns null for audio, or before the first frame, and then
     * leaves the lock released.
     */
    public byte[] lockVideoBuffer() {
        if (m_isAudio) {
            return null;
        }
        m_videoOutputSync.lock();
        if (m_outputTmpBuffer != null) {
            return m_outputTmpBuffer;
        }
        m_videoOutputSync.unlock();
        return null;
    }

    public void unlockVideoBuffer() {
        if (m_isAudio) {
            return;
        }
        // ReentrantLock.unlock throws for a thread that does not hold the lock, so this must run
        // on the thread that called lockVideoBuffer.
        if (m_videoOutputSync.isLocked()) {
            m_videoOutputSync.unlock();
        }
    }

    private boolean initializeVideo() {
        m_videoWidth = m_format.getInteger(MediaFormat.KEY_WIDTH);
        m_videoHeight = m_format.getInteger(MediaFormat.KEY_HEIGHT);
        // The duration is stored in milliseconds: 12,345,678 us becomes 12,345.
        m_duration = (int)(m_format.getLong(MediaFormat.KEY_DURATION) / 1000);
        return true;
    }

    private boolean initializeAudio() {
        int channelCount = m_format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int sampleRate = m_format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        // Any channel count other than 1 is set up as stereo.
        int channelConfig = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;

        int audioBuffersize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        int maxInputSize = m_format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);

        // Example: a minimum size of 3,528 becomes 14,112, is capped at a maximum input size of
        // 8,192, and stays 8,192, which is 2,048 whole stereo 16-bit frames. If getMinBufferSize
        // reports an error (0 or less), the maximum input size is used.
        audioBuffersize = audioBuffersize > 0 ? audioBuffersize * 4 : maxInputSize;
        if (audioBuffersize > maxInputSize) {
            audioBuffersize = maxInputSize;
        }
        int frames = audioBuffersize / (2 * channelCount);
        audioBuffersize = frames * (2 * channelCount);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        AudioFormat audioFormat = new AudioFormat.Builder()
                .setSampleRate(sampleRate)
                .setChannelMask(channelConfig)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build();
        m_audioTrack = new AudioTrack(audioAttributes,
                audioFormat,
                audioBuffersize,
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE);
        try {
            // If play fails, the track is released here, and initialize then returns false.
            m_audioTrack.play();
        } catch (Exception e) {
            NXLog.logException(e);
            m_audioTrack.release();
            m_audioTrack = null;
            return false;
        }
        return true;
    }

    /**
     * The time is in microseconds; the decoder thread applies it at its next handleInput.
     */
    public void seekTo(long time) {
        synchronized (m_sync) {
            m_seekTime = time;
        }
    }

    public int getColorFormat() {
        return m_colorFormat;
    }

    /**
     * The clock origin in microseconds, or 0 while unset.
     */
    public long getStartTime() {
        return m_startTime;
    }

    public long getDuration() {
        return m_duration;
    }

    /**
     * Returns 0 until a frame has been converted, even though the size is known after initialize.
     */
    public int getVideoWidth() {
        return m_outputTmpBuffer != null ? m_videoWidth : 0;
    }

    public int getVideoHeight() {
        return m_outputTmpBuffer != null ? m_videoHeight : 0;
    }

    /**
     * Does nothing for a video instance, or when no audio track exists.
     */
    void setVolume(float leftVolume, float rightVolume) {
        if (!m_isAudio) {
            return;
        }
        synchronized (m_sync) {
            if (m_audioTrack == null) {
                return;
            }
            m_audioTrack.setVolume(leftVolume);
        }
    }
}
