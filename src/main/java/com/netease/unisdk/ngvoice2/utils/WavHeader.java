/*
 * Builds the standard RIFF/WAVE header for uncompressed PCM, taking rate, channels and sample
 * width from an AudioRecordConfig and the sizes from the audio byte count.
 */
package com.netease.unisdk.ngvoice2.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** The 44-byte header of a PCM WAV file holding dataLength bytes of audio. */
public class WavHeader {
    public static final int SIZE = 44;

    private final AudioRecordConfig mConfig;
    private final long mDataLength;

    public WavHeader(AudioRecordConfig config, long dataLength) {
        mConfig = config;
        mDataLength = dataLength;
    }

    public byte[] toBytes() {
        int channels = mConfig.getChannels();
        int bits = mConfig.getBitsPerSample();
        int rate = mConfig.getSampleRateInHz();
        // RIFF fields are little-endian, but ByteBuffer starts big-endian, so the order must be
        // set before any put.
        ByteBuffer header = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII));
        // Counts everything after this field, meaning the 36 remaining header bytes plus the data;
        // for example, 16000 data bytes give 16036.
        header.putInt((int) (36 + mDataLength));
        header.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        // A fmt chunk length of 16 and format tag 1 mark plain PCM.
        header.putInt(16);
        header.putShort((short) 1);
        header.putShort((short) channels);
        header.putInt(rate);
        // Byte rate: for 8000 Hz mono 16-bit audio, 8000*1*16/8 = 16000 bytes per second; block
        // align that follows is 2 bytes per frame.
        header.putInt(rate * channels * bits / 8);
        header.putShort((short) (channels * bits / 8));
        header.putShort((short) bits);
        header.put("data".getBytes(StandardCharsets.US_ASCII));
        header.putInt((int) mDataLength);
        return header.array();
    }
}
