package com.netease.unisdk.dctool;

/**
 * The game's listener for the diagnosis tool: told each upload id that the native library reports.
 */
public interface unisdkdctoolListener {
    void onUploadID(String uploadID);
}
