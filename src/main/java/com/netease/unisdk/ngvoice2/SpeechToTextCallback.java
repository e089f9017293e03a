/*
 * Callback that receives the list of texts recognized from one speech-to-text request.
 */
package com.netease.unisdk.ngvoice2;

import java.util.List;

public interface SpeechToTextCallback {
    void onResult(List<String> texts);
}
