/*
 * Records microphone PCM from a PcmRecordThread into a WAV file and can also report loudness while
 * recording. startRecording first writes WavHeader.SIZE placeholder bytes. Each chunk then goes
 * through writeDataToFile, which appends it and adds its length to audioDataLen. When the
 * recording thread reports onRecordFinish, finishRecording closes the stream and writeWavHeader
 * overwrites offset 0 with a header built from the config and that byte count. With decibel
 * callbacks on, each chunk is also copied into a pooled buffer and queued for mVolumeThread, which
 * runs this object's run(), turns chunks into decibels and reports their average once per
 * interval. stopRecording only stops the capture; the file is finished later by the onRecordFinish
 * path.
 */
package com.netease.unisdk.ngvoice2.recorder;

import android.text.TextUtils;

import com.netease.unisdk.ngvoice2.log.L;
import com.netease.unisdk.ngvoice2.utils.AudioRecordConfig;
import com.netease.unisdk.ngvoice2.utils.WavHeader;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Extending Thread only lets this object serve as the Runnable of mVolumeThread; the shown code
 * never starts this object itself.
 */
public class WavRecorder extends Thread {
    private static final String TAG = "WavRecorder";
    private String currentFilePath;

    private DataOutputStream dataOutputStream;
    private PcmRecordThread pcmRecordThread;
    private AudioRecordConfig mRecordConfig;
    /**
     * Counts the PCM bytes written after the placeholder header, and becomes the data length in
     * the final header.
     */
    private long audioDataLen = 0;
    private boolean isRecording = false;

    /**
     * Milliseconds between averaged volume reports; it also sets the queue capacity.
     */
    private int mVolumeInterval = 1000;
    private long mListSendVolumeTime = 0;   //记录时间分贝列表发送时间，用于定时发送时间分贝
    private BlockingQueue<AudioDataBuffer> mVolumeDataQueue; //使用有固定容量的队列
    private final ConcurrentLinkedQueue<AudioDataBuffer> mBufferPool = new ConcurrentLinkedQueue<>();
    private List<Integer> mVolumeList = new ArrayList<>();//记录时间分贝的列表
    private RecordVolumeCallback mCallback;
    private Thread mVolumeThread;
    /**
     * Limit in milliseconds; zero or less turns the timeout check off.
     */
    private long mMaxRecordTime = 0;
    private long mStartTime = 0;

    public interface RecordVolumeCallback {
        void onRecordVolume(int volume);

        void onTimeOut(float recordTime);
    }

    public WavRecorder(AudioRecordConfig recordConfig) {
        mRecordConfig = recordConfig;
    }

    public boolean startRecording(String path, int enableDecibelCallback, int volumeInterval ,long maxRecordTime ,RecordVolumeCallback callback) throws Throwable {
        // Rejects a second start while recording, or an empty path, before anything is created or
        // touched.
        if (isRecording || TextUtils.isEmpty(path)) {
            return false;
        }
        mMaxRecordTime = maxRecordTime;
        try {
            pcmRecordThread = new PcmRecordThread(mRecordConfig.getAudioSource(), mRecordConfig.getSampleRateInHz(),
                    mRecordConfig.getChannelConfig(), mRecordConfig.getAudioFormat());

            currentFilePath = path;
            File file = new File(currentFilePath);
            if (file.exists()) {
                file.delete();
            }
            // A placeholder header goes in first and the PCM after it. The real header is written
            // over it at offset 0 only after recording ends, because it needs the final data length.
            dataOutputStream = new DataOutputStream(new FileOutputStream(file));
            dataOutputStream.write(new byte[WavHeader.SIZE]);
            audioDataLen = 0;
            mStartTime = System.currentTimeMillis();
            mCallback = callback;
            pcmRecordThread.startRecord(new PcmRecordThread.RecordCallback() {
                @Override
                public void onReceivePcmData(byte[] buffer, int length) {
                    writeDataToFile(buffer, length);

                    // 从缓冲区池取出缓冲区，复制数据用于分贝计算
                    if (enableDecibelCallback == 1 && length > 0) {
                        AudioDataBuffer dataBuffer = getBufferFromPool(length);
                        System.arraycopy(buffer, 0, dataBuffer.data, 0, length);
                        dataBuffer.size = length;

                        // 使用 offer 而不是 put，避免阻塞
                        if (mVolumeDataQueue != null && !mVolumeDataQueue.offer(dataBuffer)) {
                            // 队列满时，丢弃最旧的数据
                            L.e(TAG, "Failed to offer buffer to queue");
                            // Dropping the oldest buffer keeps the newest loudness data, and the
                            // dropped buffer goes back to the pool for reuse.
                            AudioDataBuffer oldBuffer = mVolumeDataQueue.poll();
                            if (oldBuffer != null) {
                                returnBufferToPool(oldBuffer);
                            }
                            mVolumeDataQueue.offer(dataBuffer); // 再次尝试放入
                        }
                    }
                    // Elapsed milliseconds. onTimeOut receives seconds, so 60500 ms becomes 60.5,
                    // and it fires for every chunk once the limit is reached.
                    float recordTime = System.currentTimeMillis() - mStartTime;
                    if (mMaxRecordTime > 0 && recordTime >= mMaxRecordTime) {
                        if(mCallback != null){
                            mCallback.onTimeOut(recordTime/1000);
                        }
                    }
                }

                @Override
                public void onRecordFinish() {
                    finishRecording();
                }
            });
            // Must be true before the volume thread starts, or its while loop would exit at once.
            isRecording = true;


            if (enableDecibelCallback == 1) {
                mVolumeInterval = volumeInterval;
                // 设置合理的队列容量
                mVolumeDataQueue = new LinkedBlockingQueue<AudioDataBuffer>(mVolumeInterval / 100 + 10); // 10是缓冲
                // A new thread each recording, since a thread starts only once.
                mVolumeThread = new Thread(this);
                mVolumeThread.start();
            }

            return true;
        } catch (IOException e) {
            // 清理资源
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                } catch (IOException ioException) {
                    L.e(TAG, "Failed to close stream: " + ioException.getMessage());
                }
                dataOutputStream = null;
            }
            throw e;
        }
    }

    /**
     * Reads the first length bytes of the buffer as little-endian 16-bit samples, so bytes 0x00,
     * 0x01 make the sample 256. The sum of squares is divided by the byte count, and the result is
     * converted to decibels.
     */
    private int calculateVolume(byte[] buffer, int length) {
        long sum = 0;
        // An odd trailing byte is ignored, since it cannot form a full 16-bit sample.
        int dataSize = length / 2; // 转换为short数组长度(16位PCM)

        // 计算样本平方和
        for (int i = 0; i < dataSize; i++) {
            // 注意：小端序 -- 先低位 后高位
            short sample = (short) ((buffer[i * 2 + 1] << 8) | (buffer[i * 2] & 0xFF));
            // A square is at most 32768 × 32768 = 1,073,741,824, which fits in an int; the running
            // sum is kept in a long.
            sum += sample * sample;
        }

        // 平方和除以字节数
        double rms = sum / (double) length;

        // 转换为分贝值
        return rms > 0 ? (int) (10 * Math.log10(rms)) : 0;
    }

    /**
     * Shares the object lock with writeDataToFile, so a stop never runs in the middle of a chunk
     * write.
     */
    public synchronized void stopRecording() {
        if (!isRecording) {
            return;
        }

        L.d(TAG, "stopRecording");

        // 先停止录音线程
        if (pcmRecordThread != null) {
            // Only stops capture; the stream close and the header are left to onRecordFinish.
            pcmRecordThread.stopRecord();
            pcmRecordThread = null;
        }

        isRecording = false;

        // 不在这里关闭数据流，让 finishRecording 来处理
    }

    // 同步写入音频数据
    private synchronized void writeDataToFile(byte[] data, int length) {
        // Chunks that arrive after finishRecording has cleared the stream are ignored, and a
        // failed write is logged but not counted in audioDataLen.
        if (dataOutputStream != null && length > 0) {
            try {
                dataOutputStream.write(data, 0, length);
                audioDataLen += length;
            } catch (IOException e) {
                L.e(TAG,"Failed to write audio data: " + e.getMessage());
            }
        }
    }

    // 完成录音的清理
    private void finishRecording() {
        try {
            if (dataOutputStream != null) {
                // Closing first flushes all PCM to disk before the header is written through a
                // separate RandomAccessFile.
                dataOutputStream.close();
                writeWavHeader();
            }
        } catch (IOException e) {
            L.e(TAG,"Failed to finish recording: " + e.getMessage());
        } finally {
            // Runs after writeWavHeader, which still needs currentFilePath and audioDataLen, and
            // it resets them even if close failed.
            dataOutputStream = null;
            currentFilePath = null;
            audioDataLen = 0;

        // 清空音频数据缓冲区队列
        if (mVolumeDataQueue != null) {
            mVolumeDataQueue.clear();
         }
        // No more data comes, so the volume thread is woken from its wait to end.
        if (mVolumeThread != null) {
            // The interrupt wakes the take() in run that waits for data.
            mVolumeThread.interrupt();
        }
        }
    }

    /**
     * Mode "rw" opens the existing file without truncating it, so only the first header bytes are
     * replaced. The header must be exactly WavHeader.SIZE long to cover the placeholder. Errors
     * are printed, not thrown.
     */
    private void writeWavHeader() {
        RandomAccessFile randomAccessFile = null;
        try {
            File wavFile = new File(currentFilePath);
            randomAccessFile = randomAccessFile(wavFile);

            // 重置文件指针到开头
            randomAccessFile.seek(0);

            byte[] headerData = new WavHeader(mRecordConfig, audioDataLen).toBytes();
            randomAccessFile.write(headerData);

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Wraps FileNotFoundException in a RuntimeException, which writeWavHeader's Throwable catch
     * then handles.
     */
    private RandomAccessFile randomAccessFile(File file) {
        try {
            return new RandomAccessFile(file, "rw");
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    // 获取当前录音状态的方法
    public boolean isRecording() {
        return isRecording;
    }

    /**
     * A pooled buffer is reused only if it is large enough. For example, a 2048-byte buffer polled
     * for a 4096-byte chunk is dropped and a new 4096-byte one is made.
     */
    private AudioDataBuffer getBufferFromPool(int size) {
        AudioDataBuffer buffer = mBufferPool.poll();
        if (buffer == null || buffer.data.length < size) {
            buffer = new AudioDataBuffer(size);
        }
        buffer.size = size;
        return buffer;
    }

    /**
     * A concurrent queue because buffers are taken on the recording callback thread and returned
     * on the volume thread.
     */
    private void returnBufferToPool(AudioDataBuffer buffer) {
        if (buffer != null) {
            buffer.size = 0;
            mBufferPool.offer(buffer);
        }
    }

    private static class AudioDataBuffer {
        byte[] data;
        int size;

        AudioDataBuffer(int capacity) {
            this.data = new byte[capacity];
            this.size = 0;
        }
    }

    @Override
    public void run() {
        try {
            // take() blocks until data arrives, or until finishRecording interrupts it. The loop
            // ends once isRecording is false.
            while (isRecording) {
                AudioDataBuffer audioData = null;
                try {
                    audioData = mVolumeDataQueue.take();
                    int volume = calculateVolume(audioData.data, audioData.size);
                    L.d("VoiceRecorder", "volume: " + volume);
                    // mVolumeList is touched only on this thread, so it needs no locking.
                    mVolumeList.add(volume);
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    if (audioData != null) {
                        returnBufferToPool(audioData);
                    }
                }

                // The first pass reports at once because mListSendVolumeTime starts at 0; after
                // that, reports follow at most once per mVolumeInterval.
                if (mListSendVolumeTime == 0 || (System.currentTimeMillis() - mListSendVolumeTime > mVolumeInterval)) {
                    int total = 0;
                    for (int data : mVolumeList) {
                        total += data;
                    }
                    // Example: volumes 40, 50 and 60 average to 50; a negative average is clamped
                    // to 0 before reporting.
                    int average = total / mVolumeList.size();
                    if (average < 0) {
                        average = 0;
                    }

                    if (mCallback != null) {
                        mCallback.onRecordVolume(average);
                    }
                    mVolumeList.clear();
                    mListSendVolumeTime = System.currentTimeMillis();
                }
            }
            L.d(TAG, "finish calculate volume");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
