/*
 * Holds the four values an AudioRecord is opened with and derives from them the channel count and
 * sample width that WavHeader writes into a file header.
 */
package com.netease.unisdk.ngvoice2.utils;

import android.media.AudioFormat;

/** What AudioRecord records with: source, sample rate, channel mask and sample encoding. */
public class AudioRecordConfig {
    private final int mAudioSource;
    private final int mSampleRateInHz;
    private final int mChannelConfig;
    private final int mAudioFormat;

    public AudioRecordConfig(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat) {
        mAudioSource = audioSource;
        mSampleRateInHz = sampleRateInHz;
        mChannelConfig = channelConfig;
        mAudioFormat = audioFormat;
    }

    public int getAudioSource() {
        return mAudioSource;
    }

    public int getSampleRateInHz() {
        return mSampleRateInHz;
    }

    public int getChannelConfig() {
        return mChannelConfig;
    }

    public int getAudioFormat() {
        return mAudioFormat;
    }

    /**
     * Any channel mask other than CHANNEL_IN_STEREO, including CHANNEL_IN_MONO, counts as one
     * channel.
     */
    public int getChannels() {
        return mChannelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
    }

    /**
     * Only ENCODING_PCM_8BIT gives 8 bits; every other encoding is counted as 16 bits per sample.
     */
    public int getBitsPerSample() {
        return mAudioFormat == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16;
    }
}
