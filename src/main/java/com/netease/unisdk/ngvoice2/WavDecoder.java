/*
 * Parses a WAV file on a background thread and streams its sample bytes to a callback in paced
 * blocks. decode checks the RIFF and WAVE ids and uses findChunk to reach the fmt chunk. It stores
 * the channel count, sample rate and sample width in fields that the getters read, then moves to
 * the data chunk and delivers up to 3072 bytes every 100 ms. stopDecoding clears the shared flag
 * that the delivery loop checks, and every exit from decode clears it too.
 */
package com.netease.unisdk.ngvoice2;

import com.netease.unisdk.ngvoice2.log.L;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class WavDecoder {
    private static final String RIFF_HEADER = "RIFF";
    private static final String WAVE_HEADER = "WAVE";
    private static final String FMT_HEADER = "fmt ";
    private static final String DATA_HEADER = "data";

    private int sampleRate;
    private int channels;
    private int bitsPerSample;
    private final AtomicBoolean isDecoding = new AtomicBoolean(false);

    /**
     * Each call starts a new thread, so the callback methods run on that thread and not on the
     * caller's.
     */
    public void decodeAsync(String filePath, DecodeCallback callback) {
        new Thread(() -> decode(filePath, callback)).start();
    }

    private void decode(String filePath, DecodeCallback callback) {
        L.d("decodeAsync", "filePath: " + filePath);
        // The flag is set on the worker thread once decoding begins, and the outer finally clears
        // it on every exit path.
        isDecoding.set(true);

        try {
            DataInputStream inputStream = new DataInputStream(new FileInputStream(filePath));

            try {
                byte[] header = new byte[4];
                inputStream.readFully(header);
                String riff = new String(header);
                if (!riff.equals(RIFF_HEADER)) {
                    callback.onError("Invalid WAV file");
                    return;
                }

                int fileSize = inputStream.readInt();

                inputStream.readFully(header);
                String wave = new String(header);
                if (!wave.equals(WAVE_HEADER)) {
                    callback.onError("Invalid WAVE header");
                    return;
                }

                findChunk(inputStream, FMT_HEADER);
                // WAV sizes and fields are little-endian, while DataInputStream reads big-endian,
                // so every multi-byte value is byte-reversed. For example, the bytes 10 00 00 00
                // read as 0x10000000 and reverse to 16.
                int fmtSize = Integer.reverseBytes(inputStream.readInt());
                byte[] fmtChunk = new byte[fmtSize];
                // The whole fmt chunk is read at once, so the stream ends up just past it however
                // many extension bytes follow the fields parsed here.
                inputStream.readFully(fmtChunk);

                DataInputStream fmtStream = new DataInputStream(new ByteArrayInputStream(fmtChunk));
                short audioFormat = Short.reverseBytes(fmtStream.readShort());

                channels = Short.reverseBytes(fmtStream.readShort());

                sampleRate = Integer.reverseBytes(fmtStream.readInt());

                // These two skips pass over the byte rate (4 bytes) and block align (2 bytes),
                // which sit before bits per sample.
                fmtStream.skipBytes(4);
                fmtStream.skipBytes(2);

                bitsPerSample = Short.reverseBytes(fmtStream.readShort());
                findChunk(inputStream, DATA_HEADER);
                int dataSize = Integer.reverseBytes(inputStream.readInt());

                // For 16-bit mono at 16000 Hz, a 3072-byte block is 3072 / 32000 s = 96 ms of
                // audio, close to the 100 ms sleep between deliveries.
                byte[] buffer = new byte[3072];
                int bytesRead;
                // The stop flag is checked before each read, so a stop takes effect after at most
                // one more block and one sleep. dataSize counts down, so chunks after the data
                // chunk are not delivered.
                while (isDecoding.get() && dataSize > 0
                        && (bytesRead = inputStream.read(buffer, 0, Math.min(buffer.length, dataSize))) != -1) {
                    // The same array is refilled on the next pass, so a callback that keeps the
                    // bytes must copy them, and only the first bytesRead bytes are valid. For
                    // example, a dataSize of 10000 gives blocks of 3072, 3072, 3072 and 784.
                    callback.onPcmData(buffer, bytesRead);
                    dataSize -= bytesRead;
                    Thread.sleep(100);
                }

                // This is also reached after stopDecoding or an early end of stream, so
                // onDecodeDone does not mean the whole data chunk was delivered.
                callback.onDecodeDone();
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            // This catch covers I/O errors, a missing chunk (EOFException), an interrupted sleep
            // and exceptions thrown by the callbacks themselves, and reports each one through
            // onError.
            callback.onError("Decode error: " + e.getMessage());
        } finally {
            isDecoding.set(false);
        }
    }

    // Leaves the stream positioned right after the id of the wanted chunk; other chunks are skipped.
    private void findChunk(DataInputStream inputStream, String chunkHeader) throws IOException {
        byte[] buffer = new byte[4];
        while (true) {
            inputStream.readFully(buffer);
            String currentChunk = new String(buffer);

            if (currentChunk.equals(chunkHeader)) {
                return;
            }
            // An odd-sized chunk is followed by a pad byte, skipped with it. A file without the
            // wanted chunk ends in EOFException.
            int chunkSize = Integer.reverseBytes(inputStream.readInt());
            inputStream.skipBytes(chunkSize + (chunkSize & 1));
        }
    }

    /**
     * This returns at once without waiting for the worker thread, and onDecodeDone still follows
     * from that thread.
     */
    public void stopDecoding() {
        isDecoding.set(false);
    }

    public interface DecodeCallback {
        void onPcmData(byte[] data, int length);

        void onDecodeDone();

        void onError(String errorMessage);
    }

    /**
     * These values come from the most recently parsed fmt chunk and stay 0 until one has been
     * read.
     */
    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }
}
