/*
 * Turns text into a saved speech file through a remote service, one request at a time.
 * sendTextToServer runs on TaskExecutor: it posts the text and optional language as JSON, reads an
 * mp3 URL from the reply, downloads it and writes it into a storage directory. Every outcome goes
 * to callback.onResult(code, message, path): 0 with the absolute path on success, 13 when a
 * request is already running, and 12 with a message for any other failure. mIsRunning is shared
 * across calls and cleared in a finally block after each task.
 */
package com.netease.unisdk.ngvoice2.speech;

import android.content.Context;
import android.text.TextUtils;

import com.netease.unisdk.ngvoice2.NgVoiceHttpHelper;
import com.netease.unisdk.ngvoice2.NgVoiceSettings;
import com.netease.unisdk.ngvoice2.TextToSpeechServerCallback;
import com.netease.unisdk.ngvoice2.log.L;
import com.netease.unisdk.ngvoice2.task.TaskExecutor;
import com.netease.unisdk.ngvoice2.utils.FileUtil;
import com.netease.unisdk.ngvoice2.utils.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class Text2SpeechServerManager {
    private static final String TAG = "t2s_ ng_voice#";
    /**
     * Created lazily on first getInstance call and then reused.
     */
    private static Text2SpeechServerManager MANAGER;

    private NgVoiceHttpHelper mHttpHelper;
    private boolean mIsRunning = false;

    private Text2SpeechServerManager() {
        mHttpHelper = new NgVoiceHttpHelper();
    }

    public static Text2SpeechServerManager getInstance() {
        if (MANAGER == null) {
            MANAGER = new Text2SpeechServerManager();
        }
        return MANAGER;
    }

    public void sendTextToServer(final Context context, final String text, final String language, final String file_name, final TextToSpeechServerCallback callback) {
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                // A request that arrives while another is running is rejected with code 13, not
                // queued.
                if (mIsRunning) {
                    if (callback != null) {
                        callback.onResult(13, "already running task", "");
                    }
                    return;
                }
                try {
                    // The finally block clears this flag on every early return and on exceptions.
                    mIsRunning = true;
                    JSONObject requestData = new JSONObject();
                    // Example body: {"text":"hello","language":"en"}; the language key is left out
                    // when empty.
                    requestData.put("text", text);
                    if (!TextUtils.isEmpty(language)) {
                        requestData.put("language", language);
                    }
                    String responseStr = mHttpHelper.sendText2Speech(NgVoiceSettings.url, requestData.toString());
                    if (TextUtils.isEmpty(responseStr)) {
                        if (callback != null) {
                            callback.onResult(12, "http fail", "");
                        }
                        return;
                    }
                    L.d(TAG, "response success");
                    JSONObject responseJson = new JSONObject(responseStr);
                    // optInt gives 0 when the key is missing, so a reply without error_code counts
                    // as success.
                    int errorCode = responseJson.optInt("error_code");
                    if (errorCode != 0) {
                        String errorMsg = responseJson.optString("msg");
                        if (callback != null) {
                            callback.onResult(12, errorMsg, "");
                        }
                        return;
                    }
                    // A missing data object makes the next call throw, and the catch below reports
                    // it as code 12 with the exception message.
                    JSONObject dataJson = responseJson.optJSONObject("data");
                    String mp3FileUrl = dataJson.optString("url");
                    if (TextUtils.isEmpty(mp3FileUrl)) {
                        if (callback != null) {
                            callback.onResult(12, "mp3 file url is empty", "");
                        }
                        return;
                    }

                    InputStream is = mHttpHelper.downloadSpeechFile(mp3FileUrl);
                    if (is == null) {
                        if (callback != null) {
                            callback.onResult(12, "download fail", "");
                        }
                        return;
                    }
                    L.d(TAG, "get file stream success");

                    File fileDir = StorageUtil.getFileDir(context, 5242880L);
                    // A set NgVoiceSettings.local_path replaces the directory from StorageUtil.
                    if (!TextUtils.isEmpty(NgVoiceSettings.local_path)) {
                        fileDir = new File(NgVoiceSettings.local_path);
                    }
                    if (fileDir != null) {
                        File resultFile;
                        if (TextUtils.isEmpty(file_name)) {
                            // Without a name, the file is named from the current time in
                            // milliseconds with an .mp3 suffix.
                            resultFile = FileUtil.createFile(fileDir, System.currentTimeMillis() + ".mp3");
                        } else {
                            resultFile = FileUtil.createFile(fileDir, file_name);
                        }
                        boolean isUpdateSuccess = saveDownloadVoiceFile(is, resultFile);
                        if (!isUpdateSuccess) {
                            if (callback != null) {
                                callback.onResult(12, "save file fail", "");
                            }
                        } else {
                            if (callback != null) {
                                callback.onResult(0, "success", resultFile.getAbsolutePath());
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onResult(12, "create file fail", "");
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (callback != null) {
                        // Any exception, including JSON parse errors, is reported as code 12 with
                        // its message.
                        callback.onResult(12, e.getMessage(), "");
                    }
                } finally {
                    mIsRunning = false;
                }
            }
        });
    }

    /**
     * Copies the stream into the file in 1024-byte chunks until read returns 0 or -1. It returns
     * false on any exception, and the finally block closes both streams either way.
     */
    private boolean saveDownloadVoiceFile(InputStream is, File file) {
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            is.skip(1);

            int count;
            byte[] buffer = new byte[1024];

            while ((count = is.read(buffer)) > 0) {
                os.write(buffer, 0, count);
            }
            os.close();
            is.close();
            return true;
        } catch (Exception e) {
            L.e(TAG, "saveDownloadVoiceFile Exception : " + e.getMessage());
            return false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                is.close();
            } catch (Exception e) {
            }
        }
    }
}
