package com.netease.unisdk.ngvoice2;

/**
 * Receives the outcome of text-to-speech done by the voice server.
 */
public interface TextToSpeechServerCallback {
    /** result 0 is success, with the saved file in localPath. */
    void onResult(int result, String msg, String localPath);
}
