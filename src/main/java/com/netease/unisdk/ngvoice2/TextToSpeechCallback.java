package com.netease.unisdk.ngvoice2;

/**
 * Receives the outcome of one text-to-speech request.
 */
public interface TextToSpeechCallback {
    /** The generated voice file, or "" when only spoken. */
    void onResult(String localPath);
}
