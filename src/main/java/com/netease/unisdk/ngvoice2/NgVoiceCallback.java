package com.netease.unisdk.ngvoice2;

/**
 * Results of NgVoiceManager's recording, voice server and playback calls.
 */
public interface NgVoiceCallback {
    void onRecordFinish(boolean isSuccess, String voiceFilePath, float voiceTime, int errorCode, String errMsg);

    /**
     * curTime is whole seconds since recording began, truncated: 2.9 s gives 2.
     */
    void onRecordVolumeData(String volume, int curTime);

    /**
     * value is the file's path; key is "" on every failure.
     */
    void onUploadFinish(boolean isSuccess, int errorCode, String value, String key);

    void onTranslateFinish(String key, String text);

    /** On failure localPath carries the server's status text, such as "404". */
    void onDownloadFinish(boolean isSuccess, int errCode, String key, String localPath);

    void onPlaybackFinish(boolean isSuccess, String localPath, int errCode);
}
