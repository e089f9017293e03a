/*
 * Writes 16-bit mono PCM bytes into a WAV file at a fixed path. start deletes any old file, writes
 * a 44-byte header whose two size fields are zero, and opens the stream that onReceiveData appends
 * to while counting bytes in audioDataLen. finish closes the stream, then reopens the file to
 * patch both sizes from that count. The header's format fields are fixed at PCM, one channel and
 * 16 bits, and only the sample rate comes from the constructor.
 */
package com.netease.unisdk.ngvoice2;

import android.text.TextUtils;

import com.netease.unisdk.ngvoice2.log.L;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WavRecorder {
    private static final String TAG = "WavRecorder";
    private int sampleRate = 0;
    private DataOutputStream dataOutputStream;
    private long audioDataLen = 0;
    private String filePath;
    private boolean isRecording = false;

    public WavRecorder(int sampleRate, String cacheFilePath) {
        this.sampleRate = sampleRate;
        filePath = cacheFilePath;
    }

    public void start() {
        if (isRecording) {
            return;
        }

        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        try {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            // Any failure in this block is only printed, which leaves isRecording false so a later
            // start can try again.
            dataOutputStream = new DataOutputStream(new FileOutputStream(file));
            writeWavHeader(dataOutputStream);
            audioDataLen = 0;
            isRecording = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields are written in the little-endian order that WAV requires, and the size fields at
     * offsets 4 and 40 are placeholders that updateWavHeader fills in.
     */
    private void writeWavHeader(DataOutputStream out) throws IOException {
        out.writeBytes("RIFF");
        out.writeInt(0);
        out.writeBytes("WAVE");
        out.writeBytes("fmt ");

        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(sampleRate));
        // The byte rate is sampleRate × 2 bytes per frame, so 16000 Hz gives 32000, and the block
        // align field that follows is 2.
        out.writeInt(Integer.reverseBytes(sampleRate * 2));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));

        out.writeBytes("data");
        out.writeInt(0);
    }

    private void updateWavHeader(String filePath) {
        try {
            RandomAccessFile raf = new RandomAccessFile(filePath, "rw");

            raf.seek(4);
            // The RIFF size counts everything after its own field, which is 36 header bytes plus
            // the data; for example, 32000 data bytes give 32036.
            raf.writeInt(Integer.reverseBytes((int) (36 + audioDataLen)));

            // Offset 40 is the data chunk's size field, right after the "data" id at offset 36.
            raf.seek(40);
            raf.writeInt(Integer.reverseBytes((int) audioDataLen));

            raf.close();
        } catch (IOException e) {
            L.e(TAG, "Failed to update WAV header: " + e.getMessage());
        }
    }

    public void onReceiveData(byte[] data) {
        int dataLen = data.length;

        // Data that arrives before start or after finish is dropped, because the stream is null
        // then.
        if (dataOutputStream == null || dataLen <= 0) {
            return;
        }

        try {
            dataOutputStream.write(data, 0, dataLen);
            audioDataLen += dataLen;
        } catch (IOException e) {
            L.e(TAG, "Failed to write audio data: " + e.getMessage());
        }
    }

    public void finish() {
        try {
            if (dataOutputStream != null) {
                dataOutputStream.close();
                // The header is patched only after close, so every buffered byte is on disk and
                // audioDataLen is final; if close fails, the patch is skipped.
                updateWavHeader(filePath);
            }
        } catch (IOException e) {
            L.e(TAG, "Failed to finish recording: " + e.getMessage());
        } finally {
            dataOutputStream = null;
            filePath = null;
            audioDataLen = 0;
        }
    }
}
